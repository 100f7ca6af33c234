/*
 * Shows a two-option sheet for an album or a photo. show stores the entity, bitmap and name,
 * inflates the layout each time, and hides the QR option unless the entity is an album and a QR
 * listener was set earlier. setQrClickListener must therefore come before show. A tap closes the
 * sheet, then either calls the QR listener or sends a web page through WXHelper. A successful send
 * is counted through the activity's main service; a failed one shows a toast.
 */
package com.selbera.android.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.FileEntity;
import com.selbera.android.ui.activities.IServiceActivity;
import com.selbera.android.util.outh.WXHelper;

/**
 * Share sheet for an album or a photo: to WeChat (the share is counted on the server) and, for an
 * album, the QR invite through the QR click listener. The activity must be an IServiceActivity.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private View.OnClickListener mQrClickListener;
    private Object mEntity;
    private Bitmap mBitmap;
    private String mUserName;
    private View mVShareToWX;
    private View mVQrCode;

    public ShareDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setQrClickListener(View.OnClickListener listener) {
        mQrClickListener = listener;
    }

    /**
     * @param entity   an AlbumEntity or a FileEntity
     * @param bitmap   the photo shown, or null (an album)
     * @param userName the owner's name, the shared photo's description
     */
    public void show(Object entity, Bitmap bitmap, String title, String userName) {
        mEntity = entity;
        mBitmap = bitmap;
        mUserName = userName;
        setContentView(R.layout.share_dialog_detail);
        ((TextView) findViewById(R.id.tv_share_title)).setText(title);
        mVShareToWX = findViewById(R.id.tv_share_wx);
        mVQrCode = findViewById(R.id.tv_share_qr);
        mVShareToWX.setOnClickListener(this);
        mVQrCode.setOnClickListener(this);
        // Because of this rule, the QR view can only be tapped when mQrClickListener is non-null,
        // which onClick relies on.
        mVQrCode.setVisibility(entity instanceof AlbumEntity && mQrClickListener != null ? View.VISIBLE : View.GONE);
        show();
    }

    @Override
    public void onClick(View v) {
        // The sheet closes before either action runs.
        dismiss();
        if (v == mVQrCode) {
            mQrClickListener.onClick(v);
        } else {
            shareToWX();
        }
    }

    private void shareToWX() {
        boolean sent;
        if (mEntity instanceof AlbumEntity) {
            AlbumEntity album = (AlbumEntity) mEntity;
            // An album is shared by its link with its name in the title, and the count goes to the
            // album endpoint.
            sent = new WXHelper().sendWebPage(Consts.URL_ENTITY_VIEWER + album.getLink(), mBitmap,
                    mActivity.getString(R.string.invite_album_to_weixin_title, album.getName()),
                    mActivity.getString(R.string.invite_album_to_weixin_summary), false, album.getId(), "album");
            if (sent) {
                ((IServiceActivity) mActivity).getMainService().addAlbumShareCount(album.getId(), "wechat");
            }
        } else {
            // Any entity that is not an AlbumEntity is cast here, so show must only get an
            // AlbumEntity or a FileEntity.
            FileEntity file = (FileEntity) mEntity;
            sent = new WXHelper().sendWebPage(Consts.URL_ENTITY_VIEWER + file.getId(), mBitmap,
                    mActivity.getString(R.string.share_detail), mUserName, false, file.getId(), "file");
            if (sent) {
                ((IServiceActivity) mActivity).getMainService().addFileShareCount(file.getId(), "wechat");
            }
        }
        // A false result from either branch leads to the same toast.
        if (!sent) {
            CToast.showToast(R.string.not_install_wx);
        }
    }
}
