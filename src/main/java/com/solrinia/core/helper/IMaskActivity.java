package com.solrinia.core.helper;

import android.view.ViewGroup;

/**
 * An activity offering the container a mask layer is laid over.
 */
public interface IMaskActivity {
    /**
     * The view group that a mask layer is added to.
     */
    ViewGroup getContainer();
}
