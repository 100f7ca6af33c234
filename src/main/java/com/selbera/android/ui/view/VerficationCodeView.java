/*
 * Compound view pairing a code input field with a countdown label that asks a listener for a new
 * verification code when tapped. startTimer runs a java.util.Timer that decrements the remaining
 * seconds on its own thread once per second and posts each label update to the main handler. The
 * label stays disabled and shows the seconds until the count reaches 0, then stopTimer enables it
 * again. Text in the field is forwarded to the watcher after every change.
 */
package com.selbera.android.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbera.R;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VerficationCodeView extends RelativeLayout implements IVerfication {

    private EditText mEditText;
    private TextView mTextView;
    private IVerficationListener mlistener;
    private Context mContext;
    //最大倒数时间  默认为60
    private int maxTime = 60;
    /**
     * Replaced on every startTimer call; stopTimer cancels the current one.
     */
    private Timer timer;

    //剩余时间
    private int lastTime;
    private IVerficationWatcher mWatcher;

    public VerficationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The countdown does not run until startTimer is called.
        this.lastTime = maxTime;
        mContext = context;
        initView();
    }

    public VerficationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.lastTime = maxTime;
        mContext = context;
        initView();
    }

    public VerficationCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.lastTime = maxTime;
        mContext = context;
        initView();
    }


    private void initView() {
        // Inflates into this view itself, so the layout's children are found by id below.
        LayoutInflater.from(mContext).inflate(R.layout.verfication_code_layout,
                this);
        mEditText = (EditText) findViewById(R.id.et_input_sms);
        mTextView = (TextView) findViewById(R.id.tv_time);
        // A disabled label delivers no clicks, so a code can be requested only while no countdown
        // is showing.
        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mlistener != null) {
                    mlistener.getVerficationCode();
                }
                LogUtils.e("vcodeview", " mlistener.getVerficationCode()");
            }
        });
        this.mEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Passes on the whole current text after each edit, including changes made
                        // through setText.
                        if (mWatcher != null) {
                            mWatcher.watchChanged(s.toString());
                        }
                    }
                });
    }

    @Override
    public void setMaxSeconds(int seconds) {
        // Takes effect at the next startTimer, which copies it into lastTime; a countdown already
        // running keeps its length.
        maxTime = seconds;
    }

    @Override
    public void setText(String str) {
        mEditText.setText(str);
    }

    @Override
    public void startTimer() {
        timer = new Timer();
        lastTime = maxTime;
        // The first tick comes after one second: with 60 seconds the label first shows (59s), and
        // on the sixtieth tick lastTime reaches 0 and the label is restored.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Decremented on the Timer thread; the label is changed only inside the posted
                // runnable, on the main thread.
                lastTime--;
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastTime > 0) {
                            mTextView.setEnabled(false);
                            mTextView.setText("(" + lastTime + "s)");
                        } else {
                            stopTimer();
                            mTextView.setEnabled(true);
                            mTextView.setText(mContext.getString(R.string.get_agin, ""));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // A tick already posted then finds no time left; the label can request a code again.
        lastTime = 0;
        mTextView.setEnabled(true);
        mTextView.setText(mContext.getString(R.string.get_agin, ""));
    }

    @Override
    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public String getVerficationCode() {
        return mEditText.getText().toString();
    }

    public void setMlistener(IVerficationListener mlistener) {
        this.mlistener = mlistener;
    }

    public void setWatcher(IVerficationWatcher watcher) {
        this.mWatcher = watcher;
    }


    public interface IVerficationWatcher {
        void watchChanged(String key);
    }

    public interface IVerficationListener {
        void getVerficationCode();
    }

}
