/*
 * Operations on an activity's title bar; each text setter takes a color, and the side setters also
 * take an image resource id.
 */
package com.solrinia.core.helper;

public interface ITitleBarExcutor {
    void setTitleBarVisibility(int visibility);

    void resetTitles();

    void setLeftTitle(int imgId, String msg, int color);

    void setRightTitle(int imgId, String msg, int color);

    void setTitle(String title, int color);

    void setSubTitle(String subTitle, int color);

    void setTitleBackgrondColor(int color);
}
