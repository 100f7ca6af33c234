/*
 * Binds the eight row views of a DiscoverAdapter.ListHolder by resource id, and clears them again.
 * inject looks each view up with findRequiredView. The quoted field name is used in ButterKnife's
 * error when a required view is missing. Fields with a concrete view type also go through
 * castView. llParent and ivPrivate are plain View fields, so they take the found view directly.
 * reset nulls every field that inject sets, so the holder stops referring to the views.
 */
package com.selbera.android.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selbera.R;
import com.selbera.android.ui.view.RoundImageView;
import com.selbera.android.ui.view.TextViewParserEmoji;

public class DiscoverAdapter$ListHolder$$ViewInjector<T extends DiscoverAdapter.ListHolder> implements ButterKnife.Injector<T> {
  /**
   * source is the row's root view, passed in by ButterKnife.inject(this, itemView) in the
   * ListHolder constructor.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_discover_album_parent, "field 'llParent'");
    target.llParent = view;
    view = finder.findRequiredView(source, R.id.tv_private_nearby, "field 'ivPrivate'");
    target.ivPrivate = view;
    view = finder.findRequiredView(source, R.id.iv_album_cover_nearby, "field 'ivCover'");
    target.ivCover = finder.castView(view, R.id.iv_album_cover_nearby, "field 'ivCover'");
    view = finder.findRequiredView(source, R.id.tv_album_item_name_nearby, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tv_album_item_name_nearby, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tv_photo_num_nearby, "field 'tvSize'");
    target.tvSize = finder.castView(view, R.id.tv_photo_num_nearby, "field 'tvSize'");
    view = finder.findRequiredView(source, R.id.tv_member_num_nearby, "field 'tvMember'");
    target.tvMember = finder.castView(view, R.id.tv_member_num_nearby, "field 'tvMember'");
    view = finder.findRequiredView(source, R.id.tv_shares_num_nearby, "field 'tvShares'");
    target.tvShares = finder.castView(view, R.id.tv_shares_num_nearby, "field 'tvShares'");
    view = finder.findRequiredView(source, R.id.tv_album_description_nearby, "field 'tvDescription'");
    target.tvDescription = finder.castView(view, R.id.tv_album_description_nearby, "field 'tvDescription'");
  }

  /**
   * Undoes inject field by field. No view lookup is needed.
   */
  @Override public void reset(T target) {
    target.llParent = null;
    target.ivPrivate = null;
    target.ivCover = null;
    target.tvName = null;
    target.tvSize = null;
    target.tvMember = null;
    target.tvShares = null;
    target.tvDescription = null;
  }
}
