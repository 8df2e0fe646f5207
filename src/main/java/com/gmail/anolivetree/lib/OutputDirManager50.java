/*
 * Manages the output directory on Lollipop and later: a fixed default path under external storage
 * plus up to five recently chosen content URIs. The URI list and the selected URI are saved in
 * SharedPreferences "PREF" and reloaded on construction. Choosing a path item only clears the
 * saved URI, so after reloading the default is selected.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

public class OutputDirManager50 extends OutputDirManager {
    final OutputDir defaultDir;
    final Context ctx;
    /**
     * Ordered oldest first and newest last; addToBottom keeps URIs unique.
     */
    final ArrayList<OutputDir> uriList = new ArrayList<OutputDir>();
    OutputDir selected;
    static final int MAX_URIS = 5;

    public OutputDirManager50(Context ctx) {
        defaultDir = OutputDir.newPath(appendDirName(Environment.getExternalStorageDirectory().getPath()));
        this.ctx = ctx;
        loadSetting();
    }

    private void loadSetting() {
        uriList.clear();
        SharedPreferences pref =  ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);

        // Reads pairs from index 0 until either the URI or the name is missing or empty.
        for (int i = 0; ; i++) {
            String outputDirUri = pref.getString("outputDirUri" + i, null);
            String outputDirName = pref.getString("outputDirName" + i, null);
            if (TextUtils.isEmpty(outputDirUri) || TextUtils.isEmpty(outputDirName)) {
                break;
            }
            Uri uri = Uri.parse(outputDirUri);
            addToBottom(OutputDir.newOutputUri(outputDirName, uri));
        }

        // The default stays selected unless the saved URI matches a list entry; a saved URI not in
        // the list falls back to the default.
        selected = defaultDir;
        String selectedUri = pref.getString("outputDirUriSelected", null);
        if (!TextUtils.isEmpty(selectedUri)) {
            for (int i = 0; i < uriList.size(); i++) {
                if (uriList.get(i).uri.equals(selectedUri)) {
                    selected = uriList.get(i);
                    break;
                }
            }
        }
    }

    /**
     * An entry with the same URI is removed and the new object is appended, so the newer display
     * name wins.
     */
    private void addToBottom(OutputDir outputDir) {
        for (int i = 0; i < uriList.size(); i++) {
            if (uriList.get(i).uri.equals(outputDir.uri)) {
                uriList.remove(i);
                break;
            }
        }
        uriList.add(outputDir);
    }

    @Override
    public void setOutputDirFromList(OutputDir dialogItem) {
        SharedPreferences pref = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        this.selected = dialogItem;

        if (dialogItem.type == OutputDir.Type.URI) {
            addToBottom(dialogItem);

            // remove oldest uri from list if necessary
            while (uriList.size() > MAX_URIS) {
                uriList.remove(0);
            }
            // save list
            for (int i = 0; i < uriList.size(); i++) {
                OutputDir outputDir = uriList.get(i);
                editor.putString("outputDirUri" + i, outputDir.uri);
                editor.putString("outputDirName" + i, outputDir.displayName);
            }

            // save selected
            editor.putString("outputDirUriSelected", dialogItem.uri);
        } else {
            // With the saved selection removed, the next load selects the default; the in-memory
            // selection stays on the chosen path.
            editor.remove("outputDirUriSelected");
        }
        editor.apply();
    }

    @Override
    public OutputDir getOutputDir() {
        return selected;
    }

    @Override
    public OutputDir getDefaultOutputDir() {
        return defaultDir;
    }

    @Override
    public Pair<Integer, ArrayList<OutputDir>> getStorageDirList() {
        ArrayList<OutputDir> ret = new ArrayList<OutputDir>();
        ret.add(defaultDir);
        // newest uri comes right after the default dir
        for (int i = 0; i < uriList.size(); i++) {
            // Inserting each entry at index 1 reverses the order, so uriList [A, B, C] becomes
            // [default, C, B, A].
            ret.add(1, uriList.get(i));
        }
        // Uses OutputDir.equals; when the selection is not found, index 0, the default, is
        // reported.
        int index = ret.indexOf(selected);
        if (index < 0) {
            index = 0;
        }
        return  Pair.create(index, ret);
    }

    private String appendDirName(String dirName) {
        final String OUTPUT_SUBDIR_NAME = "ImageShrink";
        // Joins with the platform separator, so "/sdcard" becomes "/sdcard/ImageShrink".
        final File file = new File(dirName,  OUTPUT_SUBDIR_NAME);
        return file.getPath();
    }


}
