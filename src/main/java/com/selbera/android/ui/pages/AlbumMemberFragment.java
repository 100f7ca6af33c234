/*
 * Shows an album's members in a paged list, with rows fetched 100 at a time in ascending order
 * through RequestClient.listAlbumMembers. A response for offset zero replaces the adapter's list,
 * and a later page is appended through the load-more adapter, which calls onLoadNextPage when it
 * needs more rows. A long press offers delete options only on the user's own album, and a tap
 * passes the member's user id to an avatar listener supplied from outside. The fragment listens to
 * TransitionManager from onCreate until onDestroy, drops a member's row locally on a delete
 * message, and reloads from offset zero on a role change. mAdapter is created in onInitView, so
 * loads must begin only after it, through onRefresh or onLoadData.
 */
package com.selbera.android.ui.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.AlbumMembers;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.http.RequestClient;
import com.selbera.android.listener.OnAvatarClickListener;
import com.selbera.android.listener.OptionListener;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.ui.view.OptionDialog;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.AlbumUtils;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.helper.IRequestFragment;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

public class AlbumMemberFragment extends AlbumDetailBaseFragment implements RequestListener<AlbumMembers>, LoadMoreAdatper.ILoadMoreProvider, AdapterView.OnItemLongClickListener, TransitionManager.TransitionListener, AdapterView.OnItemClickListener, IRequestFragment {

    private static final String TAG = "AlbumMemberFragment";

    private LoadMoreAdatper mAdapter;

    /**
     * String resource ids used both as the dialog's option labels and as the ids matched in
     * OnOptionClick. The list is built on the first long press and reused after that.
     */
    private List<Integer> mOptionDatas;

    /**
     * May stay null, and onItemClick then ignores taps.
     */
    private OnAvatarClickListener mOnAvatarClickListener;

    public AlbumMemberFragment() {
    }

    @Override
    protected ListView getListView() {
        return (ListView) getRootView().findViewById(R.id.lv_timeline);
    }

    /**
     * The album and the joined flag travel as fragment arguments built by the base class's
     * createArgument, so they are restored with the fragment.
     */
    public static AlbumMemberFragment newInstance(AlbumEntity albumEntity, boolean hasJoined) {
        AlbumMemberFragment fragment = new AlbumMemberFragment();
        fragment.setArguments(createArgument(albumEntity, hasJoined));
        return fragment;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        mOnAvatarClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only these two message types reach onMessageArrived. The registration is undone in
        // onDestroy.
        TransitionManager.getInstance().addTransitionListener(this, TransitionManager.TYPE_ALBUM_MEMBER_DELETE,
                TransitionManager.TYPE_ALBUM_MEMBER_ROLE);
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        initData();
    }

    @Override
    public void onRefresh() {
        loadMembers(0);
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.album_memeber_layout;
    }

    @Override
    protected boolean isShowBottomBar() {
        return false;
    }

    private void initData() {
        // Passing this as the load-more provider routes the adapter's requests for more rows to
        // onLoadNextPage.
        mAdapter = new MemberAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    private void loadMembers(int offset) {
        loadMembers(offset, mAlbumEntity.getId());
    }

    private void loadMembers(int offset, String albumId) {
        // Matches the page size of 100 given to MemberAdapter, so the adapter's offsets line up
        // with the requested pages.
        int size = 100;
        Consts.Order order = Consts.Order.ASC;
        IRequest request = RequestClient.listAlbumMembers(albumId, offset, size, order);
        // the tag tells onResponse whether this is a next-page load
        request.execute(AlbumMembers.class, offset > 0, this);
    }

    @Override
    public void onResponse(int statusCode, AlbumMembers value, Object tag) {
        // The tag is the Boolean passed to execute in loadMembers: true for an offset above zero.
        boolean loadMore = (Boolean) tag;
        boolean success = HttpStatus.SC_OK == statusCode;
        // On any status other than 200 the list stays null and is handed to the adapter as null.
        List<MemberEntity> list = null;
        if (success) {
            list = value.getMembers();
        }
        // The executor learns the outcome before the adapter is updated.
        getRequestExecutor().onDataArrived(success);
        // A next page is appended, while an offset-zero response replaces the whole list, which is
        // how refreshes and role-change reloads drop stale rows.
        if (loadMore) {
            mAdapter.onPageDataArrived(success, list);
        } else {
            mAdapter.setDataList(list);
        }
    }

    @Override
    public void onLoadNextPage(int offset, int size, LoadMoreAdatper loadMoreAdatper) {
        loadMembers(offset);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false on an album the user does not own leaves the long press unhandled.
        if (!mAlbumEntity.isMyAlbum()) {
            return false;
        }

        // The null check skips positions for which the adapter returns no member.
        final MemberEntity member = (MemberEntity) mAdapter.getItem(position);
        if (null != member) {

            if (null == mOptionDatas) {
                initOptionData();
            }

            OptionDialog optionsDialog = new OptionDialog(getActivity());
            optionsDialog.setOptionListener(new OptionListener() {
                @Override
                public void OnOptionClick(int position, int id, Object data) {
                    // The id is the string resource id of the chosen option. The boolean argument
                    // is true only for the delete-and-block choice.
                    if (id == R.string.delete_member) {
                        AlbumUtils.showDeleteMemberDialog(getActivity(), false, member, null, null);
                    } else if (id == R.string.delete_member_and_block) {
                        AlbumUtils.showDeleteMemberDialog(getActivity(), true, member, null, null);
                    }
                }
            });
            optionsDialog.setData(mOptionDatas);
            optionsDialog.setLastGrey(false);
            optionsDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Removes the first row whose user id matches. Later duplicates stay, and an empty or missing
     * list does nothing.
     */
    private void removeMember(String userId) {
        List<MemberEntity> memberEntities = mAdapter.getDataList();
        if (!ListUtils.isEmpty(memberEntities)) {
            boolean success = false;
            for (MemberEntity memberEntity : memberEntities) {
                // userId must be non-null here, because equals is called on it.
                if (userId.equals(memberEntity.getUserId())) {
                    success = memberEntities.remove(memberEntity);
                    // Leaving the loop right after remove is required: continuing a for-each over
                    // a list changed this way would throw ConcurrentModificationException.
                    break;
                }
            }
            if (success) {
                // The list is redrawn only when a row was actually removed.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initOptionData() {
        mOptionDatas = new ArrayList<Integer>();
        mOptionDatas.add(R.string.delete_member);
        mOptionDatas.add(R.string.delete_member_and_block);
    }

    @Override
    public void onMessageArrived(TransitionMessage transitionMessage) {
        // Messages for other albums are ignored. A removal is applied locally, but a role change
        // causes a reload from offset zero rather than an insert.
        switch (transitionMessage.getMsgType()) {
            case TransitionManager.TYPE_ALBUM_MEMBER_DELETE:
                String albumId = transitionMessage.getString("album_id");
                // The message must carry "album_id", since equals is called on it.
                if (albumId.equals(mAlbumEntity.getId())) {
                    String userId = transitionMessage.getString("user_id");
                    removeMember(userId);
                }
                break;
            case TransitionManager.TYPE_ALBUM_MEMBER_ROLE:
                // The albumId declared in the delete case is still in scope here, because all
                // cases of a switch share one block, so it is only assigned.
                albumId = transitionMessage.getString("album_id");
                if (albumId.equals(mAlbumEntity.getId())) {
                    // The album id from the message is passed, and it equals mAlbumEntity's id at
                    // this point.
                    loadMembers(0, albumId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the singleton would keep sending messages to the destroyed fragment and
        // keep it reachable.
        TransitionManager.getInstance().removeTransitionListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        final MemberEntity member = (MemberEntity) mAdapter.getItem(position);
        // A null item or a missing listener makes the tap do nothing.
        if (null != member && null != mOnAvatarClickListener) {
            mOnAvatarClickListener.onAvatarClick(member.getUserId());
        }

    }

    @Override
    public void onLoadData() {
        // The first load, like a refresh, starts at offset zero and so replaces any rows already
        // shown.
        loadMembers(0);
    }

    private class MemberAdapter extends LoadMoreAdatper {

        public MemberAdapter(Context context, ILoadMoreProvider loadMoreProvider) {
            // A page size of 100, kept equal to the size in loadMembers.
            super(context, loadMoreProvider, 100);
        }

        @Override
        protected View getDataView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row already holds its ViewHolder as a tag, so the child views are looked
            // up only when a row is first inflated.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.layout_album_member_list_item, viewGroup, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            MemberEntity member = (MemberEntity) getItem(position);
            viewHolder.bindData(member);

            return view;
        }
    }

    private class ViewHolder {

        CircleImageView userIcon;
        TextViewParserEmoji tvUserName;
        TextView tvMemberRole;

        public ViewHolder(View view) {
            userIcon = (CircleImageView) view.findViewById(R.id.iv_member_header);
            tvUserName = (TextViewParserEmoji) view.findViewById(R.id.tv_member_name);
            tvMemberRole = (TextView) view.findViewById(R.id.tv_member_role);
        }

        public void bindData(MemberEntity member) {
            tvUserName.setEmojiText(member.getName());

            // Only the role string "owner" shows the label. Every other role hides it, and a null
            // role would throw.
            if (member.getRole().equals("owner")) {
                tvMemberRole.setVisibility(View.VISIBLE);
                tvMemberRole.setText(getString(R.string.album_owner));
            } else {
                tvMemberRole.setVisibility(View.GONE);
            }

            // The avatar is fetched by user id, not by an image URL on the member.
            ImageManager.instance().loadAvater(userIcon, member.getUserId());
        }
    }
}
