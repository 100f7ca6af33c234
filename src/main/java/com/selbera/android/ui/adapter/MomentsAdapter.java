/*
 * Grid adapter for albums that overlays each cover with avatars of the album's members who appear
 * in the user's contact list. GridHolder.update sets the item margins, the text and the cover,
 * then refills the avatar group. An album with at most one member shows only the owner tag, which
 * is looked up in the member table, then the user table, then by batch request. Larger albums take
 * members from the album's cached list, the member table, or a network request once the list is
 * over three days old. Database work is posted to the database handler thread, and view changes
 * return to the main looper. mAlbumEntity holds the album currently bound, and several async
 * results are checked against it before drawing. release frees the three database helpers.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.AlbumMembers;
import com.selbera.android.data.Contact;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.UserInfo;
import com.selbera.android.helper.AlbumCoverHelper;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.helper.db.MemberDBHelper;
import com.selbera.android.helper.db.UserDBHelper;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.ui.activities.IServiceActivity;
import com.selbera.android.ui.view.AvatarTagGroup;
import com.selbera.android.ui.view.RoundImageView;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.TextUtils;
import com.selbera.android.util.Utils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchRequestListener;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MomentsAdapter extends AlbumAdapter {


    protected AlbumDBHelper mAlbumDBHelper = AlbumDBHelper.newInstance();
    private MemberDBHelper mMemberDBHelper = MemberDBHelper.newInstance();
    private UserDBHelper mUserDBHelper = UserDBHelper.getInstance();
    private List<Contact> mContactList;
    private int maxAvatarNum;

    public MomentsAdapter(Context context) {
        super(context);
    }

    /**
     * Each helper is released only if it was created.
     */
    public void release() {
        if (mAlbumDBHelper != null) {
            mAlbumDBHelper.release();
        }

        if (mMemberDBHelper != null) {
            mMemberDBHelper.release();
        }

        if (mUserDBHelper != null) {
            mUserDBHelper.release();
        }

    }

    /**
     * Members are matched against this list in showNewMembersInternal, so it should be set before
     * rows bind.
     */
    public void setContactList(List<Contact> matchList) {
        mContactList = matchList;
    }

    /**
     * Caps the avatars drawn and sets the page size of member requests. Any value up to 4 leaves
     * avatars uncapped and requests 30 members.
     */
    public void setMaxAvatarNum(int max) {
        maxAvatarNum = max;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and reused after that.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = inflater.inflate(R.layout.adapter_album_grid_avatars_item, parent, false);
        return new GridHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((GridHolder) holder).update(getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return ListUtils.size(dataList);
    }

    /**
     * Sizes a grid cell: width matches the image width and height wraps. Even positions get the
     * full left margin and odd ones half. For example, with a margin of 16px, position 0 gets 16
     * and position 1 gets 8. The bottom margin is always the full margin. In this file it is only
     * called with isAlsoMarginRight false, so the right margin is left unchanged.
     */
    private void adjustItemSize(View view, int position, boolean isAlsoMarginRight) {
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.home_album_margin);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.width = imageSize.getWidth();
        mlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mlp.leftMargin = position % 2 == 0 ? margin : margin / 2;
        if (isAlsoMarginRight) {
            mlp.rightMargin = margin / 2;
        }

        mlp.bottomMargin = margin;

        view.setLayoutParams(mlp);
    }


    /**
     * Also serves as the listener for album-member requests and owner user lookups, so each
     * callback is matched to the album it was made for.
     */
    class GridHolder extends RecyclerView.ViewHolder implements RequestListener<AlbumMembers>,
            BatchRequestListener<UserInfo> {
        @InjectView(R.id.rl_album_bg)
        View rlSubParent;
        @InjectView(R.id.rl_members)
        AvatarTagGroup vGroupMembers;
        @InjectView(R.id.iv_album_item)
        RoundImageView ivCover;
        @InjectView(R.id.tv_album_item_name)
        TextViewParserEmoji tvName;
        @InjectView(R.id.tv_photo_num)
        TextView tvSize;
        @InjectView(R.id.tv_member_num)
        TextView tvMemberSize;

        private static final int WHAT_SHOW_MEMBERS = 1;
        private AlbumEntity mAlbumEntity;
        private List<MemberEntity> matchMembers;
        /**
         * Bound to the main looper so member avatars can be drawn after the member list is loaded
         * on the database thread.
         */
        private Handler mMainHandler = new Handler(BaseInfoManager.getInstance().getMainHandler().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_SHOW_MEMBERS) {
                    showNewMembersInternal();
                } else if (msg.what == WHAT_SHOW_OWNER) {
                }
            }
        };
        private AlbumCoverHelper<AlbumEntity> mAlbumCoverHelper;
        private static final int WHAT_SHOW_OWNER = 2;

        GridHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            // Views must already be injected, because ivCover is passed to the cover helper.
            mAlbumCoverHelper = new AlbumCoverHelper<AlbumEntity>(dataList, ivCover, defCover, imageSize, options, true, mAlbumDBHelper, null);

            // The same params object goes on both the cover and the avatar group, so the avatars
            // cover the same image-size box as the picture.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
            ivCover.setLayoutParams(rlp);
            vGroupMembers.setLayoutParams(rlp);
        }

        public void update(AlbumEntity album, int position) {
            // Stored first, because the async lookups below read and compare against it.
            mAlbumEntity = album;
            adjustItemSize(rlSubParent, position, false);
            updateAlbumInfo(album);
            mAlbumCoverHelper.showAlbumCover(album);
        }


        public void updateAlbumInfo(AlbumEntity album) {

            tvName.setEmojiText(album.getName());
            TextUtils.adjustSizeText(tvSize, album.getSize());
            TextUtils.adjustSizeText(tvMemberSize, album.getMembers());
            // The group is hidden and emptied so a recycled cell drops the previous album's
            // avatars. Tags found later by async lookups are added after it is shown again.
            vGroupMembers.setVisibility(View.INVISIBLE);
            vGroupMembers.removeAllViews();

            // Zero or one member means only the owner is shown.
            if (album.getMembers() <= 1) {
                showOwnerTag();

            } else {
                showNewMembers();
            }

            vGroupMembers.setVisibility(View.VISIBLE);
        }

        private void showOwnerTag() {
            // Runs on the database thread and reads mAlbumEntity when it executes, which may be a
            // newer album if the cell was rebound. The two-argument showOwnerTag rechecks the uid
            // against the current owner.
            ThreadPoolManager.getDatabaseHandler().post(new Runnable() {
                @Override
                public void run() {

                    MemberEntity member = mMemberDBHelper.queryById(mAlbumEntity.getOwner());
                    if (null == member) {
                        UserInfo user = mUserDBHelper.queryById(mAlbumEntity.getOwner());
                        // A user row counts only if its id is exactly the owner id.
                        if (user != null && mAlbumEntity.getOwner().equals(user.getId())) {
                            showOwnerTag(user.getName(), user.getId());
                        } else {
                            // The owner id is both the key requested and the tag. Only the
                            // single-result callback draws anything.
                            BatchRequestManager.getContactUserBatchRequest().requestData(mAlbumEntity.getOwner(), new BatchRequestListener<ContactUserInfo>() {
                                @Override
                                public void onBatchDataArrived(Map<String, ContactUserInfo> dataMap, Object tag) {

                                }

                                @Override
                                public void onSingleDataArrived(ContactUserInfo data, Object tag) {
                                    if (data != null) {
                                        showOwnerTag(data.getName(), data.getId());
                                    }
                                }
                            }, mAlbumEntity.getOwner());
                        }
                    } else {
                        showOwnerTag(member.getName(), member.getUserId());
                    }
                }
            });

        }

        /**
         * Drops the result unless uid is non-empty and equals the current album's owner, which
         * filters out answers for a previous binding. The view change is posted to the main
         * handler because callers run on background threads.
         */
        private void showOwnerTag(final String name, final String uid) {
            if (!Utils.isEmpty(uid) && uid.equals(mAlbumEntity.getOwner())) {
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        vGroupMembers.setOwnerTag(mAlbumEntity.getOwner(), "" + name);
                    }
                });

            }
        }

        /**
         * Sources are tried in order. A non-empty cached list is drawn at once, and a member list
         * older than 3 days (3*24*60*60*1000 = 259,200,000 ms, which fits in an int) is
         * re-requested. The member table is read only when neither applied. For example, a cached
         * list updated four days ago is drawn and also refreshed, with no database read.
         */
        public void showNewMembers() {
            boolean isShowByDB = true;

            if (!ListUtils.isEmpty(mAlbumEntity.getMemberList())) {
                showNewMembersInternal();
                isShowByDB = false;
            }

            if ((System.currentTimeMillis() - mAlbumEntity.getUpdateMembersTime()) > 3 * 24 * 60 * 60 * 1000) {
                requestAlbumMembers(mAlbumEntity);
                isShowByDB = false;
            }

            if (isShowByDB) {
                final AlbumEntity albumEntity = mAlbumEntity;
                ThreadPoolManager.getDatabaseHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        List<MemberEntity> memberList = mMemberDBHelper.listByAlbumId(albumEntity.getId());
                        albumEntity.setMemberList(memberList, true);
                        // An empty table falls back to the network, sent from the database thread.
                        if (ListUtils.isEmpty(memberList)) {
                            requestAlbumMembers(albumEntity);

                        } else if (albumEntity == mAlbumEntity) {
                            mMainHandler.sendEmptyMessage(WHAT_SHOW_MEMBERS);
                        }
                    }
                });
            }
        }

        /**
         * Changes views, so it must run on the main thread, as the handler and update do. It
         * returns early when the album has no members or there are no contacts.
         */
        private void showNewMembersInternal() {
            List<MemberEntity> list = mAlbumEntity.getMemberList();
            if (Utils.isEmpty(list) || Utils.isEmpty(mContactList)) {
                return;
            }

            // Reused across bindings and cleared, so matches from a previous album never carry
            // over.
            if (null == matchMembers) {
                matchMembers = new ArrayList<>();
            } else {
                matchMembers.clear();
            }


            for (MemberEntity m : list) {
                for (Contact contact : mContactList) {
                    // A member is kept only if it is a registered contact and not the owner. A
                    // member matching several contacts is added once.
                    if (!Utils.isEmpty(m.getUserId()) && m.getUserId().equals(contact.getReg_user_id()) && !m.getUserId().equals(mAlbumEntity.getOwner())) {
                        matchMembers.add(m);
                        break;
                    }
                }
            }


            if (!Utils.isEmpty(matchMembers)) {
                vGroupMembers.setOwnerTag(mAlbumEntity.getOwner()); // 显示owner头像
                // With maxAvatarNum above 4 and more matches than maxAvatarNum-2, it draws
                // maxAvatarNum-3 members plus a final update tag. For example, maxAvatarNum 6 with
                // 5 matches draws 3 members and the last tag at 4. With 4 matches, all are drawn.
                if (maxAvatarNum > 4) {
                    if (matchMembers.size() > (maxAvatarNum - 2)) {
                        vGroupMembers.setTags(matchMembers.subList(0, maxAvatarNum - 3));
                        vGroupMembers.setLastTag(maxAvatarNum - 2, R.drawable.image_update);
                    } else {
                        vGroupMembers.setTags(matchMembers);
                    }
                } else {
                    vGroupMembers.setTags(matchMembers);
                }
            } else {
                // If no member is a contact, the owner tag is shown instead.
                showOwnerTag();
            }
        }

        /**
         * Fetches from offset 0, with the album id as the tag. mContext must be an
         * IServiceActivity, or the cast fails.
         */
        private void requestAlbumMembers(AlbumEntity albumEntity) {
            int limit = maxAvatarNum < 5 ? 30 : maxAvatarNum;
            ((IServiceActivity) mContext).getMainService().requestAlbumMembers(albumEntity, 0, limit, this, albumEntity.getId());
        }


        /**
         * Redraws only for HTTP 200 and when the tag is still the bound album's id. The drawing
         * reads mAlbumEntity's member list, and value is not used here.
         */
        @Override
        public void onResponse(int statusCode, AlbumMembers value, Object tag) {
            if (statusCode == HttpStatus.SC_OK && mAlbumEntity.getId().equals(tag)) {
                showNewMembersInternal();
            }
        }

        @Override
        public void onBatchDataArrived(Map<String, UserInfo> dataMap, Object tag) {
        }

        /**
         * Draws the owner tag only when the tag matches the bound album and data is present. The
         * two-argument showOwnerTag also checks the owner id.
         */
        @Override
        public void onSingleDataArrived(UserInfo data, Object tag) {
            if (mAlbumEntity.getId().equals(tag) && data != null) {
                showOwnerTag(data.getName(), data.getId());
            }
        }
    }
}
