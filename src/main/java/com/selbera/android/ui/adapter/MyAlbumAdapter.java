/*
 * Shows one user's albums as the content items of a header adapter, one cell per album. The page
 * sets the list, the cover, the image size and per-album member lists, and each bind fills a
 * recycled AlbumHolder from those fields. Clicks and long presses go to the item listener with the
 * adapter position. The exception is a cover tap on an album with at most one member, which goes
 * to the invite listener. Every holder's cover helper shares one database helper, which release
 * lets go.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.helper.AlbumCoverHelper;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.listener.AlbumInviteClickListener;
import com.selbera.android.uil.UILUtils;
import com.selbera.android.ui.view.AvatarTagGroup;
import com.selbera.android.ui.view.RoundImageView;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One user's albums as grid cells: cover, owner and member avatars, name and photo count. Item
 * click positions count the header items.
 */
public class MyAlbumAdapter extends RecyclerViewHeaderAdapter<MyAlbumAdapter.AlbumHolder> {

    /**
     * Member avatars shown on a cover besides the owner's.
     */
    private static final int MAX_MEMBER_AVATARS = 3;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private Context mContext;
    /**
     * Starts empty, so the count is 0 before setData runs. setData may also set it to null, which
     * getContentItemCount treats as empty.
     */
    private List<AlbumEntity> mAlbumList = new ArrayList<>();
    /**
     * Member lists keyed by album id. An album with no entry shows only its owner's avatar.
     */
    private Map<String, List<MemberEntity>> mMemberMap = new HashMap<>();
    private Bitmap mCover;
    private ImageSize mImageSize;
    private DisplayImageOptions mOptions;
    private AlbumDBHelper mAlbumDBHelper = AlbumDBHelper.newInstance();
    private AlbumInviteClickListener mInviteClickListener;
    private OnItemClickLitener mOnItemClickLitener;

    public MyAlbumAdapter(Context context) {
        mContext = context;
        mOptions = UILUtils.getDiaplayOption().build();
    }

    public void setCover(Bitmap cover) {
        mCover = cover;
    }

    public void setImageSize(ImageSize imageSize) {
        mImageSize = imageSize;
    }

    public void setData(List<AlbumEntity> albumList) {
        mAlbumList = albumList;
    }

    public void setMemberList(String albumId, List<MemberEntity> memberList) {
        // Replaces any earlier list for that album. Nothing is notified here, so the change shows
        // on the album's next bind.
        mMemberMap.put(albumId, memberList);
    }

    public void setOnInviteClickListener(AlbumInviteClickListener listener) {
        mInviteClickListener = listener;
    }

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        mOnItemClickLitener = listener;
    }

    /**
     * Releases the database helper that was handed to every holder's cover helper.
     */
    public void release() {
        mAlbumDBHelper.release();
    }

    @Override
    protected int getContentItemCount() {
        return mAlbumList == null ? 0 : mAlbumList.size();
    }

    @Override
    protected AlbumHolder onCreateContentViewHolder(ViewGroup parent, int contentViewType) {
        return new AlbumHolder(LayoutInflater.from(mContext).inflate(R.layout.item_album_me, parent, false));
    }

    @Override
    protected void onBindContentViewHolder(AlbumHolder holder, int contentPosition) {
        // contentPosition already has the headers taken off, so it indexes the album list
        // directly.
        holder.update(mAlbumList.get(contentPosition));
    }

    class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        RoundImageView ivCover;
        AvatarTagGroup vMembers;
        TextViewParserEmoji tvName;
        TextView tvSize;
        AlbumEntity mAlbum;
        AlbumCoverHelper<AlbumEntity> mCoverHelper;

        AlbumHolder(View itemView) {
            super(itemView);
            ivCover = (RoundImageView) itemView.findViewById(R.id.iv_album_item);
            vMembers = (AvatarTagGroup) itemView.findViewById(R.id.rl_members);
            tvName = (TextViewParserEmoji) itemView.findViewById(R.id.tv_album_item_name);
            tvSize = (TextView) itemView.findViewById(R.id.tv_photo_num);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The cover gets its own click listener so that onClick can tell a cover tap from a
            // tap elsewhere in the cell.
            ivCover.setOnClickListener(this);
        }

        void update(AlbumEntity album) {
            mAlbum = album;
            // Without a size, the cover keeps the layout's own width and height.
            if (mImageSize != null) {
                ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
                lp.width = mImageSize.getWidth();
                lp.height = mImageSize.getHeight();
                ivCover.setLayoutParams(lp);
            }
            // Built on the holder's first bind from the list, cover, size and options as they are
            // at that moment. Later binds reuse it and only pass the new album.
            if (mCoverHelper == null) {
                mCoverHelper = new AlbumCoverHelper<AlbumEntity>(mAlbumList, ivCover, mCover,
                        mImageSize, mOptions, true, mAlbumDBHelper, null);
            }
            mCoverHelper.showAlbumCover(album);
            tvName.setEmojiText(album.getName());
            TextUtils.adjustSizeText(tvSize, album.getSize(), mContext.getString(R.string.photo));

            // The holder is recycled, so the previous album's avatars are cleared before this
            // album's owner and members are added.
            vMembers.removeAllViews();
            vMembers.setOwnerTag(album.getOwner());
            List<MemberEntity> members = mMemberMap.get(album.getId());
            if (members != null) {
                List<MemberEntity> others = new ArrayList<>();
                for (MemberEntity member : members) {
                    // Keeps, in list order, at most three members who are not the owner. For
                    // example, members [owner, a, b, c, d] give [a, b, c].
                    if (others.size() < MAX_MEMBER_AVATARS && !member.getUserId().equals(album.getOwner())) {
                        others.add(member);
                    }
                }
                vMembers.setTags(others);
            }
        }

        @Override
        public void onClick(View v) {
            // The cover of an album nobody has joined yet invites; otherwise it opens the album
            // like the rest of the cell.
            if (v == ivCover && mAlbum.getMembers() <= 1) {
                if (mInviteClickListener != null) {
                    mInviteClickListener.onImageViewClicked(mAlbum, ivCover);
                }
            } else if (mOnItemClickLitener != null) {
                mOnItemClickLitener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemClickLitener != null) {
                mOnItemClickLitener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
