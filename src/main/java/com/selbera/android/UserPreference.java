/*
 * Keeps per-user settings in a preference file whose name is supplied at runtime.
 * initPreferenceFile must run first: it opens the file and then rebinds the three public handles,
 * which stay null until then.
 */
package com.selbera.android;

import com.solrinia.core.helper.PreferenceFile;
import com.solrinia.core.helper.PreferenceFile.SharedPreference;
import com.solrinia.core.utils.LogUtils;

public class UserPreference {
    private static final String TAG = UserPreference.class.getSimpleName();

    private static PreferenceFile sPreferenceFile;
    public static SharedPreference<Integer> READ_CONTACT_POPUP_TIMES;
    public static SharedPreference<Boolean> IS_AGREE_READ_CONTACT;
    public static SharedPreference<Boolean> SHOW_CONTACT_GUIDE;

    /**
     * Opens the per-user preference file and binds the preference values to it.
     *
     * @param fileName name of the preference file
     */
    public static void initPreferenceFile(String fileName) {
        LogUtils.d(TAG, "initPreferenceFile fileName: %s", fileName);
        sPreferenceFile = PreferenceFile.newInstance(fileName);

        init();
    }

    /**
     * Runs again on every initPreferenceFile call and replaces the handles, so a caller that
     * cached an older handle keeps pointing at the previous file.
     */
    private static void init() {
        READ_CONTACT_POPUP_TIMES = sPreferenceFile.value("restime", 0);
        IS_AGREE_READ_CONTACT = sPreferenceFile.value("contacts", false);
        SHOW_CONTACT_GUIDE = sPreferenceFile.value("SHOW_CONTACT_GRUID", false);
    }
}
