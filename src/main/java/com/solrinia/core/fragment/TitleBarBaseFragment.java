/*
 * Adds a title bar owned by the host activity. In onActivityCreated the fragment takes the bar's
 * executor from the activity, which must implement ITitleBarActivity. It then either shows the
 * bar, resets its titles and lets onUpdateTitle fill them in, or hides the bar. Every setter
 * forwards to that executor, so the setters work only after onActivityCreated has run.
 */
package com.solrinia.core.fragment;

import android.os.Bundle;
import android.view.View;

import com.solrinia.core.R;
import com.solrinia.core.helper.ITitleBarActivity;
import com.solrinia.core.helper.ITitleBarExcutor;

public abstract class TitleBarBaseFragment extends BaseFragment {

    private ITitleBarExcutor mTitleBarExcutor;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ITitleBarActivity titleBarActivity = (ITitleBarActivity)getActivity();
        mTitleBarExcutor = titleBarActivity.getTitleBarExcutor();
        
        if (isShowTitleBar()) {
            mTitleBarExcutor.setTitleBarVisibility(View.VISIBLE);
            mTitleBarExcutor.resetTitles();

            // Runs after resetTitles, so an override starts from blank titles; the default only
            // sets the nav_bg background, so an override that wants that colour calls super.
            onUpdateTitle();
        } else {
            mTitleBarExcutor.setTitleBarVisibility(View.GONE);
        }
    }

    protected boolean isShowTitleBar() {
        return true;
    }

    protected void onUpdateTitle() {
        setTitleBackgrondColor(getResources().getColor(R.color.nav_bg));
    }

    protected void setLeftTitle(int imgId, String msg, int color) {
        mTitleBarExcutor.setLeftTitle(imgId, msg, color);
    }

    public void setRightTitle(int imgId, String msg, int color) {
        mTitleBarExcutor.setRightTitle(imgId, msg, color);
    }

    public void setTitle(String title, int color) {
        mTitleBarExcutor.setTitle(title, color);
    }

    public void setTitle(int titleResId, int color) {
        // The string resource is resolved here, because the executor is given plain text.
        mTitleBarExcutor.setTitle(getResources().getString(titleResId), color);
    }

    public void setSubTitle(String subTitle, int color) {
        mTitleBarExcutor.setSubTitle(subTitle, color);
    }

    public void setTitleBackgrondColor(int color) {
        mTitleBarExcutor.setTitleBackgrondColor(color);
    }

    public boolean onLeftTitleClick() {
        return false;
    }
    
    public void onRightTitleClick() {

    }
}
