/*
 * Process-wide output-directory manager, created on the first call: the Lollipop-and-later
 * implementation or the older one, chosen by SDK version. Later calls return the same instance
 * whatever context is passed.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;

public abstract class OutputDirManager {
    private static OutputDirManager instance;

    public static OutputDirManager getInstance(final Context ctx) {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instance = new OutputDirManager50(ctx);
            } else {
                instance = new OutputDirManager44(ctx);
            }
        }
        return instance;
    }

    public abstract void setOutputDirFromList(OutputDir outputDir);
    public abstract OutputDir getOutputDir();
    public abstract OutputDir getDefaultOutputDir();
    /**
     * The first value of the pair is the index of the current selection in the returned list, as
     * each subclass computes it.
     */
    public abstract Pair<Integer, ArrayList<OutputDir>> getStorageDirList();
}
