/*
 * Lets the user name a new album and then moves on to the album permission page. onInitView binds
 * the views and sets the title's back action. It also keeps the create button enabled only while
 * the name field holds text. A click on the button rejects an empty name and runs the
 * sensitive-word check. If the check passes, it stores the name in TempDataManager and replaces
 * this page with AlbumPermissionNewFragment. The upload listener set through
 * setCreateAlbumUploadFilesListener is handed to that next page, so it must be set before the
 * click.
 */
package com.selbera.android.ui.pages;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selbera.R;
import com.selbera.android.listener.CreateNewAlbumUploadFilesListener;
import com.selbera.android.manager.SensitiveWordGrepManager;
import com.selbera.android.manager.TempDataManager;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.Utils;

public class AlbumCreateNewFragment extends BaseHomeFragment {

    @InjectView(R.id.et_album_name_input)
    EditText inputAlbumName;
    @InjectView(R.id.bt_new_album)
    Button newAlbum;

    CreateNewAlbumUploadFilesListener mNewAlbumUploadFilesListener;
    private static final String TAG = "AlbumCreateNewFragment";

    @Override
    protected void onInitView(View v) {
        super.onInitView(v);
        // Binding must come first, because newAlbum and inputAlbumName are used just below and
        // stay null until it runs.
        ButterKnife.inject(this, v);
        new TitleBuilder(v, R.id.title).setTitleTxt("").setBackImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard tied to the name field before going back.
                Utils.hideIME(inputAlbumName);
                getActivity().onBackPressed();
            }
        });

        // The button starts disabled; the watcher below enables it once the field holds text.
        newAlbum.setEnabled(false);
        inputAlbumName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any character enables the button, including spaces alone; for example " " has
                // length 1.
                if (s != null && s.length() > 0) {
                    newAlbum.setEnabled(true);
                } else {
                    newAlbum.setEnabled(false);
                }
            }
        });
    }

    @OnClick(value = {R.id.bt_new_album})
    public void onButterKnifeClick(View v) {
        switch (v.getId()) {
            case R.id.bt_new_album:
                // TextUtils.isEmpty is true for null or zero-length text, so the click path checks
                // again even though the watcher disables the button on empty text.
                if (TextUtils.isEmpty(inputAlbumName.getText())) {
                    showNotifyText(getString(R.string.album_name_empty));
                } else {
                    final SensitiveWordGrepManager.WordsWrapper albumNameWrapper = new SensitiveWordGrepManager.WordsWrapper(inputAlbumName.getText().toString(), SensitiveWordGrepManager.Type.album_name);
                    // When the grep does not pass, the method ends without storing the name or
                    // leaving the page.
                    boolean passGrep = SensitiveWordGrepManager.getInstance().doSensitiveGrep(getActivity(), new SensitiveWordGrepManager.WordsWrapper[]{albumNameWrapper});
                    if (passGrep) {
                        // Stores the name under the key "album_name" before the page is replaced.
                        TempDataManager.getInstance().putData("album_name", inputAlbumName.getText().toString());
                        //jump to next page
                        AlbumPermissionNewFragment permissionFragment = new AlbumPermissionNewFragment();
                        // The listener is passed on as it is; if setCreateAlbumUploadFilesListener
                        // was never called, null is passed.
                        permissionFragment.setCreateAlbumUploadFilesListener(mNewAlbumUploadFilesListener);
                        getLocalFragmentManager().replaceFragment(permissionFragment);
                    }
                }
                break;
        }
    }

    public void setCreateAlbumUploadFilesListener(
            CreateNewAlbumUploadFilesListener listener) {
        this.mNewAlbumUploadFilesListener = listener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_album_create_new;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    /**
     * Shows the text inside the host activity's view with id notify_layout.
     */
    protected void showNotifyText(String notifyText) {
        NotificationView.showNotify(getActivity(), notifyText, R.id.notify_layout);
    }

}
