package com.solrinia.core.helper;

/**
 * An activity with a navigation bar that its fragments show or hide.
 */
public interface INavActivity {
    /**
     * isShow true shows the navigation bar; false hides it.
     */
    void onShowNav(boolean isShow);
}
