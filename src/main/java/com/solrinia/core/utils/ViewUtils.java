/*
 * Null-tolerant helpers for detaching views, changing visibility and placing a single compound
 * drawable on a TextView.
 */
package com.solrinia.core.utils;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

public class ViewUtils {

    public static void removeFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            // A view with no parent, or whose parent is not a ViewGroup, is left as it is.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    public static void setVisibility(View view, int visibility) {
        // The call is skipped when the visibility is already the requested one.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Puts the drawable beside the text on the side the gravity names (Gravity.LEFT, TOP, RIGHT
     * or BOTTOM), clearing the other sides.
     */
    public static void setPaddingDrawable(TextView textView, int drawableRes, int gravity) {
        Drawable drawable = textView.getResources().getDrawable(drawableRes);
        // Any value other than TOP, RIGHT or BOTTOM, including START or a combined gravity, falls
        // to the default case and puts the drawable on the left.
        switch (gravity) {
        case Gravity.TOP:
            textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            break;
        case Gravity.RIGHT:
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            break;
        case Gravity.BOTTOM:
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
            break;
        default:
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            break;
        }
    }
}
