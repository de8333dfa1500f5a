/*
 * Resolves paths inside the app's private files directory, creating the parent folders along the
 * way.
 */
package com.bravalio.platform.android.utils;

import android.content.Context;

import java.io.File;

public class XinydFileUtils {

    /**
     * A file under the app's files dir: {files}/{root}/{dir}/{name}, with root left out when it is
     * null and dir when it is empty. The folders are made; the file itself is not.
     */
    public static File getLocalFile(Context context, String root, String dir, String name) {
        File folder = context.getFilesDir();
        if (root != null) {
            folder = new File(folder, root);
        }
        folder = new File(folder, dir);
        // mkdirs makes every missing level and does nothing when they already exist, so the caller
        // can open the file for writing at once.
        folder.mkdirs();
        return new File(folder, name);
    }
}
