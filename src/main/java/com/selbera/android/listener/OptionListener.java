package com.selbera.android.listener;

/**
 * Callback of OptionDialog: the row's position, the string id the row shows, and the dialog's data.
 */
public interface OptionListener {

    /**
     * optionId is a string resource id, so handlers can test it against R.string values instead of
     * relying on position.
     */
    void OnOptionClick(int position, int optionId, Object data);
}
