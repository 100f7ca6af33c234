package com.selbera.android.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FileUtil {

    /**
     * The last path segment: "/a/b/c.jpg" gives "c.jpg".
     */
    public static String getFileName(String path) {
        // With no '/', the whole string is returned; with a trailing '/', "" is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Text after the last dot of the name, "" if it has none.
     */
    public static String getSuffix(String name) {
        // "a.tar.gz" gives "gz" and ".hidden" gives "hidden".
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * The name without its suffix: "c.jpg" gives "c".
     */
    public static String removeSuffix(String name) {
        int index = name.lastIndexOf('.');
        return index < 0 ? name : name.substring(0, index);
    }

    /**
     * From the file's suffix, e.g. "image/jpeg" for "a.JPG"; null when the suffix is not known.
     */
    public static String getMimeTypeFromPath(String path) {
        // The name is taken first so that dots in folder names don't count. It is lower-cased
        // because MimeTypeMap's extensions are lower case.
        String suffix = getSuffix(getFileName(path)).toLowerCase(Locale.ENGLISH);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static long size(String path) {
        return new File(path).length();
    }

    /**
     * Copies src to dst, making dst's folder when missing. False if anything fails.
     */
    public static boolean copy(String src, String dst) {
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        // The result of mkdirs isn't checked; a folder that can't be made shows up as the stream's
        // IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dstFile);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            // A partial copy is removed.
            dstFile.delete();
            return false;
        } finally {
            // Both streams are closed on every path; errors while closing are ignored.
            close(in);
            close(out);
        }
    }

    /**
     * MD5 of the file's bytes in lower-case hex, null if it can't be read.
     */
    public static String getFileMD5(String path) {
        InputStream in = null;
        try {
            // Kept inside the try so that a missing algorithm also gives null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return Utils.toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
