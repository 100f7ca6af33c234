/*
 * Wraps a title bar view and sets its back image, a second image, title text and background
 * through chained calls that each return this builder. The three constructors differ only in how
 * the bar view is found. Each then looks up the three child views by id once, and every setter
 * works on those stored views.
 */
package com.selbera.android.ui.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbera.R;

public class TitleBuilder {
    private ImageView mBackimg;
    private ImageView mLiftimg;

    private TextView mTitleTxt;

    private View mTitleView;

    /**
     * Searches the activity's content, so the activity's layout must already be set.
     */
    public TitleBuilder(Activity context, int includeID) {
        this.mTitleView = context.findViewById(includeID);
        initView();
    }


    public TitleBuilder(View root, int includeID) {
        this.mTitleView = root.findViewById(includeID);
        initView();
    }

    /**
     * Treats the given view as the bar itself rather than searching beneath it.
     */
    public TitleBuilder(View bgView) {
        this.mTitleView = bgView;
        initView();
    }


    private void initView() {
        // The bar must contain back_img, lift_img and title_txt, since every setter dereferences
        // them.
        this.mBackimg = (ImageView) this.mTitleView.findViewById(R.id.back_img);
        this.mLiftimg = (ImageView) this.mTitleView.findViewById(R.id.lift_img);

        this.mTitleTxt = (TextView) this.mTitleView.findViewById(R.id.title_txt);

    }

    public TitleBuilder setBackImgRes(int resID) {
        this.mBackimg.setImageResource(resID);
        return this;
    }

    public TitleBuilder setBackImgListener(View.OnClickListener clickListener) {
        // A null listener hides the back image and clears its click handler; a non-null one also
        // makes it visible.
        if (clickListener != null)
            this.mBackimg.setVisibility(View.VISIBLE);
        else
            this.mBackimg.setVisibility(View.GONE);
        this.mBackimg.setOnClickListener(clickListener);
        return this;
    }

    public TitleBuilder showBackImg() {
        // Visibility is written only when it differs.
        if (mBackimg.getVisibility() != View.VISIBLE) {
            mBackimg.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public TitleBuilder hideBackImg() {
        if (mBackimg.getVisibility() != View.GONE) {
            mBackimg.setVisibility(View.GONE);
        }
        return this;
    }


    public TitleBuilder setLiftImgListener(View.OnClickListener clickListener) {
        if (clickListener != null)
            this.mLiftimg.setVisibility(View.VISIBLE);
        else
            this.mLiftimg.setVisibility(View.GONE);
        this.mLiftimg.setOnClickListener(clickListener);
        return this;
    }

    public TitleBuilder setLiftImgResId(int resId) {
        // A resource id of 0 or less hides the second image; a positive one shows it.
        if (resId > 0) {
            this.mLiftimg.setVisibility(View.VISIBLE);
        } else {
            this.mLiftimg.setVisibility(View.GONE);
        }
        this.mLiftimg.setImageResource(resId);
        return this;
    }

    public TitleBuilder showLiftImg() {
        if (mLiftimg.getVisibility() != View.VISIBLE) {
            mLiftimg.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public TitleBuilder hideLiftImg() {
        if (mLiftimg.getVisibility() != View.GONE) {
            mLiftimg.setVisibility(View.GONE);
        }
        return this;
    }

    public TitleBuilder setTitleTxt(int resID) {
        this.mTitleTxt.setText(resID);
        return this;
    }

    public TitleBuilder setTitleTxtSize(float size) {
        this.mTitleTxt.setTextSize(size);
        return this;
    }

    public TitleBuilder setTitleTxt(String title) {
        // A null title hides the text view and keeps its previous text; a non-null one shows it
        // and replaces the text.
        if (title != null)
            this.mTitleTxt.setVisibility(View.VISIBLE);
        else
            this.mTitleTxt.setVisibility(View.GONE);

        if (title != null)
            this.mTitleTxt.setText(title);

        return this;
    }


    public TitleBuilder setTitleTxtColor(int color) {
        this.mTitleTxt.setTextColor(color);
        return this;
    }


    public TitleBuilder setTitleBgColor(int color) {
        this.mTitleView.setBackgroundColor(color);
        return this;
    }

}
