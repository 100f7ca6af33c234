/*
 * Base list page for discover content. After ButterKnife binds the views, the adapter is wrapped
 * in a WrapAdapter with a click listener and a 70dp footer spacer, set on a vertical
 * LinearLayoutManager, and the first load is started. Subclasses supply the loading and event ids,
 * and they push results through updateAdapter. Pull-to-refresh reloads and hides the spinner after
 * a fixed 200ms delay.
 */
package com.selbera.android.ui.pages;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.adapter.DiscoverAdapter;
import com.selbera.android.ui.adapter.RecyclerLoadMoreAdapter;
import com.selbera.android.util.UMutils;
import com.selbera.android.util.Utils;
import com.eyeem.recyclerviewtools.LoadMoreOnScrollListener;
import com.eyeem.recyclerviewtools.adapter.OnItemClickListenerDetector;
import com.eyeem.recyclerviewtools.adapter.WrapAdapter;

import java.util.List;

public abstract class DiscoverFragment<T> extends AppBaseFragment implements SwipeRefreshLayout.OnRefreshListener
		, LoadMoreOnScrollListener.Listener, OnItemClickListenerDetector.OnItemClickListener, RecyclerLoadMoreAdapter.IRecyclerLoadMoreListener
{

	private static final String TAG = "DiscoverFragment";
	@InjectView(R.id.discover_refresh)
	SwipeRefreshLayout mSwipeRefresh;

	@InjectView(R.id.discover_recycler)
	RecyclerView mRecyclerView;

	protected DiscoverAdapter<T> discoverAlbumAdapter;
	private static final int PAGE_SIZE = 20;

	/**
	 * Holds the wrapper that carries the footer and click detection; the RecyclerView's adapter is
	 * this wrapper, not discoverAlbumAdapter.
	 */
	protected WrapAdapter wrapAdapter;

	@Override
	protected boolean isManagedByLocal()
	{
		return false;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_discover_album;
	}

	@Override
	protected void onInitView(View rootView)
	{
		super.onInitView(rootView);

		ButterKnife.inject(this, rootView);

		initCompontent();
	}

	private void initCompontent()
	{
		// Uses the parse provider and page size from the overridable hooks, so subclasses can
		// change both before any data loads.
		discoverAlbumAdapter = new DiscoverAdapter<>(getActivity(), this, createParseToAlbumProvider(), getPageSize());

		WrapAdapter wrapAdapter = new WrapAdapter(discoverAlbumAdapter);
		wrapAdapter.setOnItemClickListener(mRecyclerView, this);
		this.wrapAdapter = wrapAdapter;

		TextView footerView = new TextView(getActivity());
		footerView.setHeight(Utils.dp2px(getActivity(), 70.0F));
		wrapAdapter.addFooter(footerView);

		mRecyclerView.setAdapter(wrapAdapter);
		mSwipeRefresh.setOnRefreshListener(this);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(layoutManager);

		// The first load starts during view setup, so subclasses' onLoadData must work once the
		// views are bound.
		onLoadData();
	}

	protected DiscoverAdapter.IParseToAlbumProvider<T> createParseToAlbumProvider()
	{
		return null;
	}

	@Override
	public void onLoadMore(RecyclerView recyclerView)
	{

	}

	protected int getPageSize()
	{
		return PAGE_SIZE;
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position, long id)
	{
		// Positions whose item cannot become an album do nothing.
		AlbumEntity discoverAlbum = discoverAlbumAdapter.getItemToAlbum(position);
		if (discoverAlbum != null)
		{
			UMutils.ID diyID = getDIYEventID();
			if (diyID != null)
			{
				UMutils.instance().diyEvent(getDIYEventID());
			}
			AlbumDetail2Activity.startAcitvity(getActivity(), null, discoverAlbum, getAddAlbumSourceEventId());
		}
	}

	@Override
	public void OnItemLongClick(RecyclerView parent, View view, int position, long id)
	{

	}

	public void updateAdapter(List<T> discoverAlbums)
	{
		discoverAlbumAdapter.setDataList(discoverAlbums);
	}

	@Override
	public void onRefresh()
	{
		onLoadData();
		// The spinner is hidden after 200ms whether or not the load has finished.
		mSwipeRefresh.postDelayed(refreshRunnable, 200);
	}

	protected abstract UMutils.ID getAddAlbumSourceEventId();

	protected abstract UMutils.ID getDIYEventID();

	protected abstract void onLoadData();

	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mSwipeRefresh.setRefreshing(false);
		}
	};
}
