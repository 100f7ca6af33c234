/*
 * Binds the album fragment's views from an inflated layout into its fields and clears them again.
 * inject looks up each required view by id, casts it to the field's declared type, stores it on
 * the target and wires a click listener on the back view. reset nulls the same nine fields so the
 * fragment holds no views after its layout is gone.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selbera.R;
import com.selbera.android.ui.view.PullToZoomRecyclerViewEx;
import com.selbera.android.ui.view.TextViewParserEmoji;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserAlbumFragment$$ViewInjector<T extends UserAlbumFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field in the error raised when the id is not found in the
    // layout.
    view = finder.findRequiredView(source, R.id.recyclerview, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerview, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.tv_me_back, "field 'back' and method 'onButterKnifeClick'");
    target.back = finder.castView(view, R.id.tv_me_back, "field 'back'");
    // The debouncing listener drops further clicks that arrive in quick succession and forwards
    // the rest to the fragment's click handler.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onButterKnifeClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.zoom_area, "field 'zoomView'");
    // No cast is needed because zoomView is declared as a plain View.
    target.zoomView = view;
    view = finder.findRequiredView(source, R.id.iv_background, "field 'mBackground'");
    target.mBackground = finder.castView(view, R.id.iv_background, "field 'mBackground'");
    view = finder.findRequiredView(source, R.id.iv_click_user_icon, "field 'userIcon'");
    target.userIcon = finder.castView(view, R.id.iv_click_user_icon, "field 'userIcon'");
    view = finder.findRequiredView(source, R.id.tv_user_name, "field 'userNamne'");
    target.userNamne = finder.castView(view, R.id.tv_user_name, "field 'userNamne'");
    view = finder.findRequiredView(source, R.id.tv_user_own_album, "field 'userAlbumNum'");
    target.userAlbumNum = finder.castView(view, R.id.tv_user_own_album, "field 'userAlbumNum'");
    view = finder.findRequiredView(source, R.id.tv_user_upload_photo, "field 'userUploadPhotoNum'");
    target.userUploadPhotoNum = finder.castView(view, R.id.tv_user_upload_photo, "field 'userUploadPhotoNum'");
    view = finder.findRequiredView(source, R.id.tv_my_name, "field 'myName'");
    target.myName = finder.castView(view, R.id.tv_my_name, "field 'myName'");
  }

  /**
   * Sets to null every field that inject assigned.
   */
  @Override public void reset(T target) {
    target.recyclerView = null;
    target.back = null;
    target.zoomView = null;
    target.mBackground = null;
    target.userIcon = null;
    target.userNamne = null;
    target.userAlbumNum = null;
    target.userUploadPhotoNum = null;
    target.myName = null;
  }
}
