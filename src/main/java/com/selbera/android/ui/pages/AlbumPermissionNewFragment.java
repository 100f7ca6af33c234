/*
 * Lets the user choose whether a new album is private or public before picking photos. onInitView
 * binds the views with ButterKnife and then draws the default private state. Clicking either
 * toggle flips isPrivate and redraws both options. The select-photo button stores the choice in
 * TempDataManager and replaces this page with a LocalImageFolderFragment, which receives the
 * upload listener set through setCreateAlbumUploadFilesListener. That listener should be set
 * before the button is clicked, or null is handed on.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selbera.R;
import com.selbera.android.listener.CreateNewAlbumUploadFilesListener;
import com.selbera.android.manager.TempDataManager;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.UMutils;

public class AlbumPermissionNewFragment extends BaseHomeFragment {
    private static final String TAG = "AlbumPermissionNewFragment";
    @InjectView(R.id.enable_album_private)
    ImageView enablePrivate;
    @InjectView(R.id.disable_album_private)
    ImageView disablePrivate;
    @InjectView(R.id.tv_album_private)
    TextView tvPrivate;
    @InjectView(R.id.tv_album_public)
    TextView tvPublic;
    @InjectView(R.id.tv_album_permission_desc)
    TextView tvPermission;
    @InjectView(R.id.bt_select_photo)
    Button selectPhoto;

    private boolean isPrivate = true; // 默认私有相册

    /**
     * Not used here. It is only passed on to the photo picker in showUpload.
     */
    CreateNewAlbumUploadFilesListener mNewAlbumUploadFilesListener;

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        // Must come before showPrivate, which reads the injected fields. They are null until this
        // runs.
        ButterKnife.inject(this, rootView);
        // The title text is empty, and the back arrow defers to the activity's own back handling.
        new TitleBuilder(rootView, R.id.title).setTitleTxt("").setBackImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        showPrivate();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_album_permission_new;
    }

    /**
     * These ids match the three click bindings made in the view injector.
     */
    @OnClick({R.id.enable_album_private, R.id.disable_album_private, R.id.bt_select_photo})
    public void onButterKnifeClick(View view) {
        switch (view.getId()) {
            case R.id.enable_album_private:
                isPrivate = true;
                showPrivate();
                break;
            case R.id.disable_album_private:
                isPrivate = false;
                showPrivate();
                break;
            case R.id.bt_select_photo:
                // The privacy event is logged only if private is selected at the moment photos are
                // chosen.
                if (isPrivate) {
                    UMutils.instance().diyEvent(UMutils.ID.EventTurnOnNewAlbumPrivacy);
                }
                showUpload();
                break;
            default:
                break;
        }
    }

    /**
     * Each branch sets both options' icons and colors plus the description, so every toggle fully
     * redraws the state: the private option gets its checked icon and dark label, or the public
     * option gets its checked icon and blue label.
     */
    private void showPrivate() {
        if (isPrivate) {
            enablePrivate.setImageResource(R.drawable.private_checked);
            tvPrivate.setTextColor(getResources().getColor(R.color.light_back));
            disablePrivate.setImageResource(R.drawable.public_);
            tvPublic.setTextColor(getResources().getColor(R.color.album_detail_empty_text));

            tvPermission.setText(R.string.create_private_album_description);
        } else {
            enablePrivate.setImageResource(R.drawable.private_);
            tvPrivate.setTextColor(getResources().getColor(R.color.album_detail_empty_text));
            disablePrivate.setImageResource(R.drawable.public_checked);
            tvPublic.setTextColor(getResources().getColor(R.color.blue));
            tvPermission.setText(R.string.no_private_album_description);
        }
    }

    private void showUpload() {
        // The choice is stored before navigating because this fragment is replaced right after and
        // can no longer supply it.
        TempDataManager.getInstance().putData("is_private", isPrivate);
        LocalImageFolderFragment fragment = new LocalImageFolderFragment();
        fragment.setMaxChoosen(100, true, false, 4, 1);
        fragment.setCreateNewAlbumUploadFilesListener(mNewAlbumUploadFilesListener);
        // The picker takes this fragment's place in the local fragment manager.
        getLocalFragmentManager().replaceFragment(fragment);
        // Logged on every select-photo click, whether the album is private or public.
        UMutils.instance().diyEvent(UMutils.ID.EventCreatAlbumPrivate);
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    public void setCreateAlbumUploadFilesListener(CreateNewAlbumUploadFilesListener listener) {
        mNewAlbumUploadFilesListener = listener;
    }
}
