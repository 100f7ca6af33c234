/*
 * Lets a fragment report whether the navigation bar should be shown.
 */
package com.solrinia.core.helper;

public interface INavFragment {
    boolean isShowNav();
}
