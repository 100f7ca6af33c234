package com.selbera.android.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager.
 */
public class CViewPager extends ViewPager {

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
