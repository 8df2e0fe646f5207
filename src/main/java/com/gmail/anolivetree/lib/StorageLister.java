/*
 * Gathers writable directories that may be storage volumes, in order: the default external storage
 * path, a fixed list of common mount points, then paths named in a set of environment variables.
 * Each candidate is kept only if it exists, is a directory and is writable, and a path already in
 * the result is not added twice.
 */
package com.gmail.anolivetree.lib;

import android.os.Environment;
import android.text.TextUtils;

import com.gmail.anolivetree.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageLister {
    static final String[] commonDirs = new String[] {
                            "/mnt/ext_card",
                            "/mnt/external1",
                            "/mnt/external_sd",
                            "/mnt/extSdCard",
                            "/mnt/sdcard",
                            "/mnt/sdcard-ext",
                            "/mnt/sdcard/external_sd",
                            "/mnt/sdcard/ext_sd",
                            "/mnt/storage/sdcard",
                            "/mnt/usbdisk",
                            "/sdcard/external_sd",
                            "/storage/ext_sd",
                            "/storage/sdcard0",
                            "/storage/sdcard1",
    };

    static final String[] commonEnvs = new String[] {
            "EXTERNAL_ALT_STORAGE",
            "EXTERNAL_REMOVABLE_SDCARD",
            "EXTERNAL_SD_STORAGE",
            "EXTERNAL_STORAGE",
            "EXTERNAL_STORAGE2",
            "EXTERNAL_STORAGE_ALL",
            "EXTERNAL_USB_STORAGE",
            "INTERNAL_STORAGE",
            "SECONDARY_STORAGE",
            "SECOND_VOLUME_STORAGE",
            "THIRD_VOLUME_STORAGE",
    };
    
    public static ArrayList<String> getDirs()
    {
        ArrayList<String> dirs = new ArrayList<>();
        
        String defaultDir = Environment.getExternalStorageDirectory().getPath();
        Logger.i("IS", "defaultDir name: " + defaultDir);
        // The default path is kept as given, while the other candidates are canonicalized, so a
        // default path that is a link can appear a second time in its resolved form.
        addIfDirectoryExist(dirs, defaultDir, false);
        
        for (String dirName: commonDirs)
        {
            Logger.i("IS", "common name: " + dirName);
            addIfDirectoryExist(dirs, dirName, true);
        }
        
        for (String env: commonEnvs) {
            String envValue = System.getenv(env);
            Logger.i("IS", "envValue: " + env + " " + envValue);
            if (!TextUtils.isEmpty(envValue)) {
                // A value may list several paths; ';' is turned into ':' before splitting, so
                // "/a;/b:/c" yields /a, /b and /c, and empty pieces are dropped by the helper.
                String[] dirNames = envValue.replace(";", ":").split(":");
                if (dirNames != null) {
                    for (String d: dirNames) {
                        addIfDirectoryExist(dirs, d, true);
                    }
                }
            }
        }
        
        return dirs;
    }
    
    /**
     * Returns true only when the path is newly added; empty names, duplicates, missing,
     * non-directory or unwritable paths, and paths whose canonical form throws IOException all
     * give false.
     */
    private static boolean addIfDirectoryExist(List<String> list, String dirName, boolean canonicalize) {
        if (TextUtils.isEmpty(dirName)) {
            return false;
        }
        
        File f = new File(dirName);
        if (f.exists() && f.isDirectory() && f.canWrite()) {
            String path;
            try {
                if (canonicalize) {
                    path = f.getCanonicalPath();
                } else {
                    path = f.getPath();
                }
                // Duplicates are found by exact string match against the paths already stored.
                if (!list.contains(path)) {
                    Logger.i("IS", "added " + path);
                    list.add(path);
                    return true;
                }
            } catch (IOException ignored) {}
        }
        return false;
    }
}
