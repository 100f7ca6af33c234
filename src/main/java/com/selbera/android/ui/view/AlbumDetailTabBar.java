package com.selbera.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selbera.R;

/**
 * The album detail's tab bar: photos (1) and members (2). A tab is marked current only when the
 * listener accepts it.
 */
public class AlbumDetailTabBar extends LinearLayout implements View.OnClickListener {

    public interface OnTabBarSelectListener {
        boolean onTabBarSelect(int curTabBar);
    }

    private View mVPhotos;
    private View mVMembers;
    private View mVNewMemberDot;
    private int mCurTabBar;
    private OnTabBarSelectListener mOnTabBarSelectListener;

    public AlbumDetailTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.album_tab_bar_detail, this, true);
        mVPhotos = findViewById(R.id.tv_tab_photos);
        mVMembers = findViewById(R.id.tv_tab_members);
        mVNewMemberDot = findViewById(R.id.v_new_member_dot);
        mVPhotos.setOnClickListener(this);
        mVMembers.setOnClickListener(this);
    }

    public void setOnTabBarSelectListener(OnTabBarSelectListener listener) {
        mOnTabBarSelectListener = listener;
    }

    public void setCurTabBar(int curTabBar) {
        if (mOnTabBarSelectListener != null && mOnTabBarSelectListener.onTabBarSelect(curTabBar)) {
            mCurTabBar = curTabBar;
            mVPhotos.setSelected(curTabBar == 1);
            mVMembers.setSelected(curTabBar == 2);
        }
    }

    public void updateNewMemberDot(boolean show) {
        mVNewMemberDot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int tabBar = v == mVPhotos ? 1 : 2;
        if (tabBar != mCurTabBar) {
            setCurTabBar(tabBar);
        }
    }
}
