/*
 * Lets a screen give its PushUpLayout to code that needs it.
 */
package com.selbera.android.helper;

import com.selbera.android.ui.view.PushUpLayout;

public interface IPushUpLayoutProvider {

    PushUpLayout getPushUpLayout();
}
