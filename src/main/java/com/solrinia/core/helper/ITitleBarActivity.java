package com.solrinia.core.helper;

/**
 * An activity with a title bar that TitleBarBaseFragment screens fill in.
 */
public interface ITitleBarActivity {
    /**
     * The title bar executor that fragments use to set titles.
     */
    ITitleBarExcutor getTitleBarExcutor();
}
