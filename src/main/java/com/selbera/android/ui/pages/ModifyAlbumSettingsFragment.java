/*
 * Shows an album's settings and saves changes to the server. onInitView fills the form from the
 * album and enables the editable fields only for the owner, while no-push stays open to every
 * member. save sends the owner's edits as a copy of the album and writes them into the shared
 * album only after a 200 reply. It then sends no-push separately when that box changed. Delete,
 * quit, report and transfer go to AlbumSettingActivity, so the fragment must live in that
 * activity, and setAlbum must run before the view is built.
 */
package com.selbera.android.ui.pages;

import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.http.RequestClient;
import com.selbera.android.ui.activities.AlbumSettingActivity;
import com.selbera.android.ui.view.CToast;
import com.selbera.android.ui.view.TransferOwnerPopup;
import com.selbera.android.util.PermissionUtils;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

/**
 * The album's settings (AlbumSettingActivity key 1). The owner edits name, description and the
 * switches; every member sets no-push. Saved values go into the album given by setAlbum, which the
 * activity hands back. Delete, quit, report and transfer go through the activity.
 */
public class ModifyAlbumSettingsFragment extends AppBaseFragment implements View.OnClickListener,
        TransferOwnerPopup.OnTransfrerOwnerClicked {

    private AlbumEntity mAlbumEntity;
    private EditText mEtName;
    private EditText mEtNote;
    private CheckBox mCbPrivate;
    private CheckBox mCbCommentOff;
    private CheckBox mCbLikeOff;
    private CheckBox mCbLocked;
    private CheckBox mCbMemberUpload;
    private CheckBox mCbNoPush;

    public void setAlbum(AlbumEntity albumEntity) {
        mAlbumEntity = albumEntity;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_modify_album_settings;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        mEtName = (EditText) rootView.findViewById(R.id.et_settings_name);
        mEtNote = (EditText) rootView.findViewById(R.id.et_settings_note);
        mCbPrivate = (CheckBox) rootView.findViewById(R.id.cb_settings_private);
        mCbCommentOff = (CheckBox) rootView.findViewById(R.id.cb_settings_comment_off);
        mCbLikeOff = (CheckBox) rootView.findViewById(R.id.cb_settings_like_off);
        mCbLocked = (CheckBox) rootView.findViewById(R.id.cb_settings_locked);
        mCbMemberUpload = (CheckBox) rootView.findViewById(R.id.cb_settings_member_upload);
        mCbNoPush = (CheckBox) rootView.findViewById(R.id.cb_settings_no_push);

        mEtName.setText(mAlbumEntity.getName());
        mEtNote.setText(mAlbumEntity.getNote());
        mCbPrivate.setChecked(mAlbumEntity.getIsPrivate());
        mCbCommentOff.setChecked(mAlbumEntity.getCommentOff());
        mCbLikeOff.setChecked(mAlbumEntity.getLikeOff());
        mCbLocked.setChecked(mAlbumEntity.getIsLocked());
        mCbMemberUpload.setChecked(mAlbumEntity.isWritable());
        mCbNoPush.setChecked(mAlbumEntity.isNoPush());

        // Ownership decides which fields are editable and which buttons show: transfer and delete
        // for the owner, quit and report for everyone else.
        boolean isOwner = mAlbumEntity.isMyAlbum();
        View[] ownerViews = {mEtName, mEtNote, mCbPrivate, mCbCommentOff, mCbLikeOff, mCbLocked, mCbMemberUpload};
        for (View view : ownerViews) {
            view.setEnabled(isOwner);
        }
        // All six buttons get the listener, including the ones hidden just below.
        int[] buttonIds = {R.id.tv_settings_back, R.id.bt_settings_save, R.id.bt_settings_transfer, R.id.bt_settings_delete,
                R.id.bt_settings_quit, R.id.bt_settings_report};
        for (int id : buttonIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        rootView.findViewById(R.id.bt_settings_transfer).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bt_settings_delete).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bt_settings_quit).setVisibility(isOwner ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.bt_settings_report).setVisibility(isOwner ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the host is AlbumSettingActivity, which the option calls below need.
        AlbumSettingActivity activity = (AlbumSettingActivity) getActivity();
        int id = v.getId();
        if (id == R.id.tv_settings_back) {
            gotoBack();
        } else if (id == R.id.bt_settings_save) {
            save();
        } else if (id == R.id.bt_settings_transfer) {
            activity.showTransferOwnerPopup(this);
        } else if (id == R.id.bt_settings_delete) {
            activity.OnOptionClick(R.string.delete_album);
        } else if (id == R.id.bt_settings_quit) {
            activity.OnOptionClick(R.string.quit_album);
        } else if (id == R.id.bt_settings_report) {
            activity.OnOptionClick(R.string.report_album);
        }
    }

    private void save() {
        if (mAlbumEntity.isMyAlbum()) {
            String name = mEtName.getText().toString().trim();
            // A blank or all-space name stops the whole save, including the no-push change further
            // down.
            if (name.length() == 0) {
                CToast.showToast(R.string.album_name_empty_settings);
                return;
            }
            // Edits go into a copy, so the album the activity holds keeps its old values if the
            // request fails.
            final AlbumEntity edited = copyAlbum();
            edited.setName(name);
            edited.setNote(mEtNote.getText().toString());
            edited.setIsPrivate(mCbPrivate.isChecked());
            edited.setCommentOff(mCbCommentOff.isChecked());
            edited.setLikeOff(mCbLikeOff.isChecked());
            edited.setIsLocked(mCbLocked.isChecked());
            // Member upload is sent as permission strings that PermissionUtils builds from the
            // checkbox.
            final String[] permissions = PermissionUtils.generateServerPermission(mCbMemberUpload.isChecked());
            // Compared with the album before saving, which is still unchanged at this point
            // because it updates only on the reply.
            final boolean uploadChanged = mCbMemberUpload.isChecked() != mAlbumEntity.isWritable();
            RequestClient.updateAlbum(edited, null, permissions).execute(null, null, new RequestListener<Object>() {

                @Override
                public void onResponse(int statusCode, Object value, Object tag) {
                    // Only a 200 reply copies the edits back into the shared album. Any other
                    // status leaves the album untouched and shows the failure toast.
                    if (statusCode == HttpStatus.SC_OK) {
                        mAlbumEntity.setName(edited.getName());
                        mAlbumEntity.setNote(edited.getNote());
                        mAlbumEntity.setIsPrivate(edited.getIsPrivate());
                        mAlbumEntity.setCommentOff(edited.getCommentOff());
                        mAlbumEntity.setLikeOff(edited.getLikeOff());
                        mAlbumEntity.setIsLocked(edited.getIsLocked());
                        mAlbumEntity.setPermissions(permissions);
                        // The member reset is sent only when member upload was switched, and its
                        // reply is not handled.
                        if (uploadChanged) {
                            // Members' own permissions follow the album's again.
                            RequestClient.resetMemberPermission(mAlbumEntity.getId()).execute(null, null, null);
                        }
                    }
                    CToast.showToast(statusCode == HttpStatus.SC_OK ? R.string.save_succeeded_settings : R.string.save_failed);
                }
            });
        }

        // Runs for owners and members alike, but only when the box differs from the album, so an
        // unchanged box sends nothing. The local flag changes only on a 200 reply, and no toast is
        // shown either way.
        final boolean noPush = mCbNoPush.isChecked();
        if (noPush != mAlbumEntity.isNoPush()) {
            RequestClient.albumNoPushRequest(mAlbumEntity.getId(), noPush).execute(null, null, new RequestListener<Object>() {

                @Override
                public void onResponse(int statusCode, Object value, Object tag) {
                    if (statusCode == HttpStatus.SC_OK) {
                        mAlbumEntity.setNoPush(noPush);
                    }
                }
            });
        }
    }

    private AlbumEntity copyAlbum() {
        // Writing the album into a parcel and reading it back gives a separate object with the
        // same fields.
        Parcel parcel = Parcel.obtain();
        mAlbumEntity.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise reading would begin at the end of what was written.
        parcel.setDataPosition(0);
        AlbumEntity copy = AlbumEntity.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool once the copy is made.
        parcel.recycle();
        return copy;
    }

    @Override
    public void onTransferOwnerClicked(final MemberEntity member) {
        getMainService().setMemberRole(member, new RequestListener<String>() {

            @Override
            public void onResponse(int statusCode, String value, Object tag) {
                // The role-change result reaches the activity only while this fragment is
                // attached.
                if (isAdded()) {
                    ((AlbumSettingActivity) getActivity()).onRoleChanged(statusCode, value, member.getUserId());
                }
            }
        });
    }
}
