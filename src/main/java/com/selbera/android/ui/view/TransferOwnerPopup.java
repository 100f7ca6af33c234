/*
 * Shows the album's members as a list of names in a popup. setData requests up to 100 members and
 * tags the request with the album id. onResponse keeps a reply only if that tag is still the
 * current album, takes the owner from the member roles and rebuilds the rows. updateOwner moves
 * the owner mark without reloading. Tapping a row that is not the owner closes the popup and
 * passes that member to the listener.
 */
package com.selbera.android.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumMembers;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.http.RequestClient;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the album's members at the bottom of the screen; picking one who is not the owner hands
 * them to the listener as the new owner.
 */
public class TransferOwnerPopup implements AdapterView.OnItemClickListener,
        RequestListener<AlbumMembers> {

    public interface OnTransfrerOwnerClicked {
        void onTransferOwnerClicked(MemberEntity member);
    }

    private Activity mActivity;
    private PopupWindow mPopupWindow;
    /**
     * Row n of the adapter is built from member n here, and onItemClick maps positions back
     * through this list.
     */
    private List<MemberEntity> mMembers = new ArrayList<MemberEntity>();
    private ArrayAdapter<String> mAdapter;
    private String mAlbumId;
    private String mOwnerUid;
    private OnTransfrerOwnerClicked mListener;

    public TransferOwnerPopup(Activity activity) {
        mActivity = activity;
        mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(activity);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // Focusable, so the popup takes touches. With a background and outside-touchable set, a
        // tap outside it closes it.
        mPopupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        mPopupWindow.setOutsideTouchable(true);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mPopupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void setData(String albumId) {
        mAlbumId = albumId;
        // The album id serves as the request tag. If setData is called again before the reply
        // arrives, the earlier album's reply is dropped in onResponse.
        RequestClient.listAlbumMembers(albumId, 0, 100, Consts.Order.ASC).execute(AlbumMembers.class, albumId, this);
    }

    public void setTransfrerOwnerClickedListener(OnTransfrerOwnerClicked listener) {
        mListener = listener;
    }

    public void updateOwner(String ownerUid) {
        mOwnerUid = ownerUid;
        updateList();
    }

    @Override
    public void onResponse(int statusCode, AlbumMembers value, Object tag) {
        // Failed or stale replies leave the current list as it is.
        if (statusCode == HttpStatus.SC_OK && value != null && tag.equals(mAlbumId)) {
            mMembers.clear();
            mMembers.addAll(value.getMembers());
            // If several members have the owner role, the last one wins. If none has it, mOwnerUid
            // keeps its earlier value.
            for (MemberEntity member : mMembers) {
                if ("owner".equals(member.getRole())) {
                    mOwnerUid = member.getUserId();
                }
            }
            updateList();
        }
    }

    private void updateList() {
        mAdapter.clear();
        for (MemberEntity member : mMembers) {
            // While mOwnerUid is null, equals is false for every member, so no row is marked as
            // owner.
            boolean isOwner = member.getUserId().equals(mOwnerUid);
            mAdapter.add(isOwner ? mActivity.getString(R.string.owner_x_settings, member.getName()) : member.getName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MemberEntity member = mMembers.get(position);
        // A tap on the owner's row does nothing, and the popup stays open.
        if (!member.getUserId().equals(mOwnerUid)) {
            mPopupWindow.dismiss();
            if (mListener != null) {
                mListener.onTransferOwnerClicked(member);
            }
        }
    }
}
