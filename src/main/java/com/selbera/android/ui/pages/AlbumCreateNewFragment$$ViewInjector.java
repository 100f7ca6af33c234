/*
 * Binds the album-name input and the new-album button of an AlbumCreateNewFragment to views found
 * in the given source, and clears both fields again in reset. inject must run before the target
 * reads those fields.
 */
package com.selbera.android.ui.pages;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selbera.R;

public class AlbumCreateNewFragment$$ViewInjector<T extends AlbumCreateNewFragment> implements ButterKnife.Injector<T> {

  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_album_name_input, "field 'inputAlbumName'");
    target.inputAlbumName = finder.castView(view, R.id.et_album_name_input, "field 'inputAlbumName'");
    view = finder.findRequiredView(source, R.id.bt_new_album, "field 'newAlbum' and method 'onButterKnifeClick'");
    target.newAlbum = finder.castView(view, R.id.bt_new_album, "field 'newAlbum'");
    // Clicks on the button reach onButterKnifeClick through a debouncing listener, which passes on
    // the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButterKnifeClick(p0);
      }
    });
  }

  @Override public void reset(T target) {
    target.inputAlbumName = null;
    target.newAlbum = null;
  }

}
