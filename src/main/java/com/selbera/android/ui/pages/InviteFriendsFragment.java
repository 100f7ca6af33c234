/*
 * Shows an album's name and a QR code built from that album, with a save button and a back button.
 * setAlbumEntity must run before the view is built, because onInitView reads the album at once and
 * a save click calls the listener without checking it.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.util.ShareImageCreateUtil;

/**
 * The QR invite (AlbumSettingActivity key 2): the QR code of the album's link, and a button that
 * saves the share picture through the listener.
 */
public class InviteFriendsFragment extends AppBaseFragment implements View.OnClickListener {

    public interface OnQRCodeDownloadListener {
        void onQRCodeDownloadClick();
    }

    /**
     * Side length in pixels passed to ShareImageCreateUtil.createQRCode.
     */
    private static final int QR_SIZE = 480;

    private AlbumEntity mAlbumEntity;
    private OnQRCodeDownloadListener mOnQRCodeDownloadListener;

    public void setAlbumEntity(AlbumEntity albumEntity, OnQRCodeDownloadListener listener) {
        mAlbumEntity = albumEntity;
        mOnQRCodeDownloadListener = listener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_invite_friends;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        ((TextView) rootView.findViewById(R.id.tv_invite_album_name)).setText(mAlbumEntity.getName());
        ((ImageView) rootView.findViewById(R.id.iv_qr_code)).setImageBitmap(ShareImageCreateUtil.createQRCode(mAlbumEntity, QR_SIZE));
        rootView.findViewById(R.id.bt_save_qr).setOnClickListener(this);
        rootView.findViewById(R.id.tv_invite_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the save button and the back text get this listener, so any other id here belongs
        // to the back text.
        if (v.getId() == R.id.bt_save_qr) {
            mOnQRCodeDownloadListener.onQRCodeDownloadClick();
        } else {
            gotoBack();
        }
    }
}
