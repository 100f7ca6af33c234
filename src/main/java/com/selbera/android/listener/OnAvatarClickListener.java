/*
 * Callback contract that receives the user id of a clicked avatar.
 */
package com.selbera.android.listener;

public interface OnAvatarClickListener {

    void onAvatarClick(String userId);
}
