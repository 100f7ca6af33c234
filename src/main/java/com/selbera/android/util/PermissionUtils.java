/*
 * Converts between server permission strings and a local bit mask, where bit 1 means read and bit
 * 2 means write.
 */
package com.selbera.android.util;

import java.util.Locale;

public class PermissionUtils {

    private static final String READ = "read";
    private static final String WRITE = "write";

    /**
     * Strings are trimmed and lower-cased before matching, and unknown or empty entries are
     * ignored. Example: {" Read", "WRITE", "admin"} gives 1 | 2 = 3. A null array gives 0.
     */
    public static int permissionsToInt(String[] permissionFromServer) {
        int permission = 0;
        if (permissionFromServer == null) {
            return permission;
        }

        for (String per : permissionFromServer) {
            if (Utils.isEmpty(per)) {
                continue;
            }

            per = per.trim().toLowerCase(Locale.ENGLISH);
            if (READ.equals(per)) {
                permission |= 1;
            } else if (WRITE.equals(per)) {
                permission |= 2;
            }
        }

        return permission;
    }

    public static boolean isReadable(int permission) {
        return (permission & 1) != 0;
    }

    public static boolean isWritable(int permission) {
        return (permission & 2) != 0;
    }

    /**
     * 3 and 1 are the masks permissionsToInt gives for generateServerPermission(true) and (false).
     */
    public static int generateLocalPermission(boolean writeable) {
        return writeable ? 3 : 1;
    }

    public static String[] generateServerPermission(boolean writeable) {
        return writeable ? new String[] { READ, WRITE } : new String[] { READ };
    }
}
