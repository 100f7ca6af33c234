package com.selbera.android.ui.view;

import android.widget.EditText;

/**
 * A confirmation-code input with a resend countdown.
 */
public interface IVerfication {

    void setMaxSeconds(int seconds);

    void setText(String str);

    void startTimer();

    void stopTimer();

    EditText getEditText();

    String getVerficationCode();
}
