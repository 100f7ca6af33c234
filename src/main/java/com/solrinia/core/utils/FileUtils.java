package com.solrinia.core.utils;

import com.solrinia.core.BaseInfoManager;

import java.io.File;
import java.util.UUID;

public class FileUtils {

    /**
     * A new, unused file path in the app's cache folder.
     */
    public static String randomFileName() {
        File dir = BaseInfoManager.getInstance().getContext().getCacheDir();
        // Nothing is created on disk; a random UUID only names the path. This needs the core's
        // context to be set.
        return new File(dir, UUID.randomUUID().toString()).getAbsolutePath();
    }

    /**
     * Moves the file, replacing any file at the target; returns whether it moved.
     */
    public static boolean renameFileName(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        // Missing parent folders are created so the move has somewhere to land.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (target.exists()) {
            target.delete();
        }
        return new File(from).renameTo(target);
    }
}
