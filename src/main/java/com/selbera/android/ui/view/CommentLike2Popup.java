package com.selbera.android.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.MainService;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.FileComments;
import com.google.gson.annotations.SerializedName;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.LikeEntity;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.UserManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ViewUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo's likers and comments at the bottom of the viewer: like or unlike (not when the album
 * has likes off, for members), post a comment (not when the album has comments off), delete one of
 * mine with a long press. Changes and closing are reported to the listener.
 */
public class CommentLike2Popup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener,
        AdapterView.OnItemLongClickListener {

    public interface OnCommentLikeListener {
        void onCommentLikePopUpDissmiss();

        void onLikeChnaged(String fileId, boolean hasLiked);

        void onCommentsChanged();
    }

    private static final int MAX_ITEMS = 100;

    private static class Likers {
        @SerializedName("likes")
        List<LikeEntity> likes;
    }

    private Activity mActivity;
    private MainService mMainService;
    private FileEntity mFileEntity;
    private AlbumEntity mAlbumEntity;
    private boolean mHasJoined;
    private boolean mHasLiked;
    private OnCommentLikeListener mCommentLikeListener;
    private ArrayAdapter<String> mAdapter;
    private List<CommentEntity> mComments = new ArrayList<CommentEntity>();
    private EditText mEtComment;
    private View mVSend;
    private TextView mTvLike;
    private TextView mTvLikers;

    public CommentLike2Popup(Activity activity, MainService mainService) {
        super(activity);
        mActivity = activity;
        mMainService = mainService;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        setFocusable(true);
        setOutsideTouchable(true);
        setOnDismissListener(this);
    }

    public void setInitialData(FileEntity fileEntity, AlbumEntity albumEntity, boolean hasJoined, boolean hasLiked) {
        mFileEntity = fileEntity;
        mAlbumEntity = albumEntity;
        mHasJoined = hasJoined;
        mHasLiked = hasLiked;
    }

    public void setmCommentLikeListener(OnCommentLikeListener listener) {
        mCommentLikeListener = listener;
    }

    public void initPopupWindow() {
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_comment_like, null);
        mAdapter = new ArrayAdapter<String>(mActivity, R.layout.popup_comment_item);
        mComments.clear();
        ListView lvComments = (ListView) contentView.findViewById(R.id.lv_popup_comments);
        lvComments.setAdapter(mAdapter);
        lvComments.setOnItemLongClickListener(this);
        mTvLike = (TextView) contentView.findViewById(R.id.tv_popup_like);
        mTvLikers = (TextView) contentView.findViewById(R.id.tv_popup_likers);
        mEtComment = (EditText) contentView.findViewById(R.id.et_popup_comment);
        mVSend = contentView.findViewById(R.id.bt_popup_send);
        mVSend.setOnClickListener(this);
        mTvLike.setOnClickListener(this);
        // the same rule as the viewer's like button; the server refuses comments to everyone
        mTvLike.setEnabled(!mAlbumEntity.getLikeOff() || mAlbumEntity.isMyAlbum());
        boolean canComment = !mAlbumEntity.getCommentOff();
        mEtComment.setVisibility(canComment ? View.VISIBLE : View.GONE);
        mVSend.setVisibility(canComment ? View.VISIBLE : View.GONE);
        setContentView(contentView);
        showLike();
        loadComments();
        loadLikes();
    }

    private void showLike() {
        mTvLike.setText(String.valueOf(mFileEntity.getLikes()));
        ViewUtils.setPaddingDrawable(mTvLike, mHasLiked ? R.drawable.like_click : R.drawable.like_icon_new, Gravity.LEFT);
    }

    private void loadComments() {
        mMainService.loadFileComments(mFileEntity.getId(), 0, MAX_ITEMS, false, new RequestListener<FileComments>() {

            @Override
            public void onResponse(int statusCode, FileComments value, Object tag) {
                // an answer for an earlier photo is dropped
                if (statusCode == HttpStatus.SC_OK && value != null && mFileEntity.getId().equals(tag)) {
                    mAdapter.clear();
                    mComments.clear();
                    if (value.getcomments() != null) {
                        for (CommentEntity comment : value.getcomments()) {
                            mComments.add(comment);
                            mAdapter.add(comment.getName() + ": " + comment.getMsg());
                        }
                    }
                }
            }
        }, mFileEntity.getId());
    }

    private void loadLikes() {
        RequestClient.getFileLikes(mFileEntity.getId(), 0, MAX_ITEMS).execute(Likers.class, mFileEntity.getId(),
                new RequestListener<Likers>() {

                    @Override
                    public void onResponse(int statusCode, Likers value, Object tag) {
                        if (statusCode == HttpStatus.SC_OK && value != null && mFileEntity.getId().equals(tag)) {
                            List<String> names = new ArrayList<String>();
                            if (value.likes != null) {
                                for (LikeEntity like : value.likes) {
                                    names.add(like.getName());
                                }
                            }
                            mTvLikers.setText(TextUtils.join(", ", names));
                        }
                    }
                });
    }

    /**
     * Takes the file's counts from the server after a comment came or went.
     */
    private void onCommentsChanged() {
        loadComments();
        mMainService.requestFileInfo(mFileEntity.getId(), null, new RequestListener<FileEntity>() {

            @Override
            public void onResponse(int statusCode, FileEntity value, Object tag) {
                if (statusCode == HttpStatus.SC_OK && value != null && value.equals(mFileEntity)) {
                    mFileEntity.cloneChangedProperties(value);
                    if (mCommentLikeListener != null) {
                        mCommentLikeListener.onCommentsChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mTvLike) {
            onLikeClick();
            return;
        }
        String msg = mEtComment.getText().toString().trim();
        if (msg.length() == 0) {
            CToast.showToast(R.string.comment_empty_viewer);
            return;
        }
        mMainService.postFileComment(mFileEntity.getId(), null, msg, mFileEntity.getId(), new RequestListener<CommentEntity>() {

            @Override
            public void onResponse(int statusCode, CommentEntity value, Object tag) {
                if (statusCode == HttpStatus.SC_OK) {
                    mEtComment.setText("");
                    onCommentsChanged();
                }
            }
        });
    }

    private void onLikeClick() {
        final boolean nowLiked = !mHasLiked;
        final FileEntity file = mFileEntity;
        mMainService.likeOrDislikeFile(file.getId(), nowLiked, mHasJoined, null, new RequestListener<LikeEntity>() {

            @Override
            public void onResponse(int statusCode, LikeEntity value, Object tag) {
                if (statusCode == HttpStatus.SC_OK && file == mFileEntity) {
                    mHasLiked = nowLiked;
                    file.setLikes(Math.max(0, file.getLikes() + (nowLiked ? 1 : -1)));
                    showLike();
                    loadLikes();
                    if (mCommentLikeListener != null) {
                        mCommentLikeListener.onLikeChnaged(file.getId(), nowLiked);
                    }
                }
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final CommentEntity comment = mComments.get(position);
        if (!TextUtils.equals(comment.getUserId(), UserManager.getInstance().getUserId())) {
            return false;
        }
        new AlertDialog.Builder(mActivity).setTitle(R.string.confirm_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMainService.deleteComment(comment, null, new RequestListener<Object>() {

                            @Override
                            public void onResponse(int statusCode, Object value, Object tag) {
                                if (statusCode == HttpStatus.SC_OK) {
                                    onCommentsChanged();
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, null).show();
        return true;
    }

    @Override
    public void onDismiss() {
        if (mCommentLikeListener != null) {
            mCommentLikeListener.onCommentLikePopUpDissmiss();
        }
    }
}
