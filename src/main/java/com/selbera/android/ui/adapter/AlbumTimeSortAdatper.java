/*
 * Timeline adapter whose data list mixes two kinds of entry. A Batch entry shows as a header with
 * the owner's avatar, name and time; a SparseArray row of up to three files shows as a photo row.
 * Each position gets one of four view types, so a recycled view always has the same shape;
 * getDataView builds it on first use and then binds it. Headers use BatchInfoHolder, stored as the
 * view tag, which loads the owner's name through a batch request and checks on arrival that it
 * still shows the same batch. Photo rows and selection come from AlbumDetailAdapter.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.Batch;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.FileEntity;
import com.selbera.android.listener.OnAvatarClickListener;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.SparseArray;
import com.selbera.android.util.TimeUtil;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.utils.ViewUtils;

import java.util.Map;

public class AlbumTimeSortAdatper extends AlbumDetailAdapter {

    // column counts
    private static final int COLUMN_THREE = 3;
    private static final int COLUMN_TWO = 2;
    private static final int COLUMN_ONE = 1;

    /**
     * view type
     */
    private static final int VIEW_TYPE_BATCH_INFO = 0;
    private static final int VIEW_TYPE_THREE_COLUMN = 1;
    private static final int VIEW_TYPE_TWO_COLUMN = 2;
    private static final int VIEW_TYPE_ONE_COLUMN = 3;
    /**
     * Must match the number of distinct values getDataItemViewType can return.
     */
    private static final int VIEW_TYPE_COUNT = 4;

    private OnAvatarClickListener mOnAvatarClickListener;

    public AlbumTimeSortAdatper(Context context, ILoadMoreProvider callback) {
        super(context, callback);
    }

    public void setOnAvatarClickListener(OnAvatarClickListener onAvatarClickListener) {
        mOnAvatarClickListener = onAvatarClickListener;
    }

    @Override
    public int getDataViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getDataItemViewType(int position) {
        int result = 0;
        Object object = getItem(position);
        if (object instanceof Batch) {
            result = VIEW_TYPE_BATCH_INFO;
        } else {
            // Every non-Batch item is taken to be a SparseArray of files.
            SparseArray<FileEntity> flieList = (SparseArray<FileEntity>) object;
            int size = flieList.size();
            switch (size) {
                case COLUMN_THREE:
                    result = VIEW_TYPE_THREE_COLUMN;
                    break;
                case COLUMN_TWO:
                    result = VIEW_TYPE_TWO_COLUMN;
                    break;
                // Any size other than 3 or 2, including 1, maps to the one-column type.
                default:
                    result = VIEW_TYPE_ONE_COLUMN;
                    break;
            }
        }
        return result;
    }

    @Override
    public View getDataView(int position, View convertView, ViewGroup parent) {
        int viewType = getDataItemViewType(position);
        if (convertView == null) {
            if (viewType == VIEW_TYPE_BATCH_INFO) {
                convertView = mLayoutInflater.inflate(R.layout.album_time_line_header,
                        null, false);
                BatchInfoHolder batchInfoHolder = new BatchInfoHolder(convertView);
                convertView.setTag(batchInfoHolder);
            } else {
                // The row is built with as many cells as the type's column count, so bindPhotos
                // finds one child per file.
                convertView = createPhotoView(viewTypeToColumnSize(viewType));
            }
        }
        if (viewType == VIEW_TYPE_BATCH_INFO) {
            BatchInfoHolder batchInfoHolder = (BatchInfoHolder) convertView.getTag();
            Batch batch = (Batch) getItem(position);
            batchInfoHolder.bindData(position, batch);
        } else {
            SparseArray<FileEntity> fileArrays = (SparseArray<FileEntity>) getItem(position);
            bindPhotos((LinearLayout) convertView, fileArrays);
        }

        return convertView;
    }

    /**
     * Inverse of the size switch; any other type, including the header type, gives one column.
     */
    private int viewTypeToColumnSize(int viewType) {
        int columns = COLUMN_ONE;
        switch (viewType) {
            case VIEW_TYPE_THREE_COLUMN:
                columns = COLUMN_THREE;
                break;
            case VIEW_TYPE_TWO_COLUMN:
                columns = COLUMN_TWO;
                break;
        }
        return columns;
    }

    /**
     * holder for item which display batch info
     */
    private class BatchInfoHolder implements BatchRequestListener<ContactUserInfo>,
            View.OnClickListener {

        private ImageView mIvAvatar;
        private View mVBeginLine;
        private TextViewParserEmoji mTvBatchOwner;
        private TextView mTvTime;
        private Batch mBindBatchData;

        public BatchInfoHolder(View convertView) {
            mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_batch_header);
            mVBeginLine = convertView.findViewById(R.id.v_begin_line);
            mTvBatchOwner = (TextViewParserEmoji) convertView
                    .findViewById(R.id.tv_batch_owner);
            mTvTime = (TextView) convertView.findViewById(R.id.tv_batch_time);
        }

        public void bindData(int position, Batch batch) {
            mBindBatchData = batch;
            // The line above the first header is hidden but keeps its space.
            ViewUtils.setVisibility(mVBeginLine, position == 0 ? View.INVISIBLE
                    : View.VISIBLE);
            String userId = batch.getOwner();

            ImageManager.instance().loadAvater(mIvAvatar, userId);

            setDateTime(batch.getCreate_date());

            // The user id doubles as the tag, so onSingleDataArrived can tell which owner an
            // answer belongs to.
            BatchRequestManager.getContactUserBatchRequest().requestData(userId, this, userId);
            // Set on every bind; the holder reads the current batch only at click time.
            mIvAvatar.setOnClickListener(this);
        }

        /**
         * 设置日期，以及显示时间
         */
        public void setDateTime(String dateString) {
            // Parses the creation date with a fixed pattern in which T and Z are literal
            // characters, then shows a humanized date followed by the hour and minute.
            long date = TimeUtil.toLong(dateString,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            StringBuffer sb = new StringBuffer();
            sb.append(TimeUtil.humanizeDate(date));
            sb.append(" ");
            sb.append(TimeUtil.formatTime(date, "HH:mm"));
            mTvTime.setText(sb.toString());
        }

        @Override
        public void onBatchDataArrived(Map<String, ContactUserInfo> dataMap,
                                       Object tag) {

        }

        @Override
        public void onSingleDataArrived(ContactUserInfo data, Object tag) {
            // 可能接受数据的时候，重用了item
            if (tag.equals(mBindBatchData.getOwner())) {
                // A late answer for another owner is dropped above; here a null result clears the
                // name instead of leaving the previous owner's text.
                if (data == null) {
                    mTvBatchOwner.setText("");
                } else {
                    mTvBatchOwner.setEmojiText(data.getName());
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Does nothing before the first bind or when no listener is set.
            if (mBindBatchData != null && mOnAvatarClickListener != null) {
                mOnAvatarClickListener.onAvatarClick(mBindBatchData.getOwner());
            }
        }
    }

}
