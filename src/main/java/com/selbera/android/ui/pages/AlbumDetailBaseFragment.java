/*
 * Base for album detail pages that show a ListView inside AlbumDetail2Activity. It reads the album
 * and the joined flag from the fragment arguments and ties the list to the activity's push-up
 * layout. It shows or hides the activity's bottom bar as the user drags the list. createArgument
 * builds the Bundle that onCreate expects. onInitView, which needs the host to be an
 * AlbumDetail2Activity, must run before onResume, which uses the fields it sets.
 * onScrollStateChanged writes the scroll state, which onScroll and getScrollState read; the writer
 * and the getter are synchronized on the fragment.
 */
package com.selbera.android.ui.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selbera.android.data.AlbumEntity;
import com.selbera.android.helper.ListViewStateProvider;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.view.PushUpLayout;

public abstract class AlbumDetailBaseFragment extends AppBaseFragment implements AbsListView.OnScrollListener {

    protected AlbumEntity mAlbumEntity;
    protected boolean mHasJoined;

    protected ListView mListView;
    protected AlbumDetail2Activity mAlbumDetail2Activity;
    private PushUpLayout mPushUpLayout;
    private PushUpLayout.PushStateProvider mPushStateProvider;

    private int mScrollState;

    /**
     * The keys "album" and "has_joined" must match the ones onCreate reads.
     */
    public static Bundle createArgument(AlbumEntity albumEntity, boolean joined) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("album", albumEntity);
        bundle.putBoolean("has_joined", joined);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when no bundle was set, and this line would then throw
        // NullPointerException, so callers supply a bundle such as the one from createArgument.
        mHasJoined = getArguments().getBoolean("has_joined");
        mAlbumEntity = getArguments().getParcelable("album");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onInitView(View view) {
        super.onInitView(view);
        // The cast throws ClassCastException if the host activity is of another type.
        mAlbumDetail2Activity = (AlbumDetail2Activity) getActivity();
        mPushUpLayout = mAlbumDetail2Activity.getPushUpLayout();
        mListView = getListView();
        // The provider wraps this page's list; onResume hands it to the push-up layout.
        mPushStateProvider = new ListViewStateProvider(mListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isShowBottomBar()) {
            mAlbumDetail2Activity.showBottomBar(true);
            // Only pages that show the bottom bar get scroll callbacks, so only they hide or show
            // the bar while dragging.
            getListView().setOnScrollListener(this);
        } else {
            mAlbumDetail2Activity.showBottomBar(false);
        }
        // Set again on each resume so the activity's push-up layout follows the list of the page
        // now showing.
        mPushUpLayout.setPushStateProvider(mPushStateProvider);
    }

    public abstract void onRefresh();

    protected abstract ListView getListView();

    /**
     * Subclasses return false to keep the bar hidden and to receive no scroll callbacks.
     */
    protected boolean isShowBottomBar() {
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Synchronized to pair with getScrollState, which may read the value from elsewhere.
        synchronized (this) {
            mScrollState = scrollState;
        }
    }

    private int mLastScrollY;
    private boolean mLastToTop;
    /**
     * Moves smaller than 3 pixels are treated as jitter and ignored.
     */
    private static final int MIN_DELTA_SCROLL_Y = 3;

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only finger drags change the bar. During flings or idle the position is only recorded,
        // so the next drag measures from there.
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            final int newScrollY = getListViewScrollY(absListView);
            // For example, last 100 and new 102 differ by 2, which is under 3, so 102 is recorded
            // and nothing else happens.
            if (Math.abs(newScrollY - mLastScrollY) < MIN_DELTA_SCROLL_Y) {
                mLastScrollY = newScrollY;
                return;
            }
            // A smaller value means the list moved toward its top; for example, 100 to 90 counts
            // as toward the top and shows the bar.
            final boolean isToTop = mLastScrollY > newScrollY;
            mLastScrollY = newScrollY;
            // The bar changes only when two moves in a row go the same way. The first move in a
            // new direction only records that direction, so a down move followed by up moves shows
            // the bar at the second up move.
            if (mLastToTop == isToTop) {
                mAlbumDetail2Activity.showBottomBar(isToTop);
            } else {
                mLastToTop = isToTop;
                return;
            }
        } else {
            mLastScrollY = getListViewScrollY(absListView);
        }

    }

    /**
     * Returns the first visible child's distance above the list top; for example, a child top of
     * -40 gives 40. This is only the offset within the first visible row, so it jumps when a
     * different row becomes first.
     */
    protected int getListViewScrollY(AbsListView listView) {
        View c = listView.getChildAt(0);
        // With no child, as on an empty list, the result is 0.
        return c != null ? -c.getTop() : 0;
    }

    protected synchronized int getScrollState() {
        return mScrollState;
    }

}
