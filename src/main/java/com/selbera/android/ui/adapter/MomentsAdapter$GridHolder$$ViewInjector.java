/*
 * Binds the six views of a MomentsAdapter.GridHolder by resource id, and clears them in reset.
 * rlSubParent is a plain View. The other five fields go through castView to their declared types,
 * such as the AvatarTagGroup for vGroupMembers. findRequiredView uses the quoted field name in its
 * error when a required view is absent.
 */
package com.selbera.android.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selbera.R;
import com.selbera.android.ui.view.AvatarTagGroup;
import com.selbera.android.ui.view.RoundImageView;
import com.selbera.android.ui.view.TextViewParserEmoji;

public class MomentsAdapter$GridHolder$$ViewInjector<T extends MomentsAdapter.GridHolder> implements ButterKnife.Injector<T> {
  /**
   * source is the grid item's root view, passed in by ButterKnife.inject in the GridHolder
   * constructor.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_album_bg, "field 'rlSubParent'");
    target.rlSubParent = view;
    view = finder.findRequiredView(source, R.id.rl_members, "field 'vGroupMembers'");
    target.vGroupMembers = finder.castView(view, R.id.rl_members, "field 'vGroupMembers'");
    view = finder.findRequiredView(source, R.id.iv_album_item, "field 'ivCover'");
    target.ivCover = finder.castView(view, R.id.iv_album_item, "field 'ivCover'");
    view = finder.findRequiredView(source, R.id.tv_album_item_name, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tv_album_item_name, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tv_photo_num, "field 'tvSize'");
    target.tvSize = finder.castView(view, R.id.tv_photo_num, "field 'tvSize'");
    view = finder.findRequiredView(source, R.id.tv_member_num, "field 'tvMemberSize'");
    target.tvMemberSize = finder.castView(view, R.id.tv_member_num, "field 'tvMemberSize'");
  }

  /**
   * Nulls every field that inject set.
   */
  @Override public void reset(T target) {
    target.rlSubParent = null;
    target.vGroupMembers = null;
    target.ivCover = null;
    target.tvName = null;
    target.tvSize = null;
    target.tvMemberSize = null;
  }
}
