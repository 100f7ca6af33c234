/*
 * Stand-in for the NiftyNotification library's NiftyNotificationView
 * (com.gitonway.lee.niftynotification.lib), which no package registry serves: shows the text in
 * the given ViewGroup of the activity for the display duration, then removes it.
 */
package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NiftyNotificationView {

    private final Activity activity;
    private final CharSequence text;
    private final Effects effects;
    private final int viewGroupId;
    private final Configuration configuration;

    private NiftyNotificationView(Activity activity, CharSequence text, Effects effects, int viewGroupId,
                                  Configuration configuration) {
        this.activity = activity;
        this.text = text;
        this.effects = effects;
        this.viewGroupId = viewGroupId;
        this.configuration = configuration;
    }

    public static NiftyNotificationView build(Activity activity, CharSequence text, Effects effects,
                                              int viewGroupId, Configuration configuration) {
        return new NiftyNotificationView(activity, text, effects, viewGroupId, configuration);
    }

    public void show() {
        if (activity == null) {
            return;
        }
        View group = activity.findViewById(viewGroupId);
        if (!(group instanceof ViewGroup)) {
            return;
        }
        final ViewGroup viewGroup = (ViewGroup) group;
        float density = activity.getResources().getDisplayMetrics().density;
        int height = (int) (configuration.viewHeight * density);
        int padding = (int) (configuration.textPadding * density);

        final TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setBackgroundColor(configuration.backgroundColor);
        textView.setTextColor(configuration.textColor);
        textView.setPadding(padding, padding, padding, padding);
        textView.setMaxLines(configuration.textLines);
        textView.setGravity(configuration.textGravity);
        viewGroup.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        viewGroup.setVisibility(View.VISIBLE);

        if (effects == Effects.slideOnTop) {
            textView.setTranslationY(-height);
            textView.animate().translationY(0).setDuration(configuration.animDuration);
        }
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewGroup.removeView(textView);
            }
        }, configuration.animDuration + configuration.displayDuration);
    }
}
