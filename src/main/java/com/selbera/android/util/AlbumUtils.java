/*
 * Static helpers for albums. They split a batch list into load-sized groups of ids, attach loose
 * files to their batches, and cache album members in the member batch request under a key made
 * from album id plus user id. They also confirm member removal, file reports and parse short
 * links. Joining an album is a chain: joinAlbum sends the request. On success it saves the album
 * on the database handler thread, then notifies on the UI thread. On failure handleJoinAlbum shows
 * the error and can open inputPassword, whose confirm button calls joinAlbum again with the typed
 * password.
 */
package com.selbera.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.ErrorResponse;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.http.ErrorCode;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.IServiceActivity;
import com.selbera.android.ui.view.CToast;
import com.solrinia.core.LocalRunnable;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.utils.ActivityManager;
import com.solrinia.core.utils.ToastUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlbumUtils {

    /**
     * Albums with fewer members or items than this count are treated as being in create mode; see
     * hasCreateMode.
     */
    private static final int MIN_SIZE_ALBUM_CREATE_MODE = 4;

    /**
     * True only for sizes 0 to 3; a size of 4 or more returns false.
     */
    public static boolean hasCreateMode(int size) {
        return size < MIN_SIZE_ALBUM_CREATE_MODE;
    }

    /**
     * Collects batch ids from curIndex until the running total of batch sizes passes 100. The
     * batch that pushes the total past 100 is left out, except when it is the first one, so at
     * least one id is taken when curIndex is in range. Example with sizes 40, 50, 30 from index 0:
     * totals 40 and 90 add batches 0 and 1, then 120 breaks, returning key 1. A first batch of 150
     * is still taken alone. The key is the last index taken, or -1 when curIndex is at or past the
     * end.
     */
    public static IntKeyEntry<List<String>> getBatchIdsForLoadFile(int curIndex, List<Batch> batchs) {
        int size = 0;
        List<String> ids = new ArrayList<String>();
        int newIndex = -1;

        for (int i = curIndex; i < batchs.size(); i++) {
            Batch b = batchs.get(i);
            size += b.getSize();
            if (size > 100 && newIndex >= 0) {
                break;
            }

            newIndex = i;
            ids.add(b.getBatch_id());
        }

        return new IntKeyEntry<List<String>>(newIndex, ids);
    }

    /**
     * Takes every batch id in list order, with no size limit.
     */
    public static List<String> getBatchIdsForLoadFile(List<Batch> batchs) {
        List<String> ids = new ArrayList<String>();

        for (int i = 0; i < batchs.size(); i++) {
            Batch b = batchs.get(i);
            ids.add(b.getBatch_id());
        }

        return ids;
    }

    public static void fillBatchFile(List<Batch> batchs, List<FileEntity> files) {
        fillBatchFile(batchs, files, 0, batchs.size());
    }

    /**
     * Reads indices from through from + length - 1, so the range must lie inside the list or get
     * throws. Batches whose file list ListUtils.isEmpty reports empty add nothing.
     */
    public static List<FileEntity> getFileList(List<Batch> batchs, int from, int length) {
        List<FileEntity> fileEntityList = new ArrayList<FileEntity>();
        for (int i = from; i < from + length; i++) {
            Batch batch = batchs.get(i);
            if (!ListUtils.isEmpty(batch.getFileList())) {
                fileEntityList.addAll(batch.getFileList());
            }
        }
        return fileEntityList;
    }

    public static List<FileEntity> getFileList(List<Batch> batchs) {
        return getFileList(batchs, 0, batchs.size());
    }

    /**
     * The report is sent without a callback, and the toast shows right away whatever the server
     * answers.
     */
    public static void postReport(String objectType, String objectId, String reason) {
        RequestClient.postReport(objectType, objectId, reason).execute(null, null, null);
        ToastUtils.showToast(R.string.we_ll_handle_report_later);
    }

    /**
     * The cache key is TextUtils.concat of album id then user id; cacheAlbumMember and
     * removeCacheAlbumMember must build it the same way to hit the same entry.
     */
    public static void queryAlbumMember(String albumId, String userId, Object tag,
            BatchRequestListener<MemberEntity> listener) {
        BatchRequestManager.getMemberBatchRequest().requestData(TextUtils.concat(albumId, userId), listener, tag);
    }

    public static void cacheAlbumMember(MemberEntity entity) {
        BatchRequestManager.getMemberBatchRequest().putData(TextUtils.concat(entity.getAlbumId(), entity.getUserId()),
                entity);
    }

    public static void removeCacheAlbumMember(String albumId, String userId) {
        BatchRequestManager.getMemberBatchRequest().removeCacheData(TextUtils.concat(albumId, userId));
    }

    /**
     * Status passed to the join listener when the user cancels the password prompt; it is not an
     * HTTP code.
     */
    public static final int STATUS_CODE_CANCEL_JOIN_ALBUM = 0;

    public static void showDeleteMemberDialog(final Activity activity, final boolean block, MemberEntity memberEntity,
            final RequestListener listener, final Object tag) {
        showDeleteMemberDialog(activity, block, memberEntity.getName(), memberEntity.getAlbumId(),
                memberEntity.getUserId(), listener, tag);
    }

    /**
     * The activity must implement IServiceActivity, or the cast on confirm throws. With block set,
     * the confirmed delete also asks the service to block the user. An empty name falls back to
     * the generic this_member string.
     */
    public static void showDeleteMemberDialog(final Activity activity, final boolean block, String memberName,
            final String albumId, final String userId, final RequestListener listener, final Object tag) {
        int msgResId = 0;
        if (block) {
            msgResId = R.string.confirm_let_x_delete_from_album_and_block;
        } else {
            msgResId = R.string.confirm_let_x_delete_from_album;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(msgResId, android.text.TextUtils.isEmpty(memberName) ? activity
                .getString(R.string.this_member) : memberName));
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener, so only the positive button starts the delete;
                // either button closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((IServiceActivity) activity).getMainService().deleteAlbumMember(block, albumId, userId, listener,
                            tag);

                    UMutils.instance().diyEvent(UMutils.ID.EventRemoveMember);
                }
                dialog.cancel();
            }
        };

        builder.setPositiveButton(R.string.confirm, dialogOnClickListener);
        builder.setNegativeButton(R.string.cancel, dialogOnClickListener);

        AlertDialog dialog = builder.show();
        // The message view exists only after show, so the lookup has to come after builder.show().
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        if (block) {
            // The block message is longer, so it gets two lines; both variants are centered and
            // may wrap.
            msgView.setLines(2);
        }
        msgView.setSingleLine(false);
        msgView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Moves each file into the first batch in [from, to) whose id matches its batch id. A working
     * copy of files is used so the caller's list is untouched. Matched files are removed from the
     * copy, so no file lands in two batches. Files are appended to any file list the batch already
     * has, not swapped in. Files with no matching batch in range are dropped.
     */
    public static void fillBatchFile(List<Batch> batchs, List<FileEntity> files, int from, int to) {
        List<FileEntity> needRemove = new LinkedList<FileEntity>();
        needRemove.addAll(files);

        for (int i = from; i < to; i++) {
            Batch b = batchs.get(i);
            boolean ownerSeted = false;
            // Scanning backwards lets remove(j) run without shifting entries not yet visited. The
            // owner therefore comes from the last matching file in list order.
            for (int j = needRemove.size() - 1; j >= 0; j--) {
                FileEntity e = needRemove.get(j);
                if (b.getBatch_id().equals(e.getBatchId())) {
                    if (!ownerSeted) {
                        b.setOwner(e.getOwner());
                        ownerSeted = true;
                    }

                    List<FileEntity> list = b.getFileList();
                    if (list == null) {
                        list = new ArrayList<FileEntity>();
                        b.setFileList(list);
                    }

                    list.add(e);
                    needRemove.remove(j);
                }
            }

            // Files were appended in reverse order, so sortFiles sets the final order.
            b.sortFiles();
        }
    }

    public static void joinAlbum(final String inviteCode, final String pwd, final Object tag,
            final RequestListener listener) {
        // The response body is read as AlbumEntity. On failure the same object is handed to
        // handleJoinAlbum as an ErrorResponse to read the error code.
        RequestClient.joinAlbum(inviteCode, UserManager.getInstance().getUserId(), pwd).execute(AlbumEntity.class,
                null, new RequestListener<AlbumEntity>() {

                    @Override
                    public void onResponse(final int statusCode, final AlbumEntity album, final Object responseTag) {
                        if (statusCode == HttpStatus.SC_OK) {
                            // The database write runs on the database handler thread. The toast,
                            // the listener and the transition broadcast run afterwards on the UI
                            // thread, so listeners see the album already stored with hasJoined
                            // set.
                            ThreadPoolManager.getDatabaseHandler().post(new LocalRunnable() {

                                @Override
                                public void run() {
                                    AlbumDBHelper albumDBHelper = AlbumDBHelper.newInstance();
                                    album.setHasJoined(true);
                                    albumDBHelper.updateOrCreate(album);
                                    albumDBHelper.release();

                                    runOnUI(new Runnable() {

                                        @Override
                                        public void run() {
                                            CToast.showToast(R.string.join_album_succeeded);

                                            if (listener != null) {
                                                listener.onResponse(statusCode, album, tag);
                                            }

                                            TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_JOIN_ALBUM);
                                            msg.putExtra("album", album);
                                            TransitionManager.getInstance().notifyTransitionListener(msg);
                                        }
                                    });

                                }
                            });
                        } else {
                            // A password is only asked for when none was sent. In that case the
                            // listener is not called here: inputPassword or the retried joinAlbum
                            // answers it later.
                            boolean needInput = handleJoinAlbum(statusCode, inviteCode,
                                    !android.text.TextUtils.isEmpty(pwd), album);
                            if (needInput) {
                                inputPassword(inviteCode, tag, listener);
                            } else {
                                if (listener != null) {
                                    listener.onResponse(statusCode, album, tag);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only for INVALID_PASSWORD when no password was sent. Every other path shows a
     * toast and returns false. 304 means the album was already joined and 404 means it was not
     * found; both are checked before the error body is read. Any exception, such as from a null
     * body or a null error code in the switch, is only logged and returns false without a toast.
     */
    private static boolean handleJoinAlbum(int statusCode, String inviteCode, boolean alreadyInputPassword,
            ErrorResponse errorResponse) {
        boolean needInput = false;

        try {
            if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                CToast.showToast(R.string.album_exists);
                return needInput;
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                CToast.showToast(R.string.album_not_found);
                return needInput;
            }

            ErrorCode errorCode = ErrorCode.to(errorResponse.getErrorCode());
            switch (errorCode) {
            case INVALID_PASSWORD:
                if (!alreadyInputPassword) {
                    needInput = true;
                } else {
                    CToast.showToast(R.string.error_password);
                }
                break;
            case ALBUM_LOCKED:
                CToast.showToast(R.string.album_locked);
                break;
            case USER_BLOCKED:
                CToast.showToast(R.string.user_blocked);
                break;
            case NOT_ALLOWED:
                CToast.showToast(R.string.can_not_allow_join);
                break;
            default:
                CToast.showToast(R.string.join_album_failed);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needInput;
    }

    private static void inputPassword(final String inviteCode, final Object tag,
            final RequestListener<AlbumEntity> listener) {
        // The dialog is attached to whatever activity is current when the join fails, not to the
        // one that started the join.
        final Context context = ActivityManager.getInstance().getCurrentActivity();
        final EditText etPassword = new EditText(context);

        AlertDialog.Builder inputPasswordDialog = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            inputPasswordDialog = new AlertDialog.Builder(context);
        } else {
            inputPasswordDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }
        inputPasswordDialog.setTitle(R.string.input_password);
        inputPasswordDialog.setMessage(R.string.please_input_password);

        DialogInterface.OnClickListener confirmOnClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String password = etPassword.getText().toString();

                    // An empty password shows a toast and the dialog still closes, so the listener
                    // gets no callback at all on this path.
                    if (Utils.isEmpty(password)) {
                        CToast.showToast(R.string.no_input);
                    } else {
                        joinAlbum(inviteCode, password, tag, listener);
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (listener != null) {
                        // Cancel reports status 0 with a null album and a null tag, not the tag
                        // the caller passed to joinAlbum.
                        listener.onResponse(STATUS_CODE_CANCEL_JOIN_ALBUM, null, null);
                    }
                }
                dialog.cancel();
            }
        };
        inputPasswordDialog.setPositiveButton(R.string.confirm, confirmOnClickListener);
        inputPasswordDialog.setNegativeButton(R.string.cancel, confirmOnClickListener);
        inputPasswordDialog.setView(etPassword);
        inputPasswordDialog.show();
    }

    // returns the 9 characters following the first separator, or null
    public static String parseShortLink(String url, char separator) {
        String shortLink = null;
        int index = url.indexOf(separator);
        if (index != -1) {
            // Example: url "abc/123456789x" with separator '/' gives index 3 and pos 13, so the
            // result is characters 4 to 12, "123456789". If exactly nine characters follow the
            // separator, pos equals the length and they are still returned.
            int pos = index + 1 + 9;

            if (pos <= url.length()) {
                shortLink = url.substring(index + 1, pos);
            }
        }

        return shortLink;
    }
}
