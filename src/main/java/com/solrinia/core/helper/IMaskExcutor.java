/*
 * Contract for a mask layer; MaskExcutor needs initMaskView before showing or dismissing.
 */
package com.solrinia.core.helper;

public interface IMaskExcutor {
    void initMaskView();

    void showMaskLayer(int index);

    void dismissMaskLayer();
}
