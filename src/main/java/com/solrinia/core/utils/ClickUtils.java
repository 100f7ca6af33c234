/*
 * Debounces repeated user actions by keeping one last-accepted timestamp per action kind (click,
 * back press, fragment replace) in a shared static array. Each public check turns its slot's
 * result into "valid" or "exit", and the back-press check shows a toast on the first press.
 */
package com.solrinia.core.utils;

import com.solrinia.core.R;

public class ClickUtils {
    private static final int INDEX_CLICK = 0;
    private static final int INDEX_BACK_PRESSED = 1;
    private static final int INDEX_REPLACE_FRAGMENT = 2;

    /**
     * One slot per INDEX constant. Slots start at 0, so the first check in each slot is always
     * accepted.
     */
    private static long[] sLastClickTime = new long[3];

    public static boolean checkDoubleClickExit() {
        return checkDoubleClickExit(R.string.press_to_exit);
    }
    
    public static boolean checkDoubleClickExit(int toastResId) {
        boolean isExit = isDoubleClick(1500, INDEX_BACK_PRESSED);
        // Passing 0 or a negative id suppresses the toast. A second press within 1500 ms returns
        // true with no toast.
        if (!isExit && toastResId > 0) {
            ToastUtils.showToast(toastResId);
        }
        return isExit;
    }

    public static boolean checkValidClick() {
        return checkValidClick(500);
    }

    public static boolean checkValidClick(int milliscondInterval) {
        return !isDoubleClick(milliscondInterval, INDEX_CLICK);
    }
    
    public static boolean checkValidReplaceFragment() {
        return !isDoubleClick(300, INDEX_REPLACE_FRAGMENT);
    }
    
    /**
     * After zeroing, the next check in every slot is accepted.
     */
    public static void clearLastClickTime() {
        for (int i = 0; i < sLastClickTime.length; i++) {
            sLastClickTime[i] = 0;
        }
    }

    // Returns true when called again within the interval; otherwise records the time for this slot.
    private static boolean isDoubleClick(int millisecondInterval, int index) {
        long now = System.currentTimeMillis();
        boolean isDouble = false;
        // Example with an interval of 500 and a stored 1000: a call at 1400 gives 400, which is a
        // double, and the stored time stays 1000; a call at 1600 records 1600. A gap exactly equal
        // to the interval also counts as a double.
        if (now - sLastClickTime[index] > millisecondInterval) {
            sLastClickTime[index] = now;
            isDouble = false;
        } else {
            isDouble = true;
        }
        return isDouble;
    }
}
