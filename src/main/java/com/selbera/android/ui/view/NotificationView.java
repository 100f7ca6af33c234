/*
 * Shows a message as a notification sliding in at the top of the given activity, using the layout
 * passed in and one styling configuration that is built on first use and shared by every later
 * call.
 */
package com.selbera.android.ui.view;

import android.app.Activity;
import android.view.Gravity;

import com.gitonway.lee.niftynotification.lib.Configuration;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;

/**
 * Utils for notify messages in Activity
 */
public class NotificationView {

    /**
     * Public and static, so a caller can replace it; showNotify builds the default only while it
     * is still null.
     */
    public static Configuration cfg;

    public static void showNotify(Activity activity, String msg, int layoutId) {
        if (cfg == null) {
            initConfig();
        }
        NiftyNotificationView.build(activity, msg, Effects.slideOnTop, layoutId, cfg).show();
    }

    private static void initConfig() {
        cfg = new Configuration.Builder()//
                .setAnimDuration(700)//动画时间
                .setDispalyDuration(1500)//持续时间
                .setBackgroundColor("#fd4c5f")//背景色
                .setTextColor("#FFFFFF")//文字颜色
                .setTextPadding(8)//文字间距
                .setViewHeight(40)//高度
                .setTextLines(1)//行数
                .setTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)//文字居中
                .build();
    }
}
