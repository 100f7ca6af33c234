package com.selbera.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selbera.android.AppPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.UploadImage;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.utils.ClickUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    /** Status of a file that exists only on the phone, not yet on the server. */
    private static final String STATUS_UNUPLOAD = "unupload";
    /**
     * Dates written with this pattern must be formatted in UTC, so that TimeUtil.toLong, which
     * reads a trailing 'Z' as UTC, gets the same instant back.
     */
    private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Filled on the first getDeviceId call and read only under its lock.
     */
    private static String sDeviceId;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * s cut to at most maxLength characters.
     */
    public static String toMaxLength(String s, int maxLength) {
        // Counts UTF-16 chars: ("abcdef", 3) gives "abc". A null s throws, and so does a negative
        // maxLength once s is longer.
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to nearest instead of truncating: 3 dp at density 1.5 is 4.5, giving 5
        // rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideIME(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True for a tap that follows the previous one too quickly (within 500 ms), which the caller
     * ignores.
     */
    public static boolean isClick() {
        return !ClickUtils.checkValidClick();
    }

    /**
     * Whether number (digits only) is a mobile number for the area code: for "+86" 11 digits
     * starting with 1, elsewhere 5 to 15 digits.
     */
    public static boolean isMobileVilied(String area, String number) {
        if (isEmpty(area) || isEmpty(number)) {
            return false;
        }
        // The area code may come with or without its "+".
        if ("+86".equals(area) || "86".equals(area)) {
            // matches needs the whole string to fit, so extra characters fail.
            return number.matches("1[0-9]{10}");
        }
        return number.matches("[0-9]{5,15}");
    }

    /**
     * True when an SMS text has nothing to read a confirmation code from.
     */
    public static boolean checkMessage(String msg) {
        return isEmpty(msg);
    }

    /**
     * The device's Android id; when the system has none, an id made up once per run.
     */
    public static synchronized String getDeviceId() {
        // The lock keeps two first callers from making two different random ids.
        if (sDeviceId == null) {
            Context context = BaseInfoManager.getInstance().getContext();
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            sDeviceId = isEmpty(id) ? UUID.randomUUID().toString() : id;
        }
        return sDeviceId;
    }

    /**
     * Sorts albums by modification date, newest first when desc; albums without a date go last.
     */
    public static void sortByUpdateTime(List<AlbumEntity> list, final boolean desc) {
        if (isEmpty(list)) {
            return;
        }
        Collections.sort(list, new Comparator<AlbumEntity>() {
            @Override
            public int compare(AlbumEntity lhs, AlbumEntity rhs) {
                long l = TimeUtil.toLong(lhs.getModDate(), ISO_DATE);
                long r = TimeUtil.toLong(rhs.getModDate(), ISO_DATE);
                // Missing or unparsable dates parse to 0 and go after dated albums in both orders,
                // since this returns before desc flips the result. Two undated albums compare
                // equal and keep their order.
                if (l == 0 || r == 0) {
                    return l == r ? 0 : (l == 0 ? 1 : -1);
                }
                // Compared rather than subtracted, because the millisecond difference cast to int
                // could overflow and flip the sign.
                int result = l < r ? -1 : (l == r ? 0 : 1);
                return desc ? -result : result;
            }
        });
    }

    /**
     * Placeholders for pictures about to be uploaded into an album: one new batch, sequence numbers
     * from 0 in list order, status "unupload", owned by the user, and an id that createHashId makes
     * again from the server's file (album, batch id, sequence number) to find the placeholder.
     */
    public static ArrayList<FileEntity> createFakeFileEntities(String albumId, List<UploadImage> images) {
        // Every placeholder from this call shares this batch id.
        String batchId = UUID.randomUUID().toString();
        String owner = AppPreference.USER_ID.get();
        // Formatted in UTC to match the literal 'Z' in ISO_DATE.
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // All placeholders share one creation time.
        String createDate = format.format(new Date());

        ArrayList<FileEntity> list = new ArrayList<FileEntity>();
        for (int i = 0; i < images.size(); i++) {
            String path = images.get(i).filePath;
            FileEntity file = new FileEntity();
            // The sequence number is hashed as its decimal string, so a lookup must pass
            // String.valueOf of the same number.
            file.setId(createHashId(albumId, batchId, String.valueOf(i)));
            file.setAlbum(albumId);
            file.setBatchId(batchId);
            file.setSeqNum(i);
            file.setOwner(owner);
            file.setCreateDate(createDate);
            file.setMimeType(FileUtil.getMimeTypeFromPath(path));
            file.setStatus(STATUS_UNUPLOAD);
            file.setFilePath(path);
            file.setNeedCompress4Upload(true);
            list.add(file);
        }
        return list;
    }

    /**
     * MD5 (hex) of the parts joined by "_"; the same parts always give the same id.
     */
    public static String createHashId(String albumId, String batchId, String seqNum) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest((albumId + "_" + batchId + "_" + seqNum).getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these two exceptions are not
            // expected.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xff stops sign extension, so the byte -1 prints "ff". An MD5 digest gives 32
            // hex chars.
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
