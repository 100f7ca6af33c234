/*
 * Lets the user pick pictures, and videos when asked, from the device's shared pictures folder and
 * its subfolders. onInitView builds the grid and checks the read permission for the running
 * Android version. loadImages then walks the folder on a pool thread, sorts the files newest first
 * and fills mPaths on the main thread. Taps add paths to mChosen or remove them, and the adapter
 * reads it to tint chosen cells. finishChoose turns the chosen paths into UploadImage objects for
 * the listener or the activity result.
 */
package com.selbera.android.ui.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbera.R;
import com.selbera.android.data.UploadImage;
import com.selbera.android.listener.CreateNewAlbumUploadFilesListener;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.FileUtil;
import com.selbera.android.util.MimeTypeUtil;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The photo picker: the pictures on the device (the shared pictures folder), newest first.
 * The chosen files go to the album-creation listener when one is set; otherwise the host activity
 * finishes with RESULT_OK and "path_list" (ArrayList of UploadImage).
 */
public class LocalImageFolderFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "LocalImageFolderFragment";
    private static final int REQUEST_CODE_PERMISSION = 10091;

    /**
     * Until setMaxChoosen runs, one file may be chosen in a four-column grid of pictures only. It
     * must run before onInitView for the column count and the Done button's visibility to apply.
     */
    private int mMaxChoosen = 1;
    private boolean mIncludeVideo;
    private boolean mChooseOne;
    private int mColumns = 4;
    private int mFrom;

    private CreateNewAlbumUploadFilesListener mCreateNewAlbumUploadFilesListener;

    /**
     * Paths in grid order. The list is changed only on the main thread, where the adapter also
     * reads it.
     */
    private final List<String> mPaths = new ArrayList<String>();
    /**
     * Chosen paths in the order they were tapped. Because it is a set, each path is held at most
     * once.
     */
    private final Set<String> mChosen = new LinkedHashSet<String>();
    private ImageAdapter mAdapter;
    private TextView mDone;
    private TextView mEmpty;
    private DisplayImageOptions mOptions;

    /**
     * @param maxChoosen   how many files may be chosen
     * @param includeVideo list videos too
     * @param chooseOne    a tap returns that file at once
     * @param columns      pictures per row
     * @param from         the caller's kind of choice (1 photos to upload, 2 an avatar)
     */
    public void setMaxChoosen(int maxChoosen, boolean includeVideo, boolean chooseOne, int columns, int from) {
        mMaxChoosen = maxChoosen;
        mIncludeVideo = includeVideo;
        mChooseOne = chooseOne;
        mColumns = columns;
        mFrom = from;
    }

    public void setCreateNewAlbumUploadFilesListener(CreateNewAlbumUploadFilesListener listener) {
        mCreateNewAlbumUploadFilesListener = listener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_local_image_folder;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        new TitleBuilder(rootView, R.id.title).setTitleTxt(getString(R.string.choose_photos)).setBackImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBack();
            }
        });
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true)
                .showImageOnLoading(R.color.picker_image_loading).build();
        GridView gridView = (GridView) rootView.findViewById(R.id.gv_images);
        gridView.setNumColumns(mColumns);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        mEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
        mDone = (TextView) rootView.findViewById(R.id.bt_done);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishChoose();
            }
        });
        // With chooseOne a tap finishes at once, so the Done button is hidden.
        mDone.setVisibility(mChooseOne ? View.GONE : View.VISIBLE);
        updateDone();

        // From API 33 (TIRAMISU) pictures are read under READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any answer to this request code starts the listing. When the folder cannot be read,
        // File.listFiles gives null, listFiles adds nothing, and the empty text shows.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            loadImages();
        }
    }

    /**
     * Lists the folder on a pool thread; the grid fills on the main thread.
     */
    private void loadImages() {
        ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {
            @Override
            public void run() {
                final List<File> files = new ArrayList<File>();
                listFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // The arguments are swapped so larger timestamps come first: files
                        // modified at 200 and 100 sort as 200, then 100. Long.compare avoids the
                        // overflow that casting a long subtraction to int could give.
                        return Long.compare(rhs.lastModified(), lhs.lastModified());
                    }
                });
                // The sorted list goes back to the main thread because the adapter and the views
                // are touched only there.
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first means a second load, such as one after the permission
                        // answer, replaces the grid instead of adding to it.
                        mPaths.clear();
                        for (File file : files) {
                            mPaths.add(file.getPath());
                        }
                        mAdapter.notifyDataSetChanged();
                        mEmpty.setVisibility(mPaths.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        // File.listFiles returns null for a folder it cannot read or for a path that is not a
        // folder, so that directory adds nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                // The type is judged from the path alone through FileUtil's MIME lookup, and files
                // of any other kind are left out.
                MimeTypeUtil.Mime mime = MimeTypeUtil.getMime(FileUtil.getMimeTypeFromPath(child.getPath()));
                if (mime == MimeTypeUtil.Mime.IMG || (mIncludeVideo && mime == MimeTypeUtil.Mime.VID)) {
                    files.add(child);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = mPaths.get(position);
        // A single-choice tap replaces any earlier choice and returns it at once.
        if (mChooseOne) {
            mChosen.clear();
            mChosen.add(path);
            finishChoose();
            return;
        }
        // A tap on a chosen path unchooses it. A new path is added only while below the limit, so
        // with mMaxChoosen 3 and three already chosen, a fourth tap changes nothing.
        if (mChosen.contains(path)) {
            mChosen.remove(path);
        } else if (mChosen.size() < mMaxChoosen) {
            mChosen.add(path);
        }
        // Redraws the grid so the tint follows mChosen, then refreshes the count on Done.
        mAdapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        // Shows the chosen count against the limit, and keeps the button disabled while nothing is
        // chosen.
        mDone.setText(getString(R.string.done_x_of_y, mChosen.size(), mMaxChoosen));
        mDone.setEnabled(!mChosen.isEmpty());
    }

    private void finishChoose() {
        // Covers the chooseOne path and any click made while nothing is chosen.
        if (mChosen.isEmpty()) {
            return;
        }
        ArrayList<UploadImage> images = new ArrayList<UploadImage>();
        for (String path : mChosen) {
            images.add(new UploadImage(path));
        }
        // When a listener is set it receives the files and the activity stays open; the activity
        // finishes only when no listener is set.
        if (mCreateNewAlbumUploadFilesListener != null) {
            mCreateNewAlbumUploadFilesListener.onUploadFiles(images);
            return;
        }
        Activity activity = getActivity();
        Intent data = new Intent();
        // putParcelableArrayListExtra takes an ArrayList of Parcelable, which is why the list is
        // built as an ArrayList of UploadImage.
        data.putParcelableArrayListExtra("path_list", images);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public String getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when the grid offers one. item_local_image must inflate to
            // an ImageView for these casts to hold.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.item_local_image, parent, false);
            }
            String path = getItem(position);
            imageView.setBackgroundColor(mChosen.contains(path)
                    ? getResources().getColor(R.color.picker_image_chosen) : Color.TRANSPARENT);
            ImageLoader.getInstance().displayImage("file://" + path, imageView, mOptions);
            return imageView;
        }
    }
}
