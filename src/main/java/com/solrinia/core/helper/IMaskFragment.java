package com.solrinia.core.helper;

/**
 * A fragment that may cover its screen with a guide mask.
 */
public interface IMaskFragment {
    /**
     * Whether this fragment's mask layer should be shown.
     */
    boolean showMaskLayer();
}
