package com.selbera.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.FileComments;
import com.selbera.android.data.FileEntity;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.ui.activities.IServiceActivity;
import com.solrinia.core.http.RequestListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Bullet comments: the comments of the given files float from right to left over a container, one
 * file after the other. A tap on a bullet reports the file it belongs to.
 */
public class BulletManager implements RequestListener<FileComments>, Handler.Callback {

    public interface OnBulletClickListener {
        void onBulletClick(String fileId);
    }

    private static final int WHAT_MOVE = 1;
    private static final int WHAT_LAUNCH = 2;
    // one frame of the movement
    private static final int MOVE_INTERVAL = 16;
    // time between two bullets
    private static final int LAUNCH_INTERVAL = 800;
    // comments asked for one file
    private static final int MAX_COMMENTS = 30;
    private static final int SPEED_DP = 2;
    private static final int LINE_HEIGHT_DP = 32;

    /**
     * State is not synchronized and handleMessage runs on the main looper, so calls belong on the
     * main thread.
     */
    private static BulletManager sInstance;

    /**
     * Main looper, because launches and moves add and move views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);
    private final LinkedList<FileEntity> mFileQueue = new LinkedList<FileEntity>();
    private final LinkedList<CommentEntity> mCommentQueue = new LinkedList<CommentEntity>();
    private final List<View> mShownViews = new ArrayList<View>();

    private ViewGroup mContainer;
    private OnBulletClickListener mListener;
    private boolean mHasJoined;
    // the file whose comments are being sent; null once the list is done
    private FileEntity mCurrentFile;
    private boolean mIsPaused;
    private int mNextLine;

    public static synchronized BulletManager getInstance() {
        if (sInstance == null) {
            sInstance = new BulletManager();
        }
        return sInstance;
    }

    /**
     * Drops the manager with its bullets (log out); the views are removed on the main thread.
     */
    public static synchronized void destroyBullet() {
        // sInstance is cleared at once so getInstance builds a fresh manager; the old one is torn
        // down later on the main thread because that touches views.
        final BulletManager manager = sInstance;
        sInstance = null;
        if (manager != null) {
            manager.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    manager.stopBullet();
                    manager.mContainer = null;
                    manager.mListener = null;
                }
            });
        }
    }

    /**
     * Sets the container the bullets float over; bullets of an earlier container are removed.
     * Comments of a joined album are also kept in the local database.
     */
    public void prepareBullet(boolean hasJoined, OnBulletClickListener listener, ViewGroup container) {
        // With the same container, queues and bullets on screen are kept. A new container drops
        // them, since their views belong to the old one.
        if (mContainer != container) {
            stopBullet();
        }
        mHasJoined = hasJoined;
        mListener = listener;
        mContainer = container;
        mIsPaused = false;
    }

    /**
     * Shows the comments of these files in order. When the first file is the one being shown, its
     * remaining comments go on; null or an empty list stops sending new bullets.
     */
    public void setFileList(List<FileEntity> fileList) {
        // Read before the queue is cleared, so the current file can be kept when it leads the new
        // list.
        FileEntity current = mCurrentFile;
        mFileQueue.clear();
        // Pending launches belong to the old list; they are sent again below when still wanted.
        mHandler.removeMessages(WHAT_LAUNCH);
        // Without a container no file is loaded, since nextFile needs its context. Bullets already
        // on screen keep flying.
        if (ListUtils.isEmpty(fileList) || mContainer == null) {
            mCommentQueue.clear();
            mCurrentFile = null;
            return;
        }

        mFileQueue.addAll(fileList);
        mIsPaused = false;
        // The list also unpauses, so the move loop stopped by pauseBullet starts again.
        if (!mShownViews.isEmpty()) {
            mHandler.sendEmptyMessage(WHAT_MOVE);
        }
        // Example: the current file is A and the new list is [A, B]. A leaves the queue, its
        // remaining comments go on, then B.
        if (current != null && current.getId().equals(mFileQueue.getFirst().getId())) {
            mFileQueue.removeFirst();
            // with no comments queued, the current file's comments are still on their way
            if (!mCommentQueue.isEmpty()) {
                mHandler.sendEmptyMessage(WHAT_LAUNCH);
            }
        } else {
            // Otherwise the old file's comments are dropped and the first file of the new list is
            // loaded.
            mCommentQueue.clear();
            nextFile();
        }
    }

    public void setFile(FileEntity fileEntity) {
        List<FileEntity> fileList = new ArrayList<FileEntity>();
        fileList.add(fileEntity);
        setFileList(fileList);
    }

    public String getCurrentShowFileId() {
        FileEntity current = mCurrentFile;
        return current != null ? current.getId() : null;
    }

    public void pauseBullet() {
        mIsPaused = true;
        mHandler.removeMessages(WHAT_MOVE);
        mHandler.removeMessages(WHAT_LAUNCH);
    }

    public void resumeBullet() {
        if (mIsPaused) {
            mIsPaused = false;
            if (!mShownViews.isEmpty()) {
                mHandler.sendEmptyMessage(WHAT_MOVE);
            }
            if (!mCommentQueue.isEmpty()) {
                mHandler.sendEmptyMessage(WHAT_LAUNCH);
            }
        }
    }

    public void stopBullet() {
        stopBullet(true);
    }

    /**
     * Stops sending bullets; with clearShown false the bullets on screen fly on until they leave.
     */
    public void stopBullet(boolean clearShown) {
        mFileQueue.clear();
        mCommentQueue.clear();
        // With no current file, onResponse drops any answer still on its way.
        mCurrentFile = null;
        mHandler.removeMessages(WHAT_LAUNCH);
        if (clearShown) {
            mHandler.removeMessages(WHAT_MOVE);
            for (View view : mShownViews) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mShownViews.clear();
        }
    }

    private void nextFile() {
        mCurrentFile = mFileQueue.poll();
        if (mCurrentFile != null) {
            // The container's context must be an IServiceActivity. The file id goes as the tag so
            // onResponse can match the answer.
            Context context = mContainer.getContext();
            ((IServiceActivity) context).getMainService().loadFileComments(mCurrentFile.getId(), 0, MAX_COMMENTS, mHasJoined, this,
                    mCurrentFile.getId());
        }
    }

    @Override
    public void onResponse(int statusCode, FileComments value, Object tag) {
        // an answer for a file that is no longer being shown is dropped
        if (mCurrentFile == null || !mCurrentFile.getId().equals(tag)) {
            return;
        }
        List<CommentEntity> comments = (statusCode == 200 && value != null) ? value.getcomments() : null;
        // A failed request or a file without comments moves on to the next file, so one empty file
        // doesn't stop the list.
        if (ListUtils.isEmpty(comments)) {
            nextFile();
        } else {
            mCommentQueue.addAll(comments);
            // Only one launch chain at a time; a second one would halve the gap between bullets.
            if (!mIsPaused && !mHandler.hasMessages(WHAT_LAUNCH)) {
                mHandler.sendEmptyMessage(WHAT_LAUNCH);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive while paused or after the container is gone do nothing;
        // resumeBullet starts the chains again.
        if (mIsPaused || mContainer == null) {
            return true;
        }
        if (msg.what == WHAT_LAUNCH) {
            CommentEntity comment = mCommentQueue.poll();
            if (comment != null && mCurrentFile != null) {
                showBullet(mCurrentFile.getId(), comment.getMsg());
            }
            if (mCommentQueue.isEmpty()) {
                // The next file is asked for as soon as the last comment is sent.
                nextFile();
            } else {
                mHandler.sendEmptyMessageDelayed(WHAT_LAUNCH, LAUNCH_INTERVAL);
            }
        } else if (msg.what == WHAT_MOVE) {
            // Pixels per frame: 2 dp at density 3 is 6 px every 16 ms, about 375 px a second.
            float speed = SPEED_DP * mContainer.getResources().getDisplayMetrics().density;
            // Walks backwards so removing index i doesn't skip a view.
            for (int i = mShownViews.size() - 1; i >= 0; i--) {
                View view = mShownViews.get(i);
                float x = view.getTranslationX() - speed;
                // A bullet is removed once its right edge passes the container's left edge.
                if (x + view.getWidth() < 0) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    mShownViews.remove(i);
                } else {
                    view.setTranslationX(x);
                }
            }
            // The move loop stops when no bullet is shown; showBullet starts it again.
            if (!mShownViews.isEmpty()) {
                mHandler.sendEmptyMessageDelayed(WHAT_MOVE, MOVE_INTERVAL);
            }
        }
        return true;
    }

    private void showBullet(final String fileId, String text) {
        Context context = mContainer.getContext();
        TextView tvBullet = new TextView(context);
        tvBullet.setSingleLine(true);
        tvBullet.setText(text);
        tvBullet.setTextColor(context.getResources().getColor(R.color.bullet_text));
        tvBullet.setBackgroundResource(R.drawable.bullet_bg);
        tvBullet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBulletClick(fileId);
                }
            }
        });

        // bullets take the lines over the container in turn, starting at its right edge
        int lineHeight = (int) (LINE_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        int lines = Math.max(1, mContainer.getHeight() / lineHeight);
        tvBullet.setTranslationX(mContainer.getWidth());
        tvBullet.setTranslationY((mNextLine++ % lines) * lineHeight);
        mContainer.addView(tvBullet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mShownViews.add(tvBullet);
        // The check keeps a single move chain; two chains would double the speed.
        if (!mHandler.hasMessages(WHAT_MOVE)) {
            mHandler.sendEmptyMessage(WHAT_MOVE);
        }
    }
}
