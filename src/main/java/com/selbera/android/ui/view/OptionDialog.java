package com.selbera.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.listener.OptionListener;

import java.util.List;

/**
 * A list of options given as string ids; a tap closes the dialog and reports the row's position,
 * its string id and its text.
 */
public class OptionDialog extends Dialog implements View.OnClickListener {

    private OptionListener mOptionListener;
    private List<Integer> mData;
    private String mTitle;
    private int mSelected = -1;
    // the last row (usually cancel) is drawn grey unless turned off
    private boolean mIsLastGrey = true;

    public OptionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setOptionListener(OptionListener listener) {
        mOptionListener = listener;
    }

    public void setData(List<Integer> data) {
        mData = data;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSelected(int position) {
        mSelected = position;
    }

    public void setLastGrey(boolean isLastGrey) {
        mIsLastGrey = isLastGrey;
    }

    @Override
    public void show() {
        setContentView(R.layout.option_dialog_detail);
        TextView tvTitle = (TextView) findViewById(R.id.tv_option_title);
        if (mTitle != null) {
            tvTitle.setText(mTitle);
            tvTitle.setVisibility(View.VISIBLE);
        }

        ViewGroup llOptions = (ViewGroup) findViewById(R.id.ll_options);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int size = mData != null ? mData.size() : 0;
        for (int i = 0; i < size; i++) {
            TextView tvOption = (TextView) inflater.inflate(R.layout.option_item_detail, llOptions, false);
            tvOption.setText(mData.get(i));
            tvOption.setTag(i);
            tvOption.setSelected(i == mSelected);
            if (mIsLastGrey && i == size - 1) {
                tvOption.setTextColor(getContext().getResources().getColor(R.color.tab_normal_detail));
            }
            tvOption.setOnClickListener(this);
            llOptions.addView(tvOption);
        }
        super.show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        int position = (Integer) v.getTag();
        if (mOptionListener != null) {
            mOptionListener.OnOptionClick(position, mData.get(position), ((TextView) v).getText().toString());
        }
    }
}
