/*
 * Binds six views from the MomentsFragment layout into the fragment's fields, casting each to its
 * field type, and routes clicks on the bottom button to onButterKnifeClick through a debouncing
 * listener; reset clears the same fields again.
 */
package com.selbera.android.ui.pages;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selbera.R;

public class MomentsFragment$$ViewInjector<T extends MomentsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing from the layout,
    // so every view here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.refresh, "field 'mSwipeRefresh'");
    target.mSwipeRefresh = finder.castView(view, R.id.refresh, "field 'mSwipeRefresh'");
    view = finder.findRequiredView(source, R.id.recycler, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.null_view, "field 'mEmptyView'");
    // No cast is needed because mEmptyView is declared as a plain View.
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.iv_center_logo, "field 'mImgView'");
    target.mImgView = finder.castView(view, R.id.iv_center_logo, "field 'mImgView'");
    view = finder.findRequiredView(source, R.id.tv_center_content, "field 'mTxtView'");
    target.mTxtView = finder.castView(view, R.id.tv_center_content, "field 'mTxtView'");
    view = finder.findRequiredView(source, R.id.tv_bottom_button, "field 'mButton' and method 'onButterKnifeClick'");
    target.mButton = finder.castView(view, R.id.tv_bottom_button, "field 'mButton'");
    // The listener goes on the found view itself, the same object stored in mButton.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButterKnifeClick(p0);
        }
      });
  }

  /**
   * Nulls each field that inject set, so no view is held by the fragment after its views are
   * released.
   */
  @Override public void reset(T target) {
    target.mSwipeRefresh = null;
    target.mRecyclerView = null;
    target.mEmptyView = null;
    target.mImgView = null;
    target.mTxtView = null;
    target.mButton = null;
  }
}
