/*
 * Vertical layout that scrolls itself to push its header up out of view and, when a refresh label
 * is present, lets the user pull down past the top to refresh. The scroll position is the state: 0
 * shows the whole header, positive values push it up as far as getMaxPushHeight, and negative
 * values reveal the refresh label. onInterceptTouchEvent decides from finger movement whether a
 * drag belongs to this layout or to its children. onTouchEvent moves the scroll through
 * handleMoveEvent, and on release a negative scroll is animated back by the Scroller that
 * computeScroll drives. Once an upward drag has pushed the layout to its limit, dispatchTouchEvent
 * hands the rest of the gesture to the children with a synthetic down event. The caller ends a
 * refresh with finishRefresh.
 */
package com.selbera.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.selbera.R;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.UIUtils;

public class PushUpLayout extends LinearLayout {

    private static final String TAG = "PushUpLayout";

    /**
     * Finger travel, in pixels, that a move must exceed in onInterceptTouchEvent before this
     * layout claims a vertical drag.
     */
    private static final int VALID_DELTA_Y = UIUtils.dip2px(2);
    /**
     * computeScroll jumps to the animation's end once it is within this many pixels of it.
     */
    private static final int REFRESH_DELTA_Y = UIUtils.dip2px(1);

    /**
     * The header view.
     */
    private View mVHeader;

    /**
     * The content
     */
    private View mVConent;


    /**
     * Read in setChildView before any layout has run, so it is 0 until onMeasure refreshes it.
     */
    private int mOriginalHeaderHeight;

    private Scroller mScroller;

    private int mMaximumVelocity;

    private int mMinimumVelocity;

    private int mLastMotionX;

    private int mLastMotionY;

    private int mOverflingDistance;

    private int mTouchSlop;

    /**
     * Caller-set scroll limit; 0 or less falls back to the header height.
     */
    private int mMaxPushHeight;

    private IRefreshListener mRefreshListener;

    /**
     * True only when the inflated layout contains the refresh label; otherwise refresh states and
     * release-to-refresh are skipped.
     */
    private boolean mIsSupportRefresh;

    /**
     * A refreshing layout rests at scroll -mRefreshViewHeight, so the label stays visible.
     */
    private int mRefreshViewHeight;

    private TextView mTvRefresh;

    private View mVStickyHeader;

    /**
     * Pull distance past the top needed to trigger a refresh, 1.5 times the label height: a 40px
     * label gives 60, so the finger must lift below scroll -60.
     */
    private int mReleaseHeight;

    /**
     * Bound to the thread that built the view; finishRefresh uses it to get back to the UI thread.
     */
    private Handler mMainHandler = new Handler();

    private static final int STATE_REFRESHING = 1;
    private static final int STATE_PULL_TO_REFRESH = 2;
    private static final int STATE_RELEASE_TO_REFRESH = 3;
    private static final int STATE_REFRESH_UNINITIAL = -1;
    /**
     * Starts at 0, which matches none of the state constants, so the first updateRefreshText call
     * always writes the label.
     */
    private int mRefreshState;

    private boolean mIsMoved;

    /**
     * True when the last handled move went up; dispatchTouchEvent uses it to hand off the gesture.
     */
    private boolean mIsToUp;
    private PushStateProvider mPushStateProvider;
    /**
     * Divisor for downward moves at or past the top, so the refresh label is revealed at half
     * finger speed.
     */
    private static final float FRICTION = 2.0f;
    private boolean mHasFakeDownEvent;
    private OnScrollChangeListener mOnScrollChangeListener;

    /**
     * Reports whether the scrolling content is at its own top; when it says no, downward drags are
     * left to the content.
     */
    public static interface PushStateProvider {
        boolean isContentOnTop();
    }

    public static interface IRefreshListener {
        void onRefresh();
    }

    public static interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public void setMaxPushHeight(int height) {
        mMaxPushHeight = height;
    }

    public int getMaxPushHeight() {
        return mMaxPushHeight <= 0 ? getHeaderHeight() : mMaxPushHeight;
    }

    public int getHeaderHeight() {
        return mOriginalHeaderHeight;
    }

    public PushUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mOverflingDistance = configuration.getScaledOverflingDistance();
    }

    public void setPushStateProvider(PushStateProvider provider) {
        this.mPushStateProvider = provider;
    }

    public void setOnRefreshListener(IRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll() {
        // Runs each frame while the Scroller is active; postInvalidate schedules the next frame
        // until computeScrollOffset reports the animation finished.
        if (mScroller.computeScrollOffset()) {
            int currY = mScroller.getCurrY();
            LogUtils.d(TAG, "computeScroll curY: "+currY + ", finalY: "+mScroller.getFinalY());
            if (Math.abs(currY - mScroller.getFinalY()) < REFRESH_DELTA_Y) {
                mScroller.abortAnimation();
                currY = mScroller.getFinalY();
            }
            scrollTo(0, currY);
            postInvalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up by id, so the layout must contain pul_header, fl_content and
        // pul_sticky_header; only the refresh label is optional.
        setChildView(findViewById(R.id.pul_header), findViewById(R.id.fl_content));
        mVStickyHeader = findViewById(R.id.pul_sticky_header);
        mTvRefresh = (TextView) findViewById(R.id.tv_refresh);
        mIsSupportRefresh = mTvRefresh != null;
    }

    public void setChildView(View header, View content) {
        mVHeader = header;
        mVConent = content;
        mOriginalHeaderHeight = mVHeader.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight returns sizes from the last layout pass, not from the measure in progress.
        mOriginalHeaderHeight = mVHeader.getHeight();
        // Example: layout 1000, sticky header 100, header 300, max push 200 gives 1000 - 100 -
        // (300 - 200) = 800 for the content.
        int contentHeight = getHeight() - mVStickyHeader.getHeight() - (getHeaderHeight() - getMaxPushHeight());
        if (mVConent.getHeight() < contentHeight) {
            mVConent.getLayoutParams().height = contentHeight;
            // The new height is applied in a later main-thread pass instead of requesting layout
            // in the middle of this measure.
            BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    mVConent.requestLayout();
                }
            });
        }

        if (mIsSupportRefresh) {
            mRefreshViewHeight = mTvRefresh.getHeight();
        }
        mReleaseHeight = (int) (mRefreshViewHeight * 1.5);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // When an upward drag has pushed the layout to its limit, a synthetic down starts the
        // gesture for the children, then the same event is restored to a move and dispatched.
        if (mIsToUp && isContentOnTop() && action == MotionEvent.ACTION_MOVE) {
            fakeActionDown(ev);
            mIsToUp = false;
            ev.setAction(MotionEvent.ACTION_MOVE);
        }
        final boolean result = super.dispatchTouchEvent(ev);
        Log.e(TAG, "dispatchTouchEvent action: "+action + ", result: "+result+", mIsToUp: "+mIsToUp);
        // Clears any disallow-intercept flag a child set while handling this event, so
        // onInterceptTouchEvent still sees the next one.
        requestDisallowInterceptTouchEvent(false);
        // Returning true keeps every event of the gesture coming to this layout, whatever the
        // children did.
        return true;
    }

    private void fakeActionDown(MotionEvent ev) {
        ev.setAction(MotionEvent.ACTION_DOWN);
        super.dispatchTouchEvent(ev);
        mHasFakeDownEvent = true;
    }

    private boolean isContentOnTop() {
        // Refers to the layout being pushed to its limit, unlike PushStateProvider, which reports
        // on the content.
        return getScrollY() >= getMaxPushHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {


            case MotionEvent.ACTION_DOWN:
                mIsToUp = false;
                savePointInfo(event);
                // A touch that lands while an animation runs is claimed, so the down in
                // onTouchEvent can stop the animation.
                ret = !mScroller.isFinished();
                LogUtils.d(TAG, "onInterceptTouchEvent scoll finish: " + ret);
                break;
            case MotionEvent.ACTION_MOVE:
                int destY = (int) event.getY();
                int deltaY = destY - mLastMotionY;
                final int xDiff = (int) event.getX() - mLastMotionX;
                savePointInfo(event);
                final ViewParent parent = getParent();
                if (parent != null) {
                    // Asks ancestors not to steal the drag, so a scrolling parent leaves vertical
                    // moves to this layout.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (Math.abs(xDiff) > Math.abs(deltaY)) {
                    // let horizontal event go.
                    break;
                } else if (deltaY > VALID_DELTA_Y) {
                    // A downward drag is left to the content while the content is scrolled away
                    // from its own top; with no provider it is always claimed.
                    if (mPushStateProvider != null && !mPushStateProvider.isContentOnTop()) {
                        break;
                    }
                    ret = true;
                } else if (deltaY < -VALID_DELTA_Y && !isContentOnTop()) {
                    // An upward drag is claimed only until the layout reaches its push limit.
                    ret = true;
                }
                break;

            // handle pending up event if fake down event sent.
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP mHasFakeDownEvent: " + mHasFakeDownEvent);
                // Claiming the up makes the framework send a cancel in its place to the child that
                // got the synthetic down.
                ret = mHasFakeDownEvent;
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mHasFakeDownEvent = false;
                break;
        }
        return ret;
    }

    private void savePointInfo(MotionEvent event) {
        mLastMotionX = (int) event.getX();
        mLastMotionY = (int) event.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.d(TAG, "onTouchEvent scoll finish: " + mScroller.isFinished());
                // Stops a running animation where it is, so the new drag continues from that
                // position.
                if (!mScroller.isFinished()) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    mScroller.abortAnimation();
                }
                savePointInfo(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                mIsMoved = true;
                handleMoveEvent((int) ev.getY());
                savePointInfo(ev);
                break;

            case MotionEvent.ACTION_UP:
                mIsMoved = false;
                // A pull below -mReleaseHeight triggers a refresh and a shorter pull past the top
                // springs back; a position between 0 and the push limit is kept.
                if (mIsSupportRefresh && getScrollY() < -mReleaseHeight) {
                    releaseToRefresh();
                } else {
                    if (getScrollY() < 0) {
                        fling();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsMoved = false;
                // A cancelled pull springs back as a release short of the refresh height does.
                if (getScrollY() < 0) {
                    fling();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void releaseToRefresh() {
        // While already refreshing, a new release only returns to the refreshing position and does
        // not notify the listener again.
        if (mRefreshState == STATE_REFRESHING) {
            fling();
        } else {
            if (mRefreshListener != null) {
                mRefreshListener.onRefresh();
            }
            // The state must change before fling, because fling reads it to stop at
            // -mRefreshViewHeight instead of 0.
            updateRefreshText(STATE_REFRESHING);
            fling();
        }
    }

    public boolean isRefreshing() {
        return mRefreshState == STATE_REFRESHING;
    }

    public void finishRefresh() {
        LogUtils.d(TAG, "finishRefresh mRefreshState: %d, scrollY: %d, mIsMoved: %b", mRefreshState, getScrollY(), mIsMoved);
        // Calls made while no refresh is running are ignored.
        if (isRefreshing()) {
            // Scroller, scroll and text changes must run on the UI thread, so calls from other
            // threads are posted.
            if (UIUtils.isUIThread()) {
                updateStateForFinishRefresh();
            }
            else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStateForFinishRefresh();
                    }
                });
            }
        }
    }

    private void updateStateForFinishRefresh() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // If the finger is still dragging away from the resting position, the label state is
        // worked out again from the current scroll and nothing moves; otherwise the layout returns
        // to 0 over 500 ms.
        if (getScrollY() != -mRefreshViewHeight && mIsMoved) {
            updateRefreshState(getScrollY());
        } else {
            updateRefreshText(STATE_PULL_TO_REFRESH);
            fling(0, 500);
        }
    }

    private void fling() {
        int distance = 0;
        if (mRefreshState == STATE_REFRESHING) {
            distance = mRefreshViewHeight;
        }
        fling(distance, 1000);
    }

    private void fling(int distance, int duration) {
        // The Scroller moves by -scrollY - distance and ends at scroll -distance: from -90 with
        // distance 40, dy is 50 and the end is -40.
        mScroller.startScroll(0, getScrollY(), 0, -getScrollY() - distance, duration);
        invalidate();
    }

    private int getDeltaY() {
        final int currScrollY = getScrollY();
        return mIsToUp ? (-currScrollY) : (mOriginalHeaderHeight - currScrollY);
    }

    private boolean handleMoveEvent(final int y) {
        // Example: at scroll -20, a finger 30px lower than last time gives 15 after FRICTION, so
        // the scroll becomes -35.
        float deltaY = y - mLastMotionY;
        mIsToUp = deltaY < 0;
        float currScrollY = getScrollY();
        if (!mIsToUp && currScrollY <= 0) {
            deltaY = deltaY / FRICTION;
        }
        int nowScrollY = (int) (currScrollY - deltaY);
        int maxHeight = getMaxPushHeight();
        // Scrolling stops at the push limit; the label state is updated only below it, and not at
        // all during a refresh.
        if (nowScrollY >= maxHeight) {
            nowScrollY = maxHeight;
        } else if (mIsSupportRefresh && mRefreshState != STATE_REFRESHING) {
            updateRefreshState(nowScrollY);
        }
        final boolean moved = nowScrollY != (int) currScrollY;
        if (moved) {
            scrollTo(0, nowScrollY);
        }
        return moved;
    }

    private void updateRefreshState(int nowScrollY) {
        int refreshState = nowScrollY < -mReleaseHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
        updateRefreshText(refreshState);
    }

    private void updateRefreshText(int curRefreshState) {
        // Only a change of state rewrites the label, so repeated moves within one state do no text
        // work.
        if (mRefreshState != curRefreshState) {
            mRefreshState = curRefreshState;
            switch (mRefreshState) {
                case STATE_REFRESHING:
                    mTvRefresh.setText(R.string.pull_to_refresh_refreshing_label);
                    break;
                case STATE_RELEASE_TO_REFRESH:
                    mTvRefresh.setText(R.string.pull_to_refresh_release_label);
                    break;
                default:
                    mTvRefresh.setText(R.string.pull_to_refresh_pull_label);
                    break;
            }
        }
    }
}
