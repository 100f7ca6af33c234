/*
 * Hosts one of two album setting screens, invite friends or modify settings, chosen by the int
 * extra under Setting_Key. onCreate only reads the extras; the matching fragment is added in the
 * IServiceActivity callback onServicePrepared, and the delete and leave actions go through
 * getMainService. Its public entry points handle option clicks, the transfer-owner popup,
 * role-change results and QR image saving. Owner changes update mAlbumEntity and mOwner, and
 * onBackPressed hands both back to the caller for the modify screen.
 */
package com.selbera.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;

import com.alibaba.fastjson.JSONObject;
import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.ui.pages.InviteFriendsFragment;
import com.selbera.android.ui.pages.ModifyAlbumSettingsFragment;
import com.selbera.android.ui.view.TransferOwnerPopup;
import com.selbera.android.util.AlbumUtils;
import com.selbera.android.util.ShareImageCreateUtil;
import com.selbera.android.util.UMutils;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.ToastUtils;

import org.apache.http.HttpStatus;

import java.util.Map;

public class AlbumSettingActivity extends AppBaseActivity implements IServiceActivity,InviteFriendsFragment.OnQRCodeDownloadListener{

    /**
     * Values of the Setting_Key extra; any other value, including the default -1, adds no
     * fragment.
     */
    public static final int KEY_INVITE_FRIENDS = 2;
    public static final int KEY_MODIFY_ALBUM_SETTINGS = 1;

    public static final String Setting_Key = "key";

    private AlbumEntity mAlbumEntity;
    private String mAlbumId;
    private int mKeyOfFragment;
    private ModifyAlbumSettingsFragment mAlbumSettingsFragment;
    private InviteFriendsFragment mInviteFragment;

    private TransferOwnerPopup mTransferOwnerPopup;
    /**
     * The owner name and avatar are both required for the QR share image; if either extra is
     * missing, the download click does nothing.
     */
    private String mOwnerName = null;
    private Bitmap mAvatarBmp = null;

    /**
     * Set only by a successful owner lookup after a role change, so the result sent on back is
     * null until then.
     */
    private ContactUserInfo mOwner = null;

    @Override
    protected int getContentResId() {
        return R.id.fragment_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_settings);

        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, which matches neither fragment key.
        mKeyOfFragment = intent.getIntExtra(Setting_Key, -1);
        mAlbumId = intent.getStringExtra("album_id");
        mAlbumEntity = intent.getParcelableExtra("album");
        mOwnerName = intent.getStringExtra("owner");
        mAvatarBmp = intent.getParcelableExtra("AVATAR_BMP");
    }

    /**
     * The id is the string resource of the chosen option's label; ids other than these three are
     * ignored.
     */
    public void OnOptionClick(int id) {
        if (id == R.string.delete_album) {
            deleteAlbum();
        } else if (id == R.string.quit_album) {
            leaveAlbum();
        } else if (id == R.string.report_album) {
            reportAlbum();
        }
    }

    /**
     * The popup is created once and reused. The album id and click listener are set again on each
     * call, so the latest listener replaces earlier ones, and the popup is anchored at the bottom
     * of the album_setting view.
     */
    public void showTransferOwnerPopup(TransferOwnerPopup.OnTransfrerOwnerClicked transfrerOwnerClickedListener) {
        if (mTransferOwnerPopup == null) {
            mTransferOwnerPopup = new TransferOwnerPopup(this);
        }
        mTransferOwnerPopup.setData(mAlbumId);
        mTransferOwnerPopup.setTransfrerOwnerClickedListener(transfrerOwnerClickedListener);
        mTransferOwnerPopup.showAtLocation(findViewById(R.id.album_setting), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onQRCodeDownloadClick() {
        if (mOwnerName != null && mAvatarBmp != null) {
            UMutils.instance().diyEvent(UMutils.ID.EventSaveQrcode);
            ShareImageCreateUtil shareImageCreator = new ShareImageCreateUtil();
            shareImageCreator.setAlbumEntity(mAlbumEntity);
            shareImageCreator.setAvatar(mAvatarBmp);
            shareImageCreator.setCreatorName(mOwnerName);
            shareImageCreator.setContext(this);
            shareImageCreator.createShareImage();
        }
    }

    /**
     * One listener serves both buttons. Only the positive button sends the delete request (true
     * for delete), and the dialog is cancelled in either case. On success a toast shows and the
     * activity finishes; any other status shows a failure toast and stays. The analytics event is
     * logged when the request is sent, not when it succeeds.
     */
    public void deleteAlbum() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_to_delete_album_x, mAlbumEntity.getName()));
        builder.setMessage(R.string.delete_album_prompt);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    getMainService().deleteOrLeaveAlbum(mAlbumEntity, true, null, new RequestListener<String>() {
                        @Override
                        public void onResponse(int statusCode, String value, Object tag) {
                            if(statusCode == HttpStatus.SC_OK){
                                ToastUtils.showToast(R.string.delete_succeeded);
                                finish();
                            }else {
                                ToastUtils.showToast(R.string.delete_failed);
                            }
                        }
                    });
                    UMutils.instance().diyEvent(UMutils.ID.EventRemoveAlbum);
                }
                dialog.cancel();
            }
        };
        builder.setPositiveButton(R.string.confirm, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.show();
    }

    /**
     * Same flow as deleteAlbum with false for leave and no analytics event. A failure shows the
     * delete_failed string.
     */
    public void leaveAlbum() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_to_quit_album_x, mAlbumEntity.getName()));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AlertDialog.BUTTON_POSITIVE == which) {
                    getMainService().deleteOrLeaveAlbum(mAlbumEntity, false, null, new RequestListener<String>() {
                        @Override
                        public void onResponse(int statusCode, String value, Object tag) {
                            if(statusCode == HttpStatus.SC_OK){
                                ToastUtils.showToast(R.string.quit_album_succeeded);
                                finish();
                            }else {
                                ToastUtils.showToast(R.string.delete_failed);
                            }
                        }
                    });
                }

                dialog.cancel();
            }
        };
        builder.setPositiveButton(R.string.confirm, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.show();
    }


    private void reportAlbum() {
        AlbumUtils.postReport("album", mAlbumEntity.getId(), null);
    }

    /**
     * Acts only on status 200. It sets the owner to ownerId at once and saves it on the database
     * handler, then reads the response. The return inside the try leaves the whole method,
     * skipping the owner lookup and the permission reset, when album_id differs or "permissions"
     * is present. Example: {"album_id": <this album>, "user_id": "u9"} sets the owner to u9,
     * updates the popup, then fetches u9's info and resets permissions. A parse failure is
     * swallowed and the code goes on with ownerId.
     */
    public void onRoleChanged(int statusCode, String value, final String ownerId) {
        LogUtils.d("onRoleChanged", "" + statusCode + " :  " + value);
        if (statusCode == HttpStatus.SC_OK) {
            mAlbumEntity.setOwner(ownerId);
            ThreadPoolManager.getDatabaseHandler().post(new Runnable() {
                @Override
                public void run() {
                    AlbumDBHelper albumDBHelper = AlbumDBHelper.newInstance();
                    albumDBHelper.updateOwner(mAlbumId, ownerId);
                    albumDBHelper.release();
                }
            });
            try {
                JSONObject jo = JSONObject.parseObject(value);
                String albumId = jo.getString("album_id");
                // A missing album_id throws here, which the catch swallows, so the code goes on
                // with ownerId as the owner.
                if (!albumId.equals(mAlbumId) || jo.containsKey("permissions")) return;
                String owner = jo.getString("user_id");
                mAlbumEntity.setOwner(owner);
                if (mTransferOwnerPopup != null) {
                    mTransferOwnerPopup.updateOwner(owner);
                }
            } catch (Exception e) {
            }

            // Looks up whichever owner is now set, either the parsed user_id or ownerId, and keeps
            // the result only if it is non-null.
            BatchRequestManager.getContactUserBatchRequest().requestData(mAlbumEntity.getOwner(), new BatchRequestListener<ContactUserInfo>() {
                @Override
                public void onBatchDataArrived(Map<String, ContactUserInfo> dataMap, Object tag) {

                }

                @Override
                public void onSingleDataArrived(ContactUserInfo data, Object tag) {
                    if (data != null) {
                        mOwner = data;
                    }
                }
            }, mAlbumEntity.getOwner());

            // The reset response is only logged; nothing here depends on it.
            IRequest resetMemberPermissionRequest = RequestClient.resetMemberPermission(mAlbumId);
            resetMemberPermissionRequest.execute(String.class, "resetMemberPermission", new RequestListener<String>() {
                @Override
                public void onResponse(int statusCode, String value, Object tag) {
                    LogUtils.d("resetMemberPermission", "" + statusCode + "   " + value + "   " + tag);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Only the modify screen returns a result. It is set before super.onBackPressed so it is
        // in place when the activity finishes.
        if (mKeyOfFragment == KEY_MODIFY_ALBUM_SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("album", mAlbumEntity);
            intent.putExtra("owner", mOwner);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onServicePrepared() {
        switch (mKeyOfFragment) {
            case KEY_INVITE_FRIENDS:
                mInviteFragment = new InviteFriendsFragment();
                mInviteFragment.setAlbumEntity(mAlbumEntity,this);
                getLocalFragmentManager().addFirstFragment(mInviteFragment);
                break;

            case KEY_MODIFY_ALBUM_SETTINGS:
                mAlbumSettingsFragment = new ModifyAlbumSettingsFragment();
                mAlbumSettingsFragment.setAlbum(mAlbumEntity);
                getLocalFragmentManager().addFirstFragment(mAlbumSettingsFragment);
                break;
        }

    }
}
