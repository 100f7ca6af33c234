/*
 * Binds AlbumPermissionNewFragment's six view fields by id and sends clicks on the two privacy
 * toggles and the select-photo button to its onButterKnifeClick. Each lookup uses
 * findRequiredView, which includes its description text in the error when a view is missing. reset
 * clears the same six fields.
 */
package com.selbera.android.ui.pages;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selbera.R;

public class AlbumPermissionNewFragment$$ViewInjector<T extends AlbumPermissionNewFragment> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each click listener is attached before the variable
    // moves to the next view.
    View view;
    view = finder.findRequiredView(source, R.id.enable_album_private, "field 'enablePrivate' and method 'onButterKnifeClick'");
    target.enablePrivate = finder.castView(view, R.id.enable_album_private, "field 'enablePrivate'");
    // The debouncing listener drops a click that follows another too closely, so a double tap runs
    // onButterKnifeClick only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButterKnifeClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.disable_album_private, "field 'disablePrivate' and method 'onButterKnifeClick'");
    target.disablePrivate = finder.castView(view, R.id.disable_album_private, "field 'disablePrivate'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButterKnifeClick(p0);
        }
      });
    // These three text views and the button are bound only as fields. Of the six fields, only the
    // two toggles and the button get click handlers.
    view = finder.findRequiredView(source, R.id.tv_album_private, "field 'tvPrivate'");
    target.tvPrivate = finder.castView(view, R.id.tv_album_private, "field 'tvPrivate'");
    view = finder.findRequiredView(source, R.id.tv_album_public, "field 'tvPublic'");
    target.tvPublic = finder.castView(view, R.id.tv_album_public, "field 'tvPublic'");
    view = finder.findRequiredView(source, R.id.tv_album_permission_desc, "field 'tvPermission'");
    target.tvPermission = finder.castView(view, R.id.tv_album_permission_desc, "field 'tvPermission'");
    view = finder.findRequiredView(source, R.id.bt_select_photo, "field 'selectPhoto' and method 'onButterKnifeClick'");
    target.selectPhoto = finder.castView(view, R.id.bt_select_photo, "field 'selectPhoto'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButterKnifeClick(p0);
        }
      });
  }
  @Override
  public void reset(T target) {
    // Clears every field set in inject, so the target no longer refers to views from a discarded
    // layout.
    target.enablePrivate = null;
    target.disablePrivate = null;
    target.tvPrivate = null;
    target.tvPublic = null;
    target.tvPermission = null;
    target.selectPhoto = null;
  }
}
