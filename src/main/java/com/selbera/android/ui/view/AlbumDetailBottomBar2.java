package com.selbera.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selbera.R;

/**
 * The album detail's bottom bar. State 1: the join button (not joined); 2: delete, sort, share and
 * WeChat (joined); 3: delete pressed, until restoreOldState.
 */
public class AlbumDetailBottomBar2 extends LinearLayout implements View.OnClickListener {

    public interface OnBottomBarClickListener {
        void onJoinClick(View v);

        void onDeleteClick(View v);

        void onSortClick(View v);

        void onShareClick(View v);

        void onShareToWX(View v);
    }

    private View mVJoin;
    private View mVDelete;
    private View mVSort;
    private View mVShare;
    private View mVShareToWX;
    private int mState;
    private int mOldState;
    private OnBottomBarClickListener mOnBottomBarClickListener;

    public AlbumDetailBottomBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.album_bottom_bar_detail, this, true);
        mVJoin = findViewById(R.id.tv_bar_join);
        mVDelete = findViewById(R.id.tv_bar_delete);
        mVSort = findViewById(R.id.tv_bar_sort);
        mVShare = findViewById(R.id.tv_bar_share);
        mVShareToWX = findViewById(R.id.tv_bar_wx);
        mVJoin.setOnClickListener(this);
        mVDelete.setOnClickListener(this);
        mVSort.setOnClickListener(this);
        mVShare.setOnClickListener(this);
        mVShareToWX.setOnClickListener(this);
        setState(1);
    }

    public void setOnBottomBarClickListener(OnBottomBarClickListener listener) {
        mOnBottomBarClickListener = listener;
    }

    public void setState(int state) {
        if (state == 3 && mState != 3) {
            mOldState = mState;
        }
        mState = state;
        int joinedVisibility = state == 1 ? View.GONE : View.VISIBLE;
        mVJoin.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        mVDelete.setVisibility(joinedVisibility);
        mVSort.setVisibility(joinedVisibility);
        mVShare.setVisibility(joinedVisibility);
        mVShareToWX.setVisibility(joinedVisibility);
        mVDelete.setSelected(state == 3);
    }

    public int getState() {
        return mState;
    }

    public void restoreOldState() {
        setState(mOldState);
    }

    @Override
    public void onClick(View v) {
        if (mOnBottomBarClickListener == null) {
            return;
        }
        if (v == mVJoin) {
            mOnBottomBarClickListener.onJoinClick(v);
        } else if (v == mVDelete) {
            setState(3);
            mOnBottomBarClickListener.onDeleteClick(v);
        } else if (v == mVSort) {
            mOnBottomBarClickListener.onSortClick(v);
        } else if (v == mVShare) {
            mOnBottomBarClickListener.onShareClick(v);
        } else if (v == mVShareToWX) {
            mOnBottomBarClickListener.onShareToWX(v);
        }
    }
}
