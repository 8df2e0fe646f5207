/*
 * Keeps a most-recently-used list of named output directories and the selected one, mirrored into
 * the "PREF" shared preferences as numbered outputDirUriN/outputDirNameN pairs plus
 * outputDirUriSelected. The constructor loads the list. setSelected moves the chosen entry to the
 * end, trims the oldest entries beyond OutputDirManager50.MAX_URIS and rewrites the pairs.
 * getDirsWithIndex hands out the list newest first, together with the selected position.
 * getInstance keeps one shared instance built from the first context it receives.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

public class OutputDirStore {
    private static OutputDirStore instance;

    SharedPreferences prefs;
    final ArrayList<NamedUri> dirs = new ArrayList<>();
    NamedUri selected;

    /**
     * An existing entry with the same URI is removed before appending, so each URI appears once
     * and the latest use sits at the end.
     */
    private void addDir(NamedUri dir) {
        for(int index=0; index < dirs.size(); index++) {
            if (dirs.get(index).uri.equals(dir.uri)) {
                dirs.remove(index);
                break;
            }
        }
        dirs.add(dir);
    }

    public static OutputDirStore getInstance(Context context) {
        if (instance == null) {
            instance = new OutputDirStore(context);
        }
        return instance;
    }

    public OutputDirStore(Context context) {
        prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        dirs.clear();

        int numDirs = 0;
        // Reads indices upward from 0 and stops at the first missing or empty pair, so a gap ends
        // the list.
        for (; ; ) {
            String subUriStr = prefs.getString("outputDirUri" + numDirs, null);
            String subUriName = prefs.getString("outputDirName" + numDirs, null);

            if (TextUtils.isEmpty(subUriStr) || TextUtils.isEmpty(subUriName))
                break;

            Uri subUri = Uri.parse(subUriStr);
            addDir(new NamedUri(subUriName, subUri.toString()));

            numDirs++;
        }

        selected = null;
        // The saved selection is restored only if its URI is still among the loaded entries;
        // otherwise selected stays null.
        String subUriSelected = prefs.getString("outputDirUriSelected", null);
        if (!TextUtils.isEmpty(subUriSelected)) {
            for(int index=0; index < dirs.size(); index++) {
                if (dirs.get(index).uri.equals(subUriSelected)) {
                    selected = dirs.get(index);
                    break;
                }
            }
        }
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();

        for (int index = 0; index < OutputDirManager50.MAX_URIS; index++) {
            editor.remove("outputDirUri" + index);
            editor.remove("outputDirName" + index);
        }
        editor.remove("outputDirUriSelected");
        editor.apply();
        dirs.clear();
        selected = null;
    }

    public NamedUri getSelected() {
        return selected;
    }

    public Pair<Integer, ArrayList<NamedUri>> getDirsWithIndex() {
        ArrayList<NamedUri> listForAdapter = new ArrayList<>();
        for (int index = 0; index < dirs.size(); index++) {
            // Inserting at 0 reverses the order, so stored [a, b, c] becomes [c, b, a]; indexOf
            // gives -1 when nothing is selected.
            listForAdapter.add(0, dirs.get(index));
        }
        return Pair.create(listForAdapter.indexOf(selected), listForAdapter);
    }

    public void setSelected(NamedUri dir) {
        SharedPreferences.Editor editor = prefs.edit();

        selected = dir;
        if (dir != null) {
            addDir(dir);
            // Removing from index 0 drops the oldest entries, because addDir appends the newest
            // last.
            while (dirs.size() > OutputDirManager50.MAX_URIS) {
                dirs.remove(0);
            }

            for (int index = 0; index < dirs.size(); index++) {
                NamedUri item = dirs.get(index);
                editor.putString("outputDirUri" + index, item.uri);
                editor.putString("outputDirName" + index, item.name);
            }
            editor.putString("outputDirUriSelected", dir.uri);
        } else {
            // Clearing the selection leaves the stored directory list untouched.
            editor.remove("outputDirUriSelected");
        }

        editor.apply();
    }
}
