package com.selbera.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for names and notes typed by users; emoji in them are plain characters, drawn by the
 * system font.
 */
public class TextViewParserEmoji extends TextView {

    public TextViewParserEmoji(Context context) {
        super(context);
    }

    public TextViewParserEmoji(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * null shows nothing.
     */
    public void setEmojiText(String text) {
        // Each call replaces all the text; null clears whatever was shown before.
        setText(text == null ? "" : text);
    }
}
