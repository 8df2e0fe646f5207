/*
 * Manages the output directory as filesystem paths, each ending in an ImageShrink folder under a
 * storage root. On KitKat the choice is fixed to the default under external storage, and
 * preferences are neither read nor written. Below KitKat it restores the chosen directory and
 * known storage dirs from SharedPreferences "PREF", then merges in roots from StorageLister. It
 * sorts the list with the default first and writes back only when isDirty marks a change.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OutputDirManager44 extends OutputDirManager{
    final Context ctx;
    String outputDir;
    boolean isOutputDirCustom;
    ArrayList<String> list;
    /**
     * True when the in-memory state differs from the saved preferences; saveSettingIfDirty writes
     * everything and clears it.
     */
    boolean isDirty = false;
    final String defaultDir;

    public OutputDirManager44(Context ctx) {
        defaultDir = appendDirName(Environment.getExternalStorageDirectory().getPath());
        this.ctx = ctx;
        loadSetting();
    }

    private void loadSetting() {
        SharedPreferences pref = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            outputDir = defaultDir;
            isOutputDirCustom = false;
            isDirty = false;
            list = new ArrayList<String>();
            list.add(defaultDir);
        } else {
            // With no saved choice, the default is used and marked as not custom.
            outputDir = pref.getString("chosenOutputDir", null);
            if (outputDir == null) {
                outputDir = defaultDir;
                isOutputDirCustom = false;
            } else {
                // The custom flag is read only when a directory was saved.
                isOutputDirCustom = pref.getBoolean("isOutputDirCustom", false);
            }

            list = new ArrayList<String>();
            // Reads keys storagedir0, storagedir1 and so on until the first missing one, skipping
            // duplicates.
            for (int i = 0; ; i++) {
                String dir = pref.getString("storagedir" + i, null);
                if (dir == null) {
                    break;
                }
                if (!list.contains(dir)) {
                    list.add(dir);
                }
            }

            // A non-custom chosen directory always ends up in the list; adding it marks the state
            // dirty.
            if (!isOutputDirCustom) {
                if (!list.contains(outputDir)) {
                    list.add(outputDir);
                    isDirty = true;
                }
            }

            updateList();
            sortList(list);
            saveSettingIfDirty();
        }
    }

    private void saveSettingIfDirty() {
        if (isDirty) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit();
            editor.putString("chosenOutputDir", outputDir);
            editor.putBoolean("isOutputDirCustom", isOutputDirCustom);
            int i;
            for (i = 0; i < list.size(); i++) {
                editor.putString("storagedir" + i, list.get(i));
            }
            // Putting null removes the key just past the end. loadSetting's scan stops there even
            // if a longer earlier list left later keys behind.
            editor.putString("storagedir" + i, null);
            editor.commit();
            isDirty = false;
        }
    }

    @Override
    public void setOutputDirFromList(OutputDir dialogItem) {
        isDirty = true;
        isOutputDirCustom = false;
        // Only the item's path is used; its display name is ignored.
        outputDir = dialogItem.path;
        saveSettingIfDirty();
    }

    @Override
    public OutputDir getOutputDir() {
        return OutputDir.newPath(outputDir);
    }
    @Override
    public OutputDir getDefaultOutputDir() {
        return OutputDir.newPath(defaultDir);
    }
    @Override
    public Pair<Integer, ArrayList<OutputDir>> getStorageDirList() {
        ArrayList<OutputDir> ret = new ArrayList<OutputDir>();
        for (String dir : list) {
            ret.add(OutputDir.newPath(dir));
        }
        // Found through OutputDir equality on the path; the index is -1 if the current directory
        // is not in the list.
        int index = ret.indexOf(getOutputDir());
        return  Pair.create(index, ret);
    }

    private void updateList() {
        // A null result leaves the list unchanged. Each root gets ImageShrink appended before it
        // is compared with saved entries.
        ArrayList<String> storageDirs = StorageLister.getDirs();
        if (storageDirs != null) {
            for (String dir : storageDirs) {
                dir = appendDirName(dir);
                if (!list.contains(dir)) {
                    list.add(dir);
                    isDirty = true;
                }
            }
            sortList(list);
            saveSettingIfDirty();
        }
    }
    /**
     * Sorts case-insensitively, then moves the default to index 0. Because add inserts even when
     * remove found nothing, the default is always first.
     */
    private void sortList(ArrayList<String> list) {
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        list.remove(defaultDir);
        list.add(0, defaultDir);
    }

    /**
     * new File joins the names with the platform separator, so "/sdcard" becomes
     * "/sdcard/ImageShrink".
     */
    private String appendDirName(String dirName) {
        final String OUTPUT_SUBDIR_NAME = "ImageShrink";
        final File file = new File(dirName, OUTPUT_SUBDIR_NAME);
        return file.getPath();
    }


}
