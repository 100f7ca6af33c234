/*
 * Builds a MaskLayout for a given container, adds it over the container once on show, and removes
 * it on dismiss or when the mask itself is tapped.
 */
package com.solrinia.core.helper;

import android.view.View;
import android.view.ViewGroup;

import com.solrinia.core.utils.ViewUtils;
import com.solrinia.core.view.MaskLayout;

/**
 * Lays a MaskLayout over the activity's container; a tap on the mask dismisses it.
 */
public class MaskExcutor implements IMaskExcutor {
    private final ViewGroup mContainer;
    private MaskLayout mMaskLayout;

    public MaskExcutor(ViewGroup container, IMaskFragment maskFragment) {
        mContainer = container;
    }

    @Override
    public void initMaskView() {
        // Must run before showMaskLayer or dismissMaskLayer, which both use this layout.
        mMaskLayout = new MaskLayout(mContainer.getContext());
        mMaskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMaskLayer();
            }
        });
    }

    @Override
    public void showMaskLayer(int index) {
        // A second show while the mask is attached does nothing, since adding a view that already
        // has a parent would throw.
        if (mMaskLayout.getParent() == null) {
            mContainer.addView(mMaskLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void dismissMaskLayer() {
        ViewUtils.removeFromParent(mMaskLayout);
    }
}
