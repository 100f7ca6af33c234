package com.selbera.android.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selbera.R;
import com.selbera.android.MainService;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.FileComments;
import com.selbera.android.data.FileEntity;
import com.solrinia.core.http.RequestListener;

import java.util.List;

/**
 * The photo's comments at the bottom of the viewer, with a box to post one (not when the album has
 * comments off, for members). Closing it is reported to the listener.
 */
public class CommentLike2Popup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

    public interface OnCommentLikeListener {
        void onCommentLikePopUpDissmiss();

        void onLikeChnaged(String fileId, boolean hasLiked);

        void onCommentsChanged();
    }

    private static final int MAX_COMMENTS = 100;

    private Activity mActivity;
    private MainService mMainService;
    private FileEntity mFileEntity;
    private AlbumEntity mAlbumEntity;
    private boolean mHasJoined;
    private OnCommentLikeListener mCommentLikeListener;
    private ArrayAdapter<String> mAdapter;
    private EditText mEtComment;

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
    }

    public void setmCommentLikeListener(OnCommentLikeListener listener) {
        mCommentLikeListener = listener;
    }

    public void initPopupWindow() {
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_comment_like, null);
        mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1);
        ((ListView) contentView.findViewById(R.id.lv_popup_comments)).setAdapter(mAdapter);
        mEtComment = (EditText) contentView.findViewById(R.id.et_popup_comment);
        View vSend = contentView.findViewById(R.id.bt_popup_send);
        vSend.setOnClickListener(this);
        boolean canComment = !mAlbumEntity.getCommentOff() || mAlbumEntity.isMyAlbum();
        mEtComment.setVisibility(canComment ? View.VISIBLE : View.GONE);
        vSend.setVisibility(canComment ? View.VISIBLE : View.GONE);
        setContentView(contentView);
        loadComments();
    }

    private void loadComments() {
        mMainService.loadFileComments(mFileEntity.getId(), 0, MAX_COMMENTS, mHasJoined, new RequestListener<FileComments>() {

            @Override
            public void onResponse(int statusCode, FileComments value, Object tag) {
                // an answer for an earlier photo is dropped
                if (statusCode == 200 && value != null && mFileEntity.getId().equals(tag)) {
                    mAdapter.clear();
                    List<CommentEntity> comments = value.getcomments();
                    if (comments != null) {
                        for (CommentEntity comment : comments) {
                            mAdapter.add(comment.getMsg());
                        }
                    }
                }
            }
        }, mFileEntity.getId());
    }

    @Override
    public void onClick(View v) {
        String msg = mEtComment.getText().toString().trim();
        if (msg.length() == 0) {
            CToast.showToast(R.string.comment_empty_viewer);
            return;
        }
        mMainService.postFileComment(mFileEntity.getId(), null, msg, mFileEntity.getId(), new RequestListener<CommentEntity>() {

            @Override
            public void onResponse(int statusCode, CommentEntity value, Object tag) {
                if (statusCode == 200) {
                    mEtComment.setText("");
                    loadComments();
                    if (mCommentLikeListener != null) {
                        mCommentLikeListener.onCommentsChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onDismiss() {
        if (mCommentLikeListener != null) {
            mCommentLikeListener.onCommentLikePopUpDissmiss();
        }
    }
}
