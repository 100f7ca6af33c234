/*
 * Binds the avatar image, nickname field and submit button into PerfectInformationFragment, and
 * sends clicks on both the avatar and submit through debouncing listeners to the one
 * onButterKnifeClick method, which tells them apart by view id.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selbera.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class PerfectInformationFragment$$ViewInjector<T extends PerfectInformationFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_icon, "field 'avater' and method 'onButterKnifeClick'");
    target.avater = finder.castView(view, R.id.user_icon, "field 'avater'");
    // Each click listener is set on the found view, which is the same object stored in the field.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onButterKnifeClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.input_nick, "field 'nick'");
    target.nick = finder.castView(view, R.id.input_nick, "field 'nick'");
    view = finder.findRequiredView(source, R.id.submit, "field 'submit' and method 'onButterKnifeClick'");
    target.submit = finder.castView(view, R.id.submit, "field 'submit'");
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
   * Clears the three fields bound by inject.
   */
  @Override public void reset(T target) {
    target.avater = null;
    target.nick = null;
    target.submit = null;
  }
}
