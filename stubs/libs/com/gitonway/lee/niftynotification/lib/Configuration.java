/*
 * Stand-in for the NiftyNotification library's Configuration (com.gitonway.lee.niftynotification.lib),
 * which no package registry serves: the settings the app passes. Sizes are in dp, times in ms.
 */
package com.gitonway.lee.niftynotification.lib;

import android.graphics.Color;
import android.view.Gravity;

/**
 * Holds notification settings copied once from a Builder, which starts from fixed defaults and
 * changes only what its setters are given. Colors arrive as strings and are parsed by
 * Color.parseColor.
 */
public class Configuration {

    final long animDuration;
    final long displayDuration;
    final int backgroundColor;
    final int textColor;
    final int textPadding;
    final int viewHeight;
    final int textLines;
    final int textGravity;

    private Configuration(Builder builder) {
        animDuration = builder.animDuration;
        displayDuration = builder.displayDuration;
        backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
        textPadding = builder.textPadding;
        viewHeight = builder.viewHeight;
        textLines = builder.textLines;
        textGravity = builder.textGravity;
    }

    public static class Builder {
        private long animDuration = 700;
        private long displayDuration = 1500;
        private int backgroundColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private int textPadding = 5;
        private int viewHeight = 48;
        private int textLines = 2;
        private int textGravity = Gravity.CENTER;

        public Builder setAnimDuration(long duration) {
            animDuration = duration;
            return this;
        }

        public Builder setDispalyDuration(long duration) {
            displayDuration = duration;
            return this;
        }

        public Builder setBackgroundColor(String color) {
            backgroundColor = Color.parseColor(color);
            return this;
        }

        public Builder setTextColor(String color) {
            textColor = Color.parseColor(color);
            return this;
        }

        public Builder setTextPadding(int padding) {
            textPadding = padding;
            return this;
        }

        public Builder setViewHeight(int height) {
            viewHeight = height;
            return this;
        }

        public Builder setTextLines(int lines) {
            textLines = lines;
            return this;
        }

        public Builder setTextGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
