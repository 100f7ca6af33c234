/*
 * Binds DiscoverFragment's swipe-refresh layout and recycler view, found by id in the given
 * source, onto the target's package-visible fields. reset nulls both fields so the views are no
 * longer held. findRequiredView is given the field name so that a missing view can be reported by
 * name.
 */
package com.selbera.android.ui.pages;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.selbera.R;

public class DiscoverFragment$$ViewInjector<T extends DiscoverFragment> implements ButterKnife.Injector<T>
{
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source)
	{
		View view;
		view = finder.findRequiredView(source, R.id.discover_refresh, "field 'mSwipeRefresh'");
		target.mSwipeRefresh = finder.castView(view, R.id.discover_refresh, "field 'mSwipeRefresh'");
		view = finder.findRequiredView(source, R.id.discover_recycler, "field 'mRecyclerView'");
		target.mRecyclerView = finder.castView(view, R.id.discover_recycler, "field 'mRecyclerView'");
	}

	@Override
	public void reset(T target)
	{
		target.mSwipeRefresh = null;
		target.mRecyclerView = null;
	}
}
