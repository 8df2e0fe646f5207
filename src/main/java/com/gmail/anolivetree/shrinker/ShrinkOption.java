package com.gmail.anolivetree.shrinker;

import com.gmail.anolivetree.lib.OutputDir;

import java.io.Serializable;

public class ShrinkOption implements Serializable {
    /**
     * Naming modes read by Shrink.makeFileName; UNIQDIGIT and unknown values get a timestamp name.
     */
    public static final int FILENAME_TYPE_UNIQDIGIT = 1;
    public static final int FILENAME_TYPE_KEEP_ORIGINAL = 2;
    /**
     * Keeps a ".jpeg" extension and overwrites an existing file.
     */
    public static final int FILENAME_TYPE_KEEP_ORIGINAL_STRICT = 3;  // allow overwrite
    private static final long serialVersionUID = 1L;
    public int maxw;
    public int maxh;
    public int quality;
    public int deleteSecs;
    public OutputDir outputPath;
    public boolean keepGps;
    public boolean keepDate;
    public boolean keepOthers;
    public int fileNameType;
}
