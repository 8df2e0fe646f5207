package shrink;

import com.gmail.anolivetree.lib.NamedUri;

import java.io.Serializable;

public class ShrinkOption implements Serializable {
    /**
     * Naming modes read by ImageUtils.buildFileSpec; UNIQDIGIT and unknown values get a timestamp name.
     */
    public static final int FILENAME_TYPE_UNIQDIGIT = 1;
    public static final int FILENAME_TYPE_KEEP_ORIGINAL = 2;
    /**
     * Keeps a ".jpeg" extension and overwrites an existing file.
     */
    public static final int FILENAME_TYPE_KEEP_ORIGINAL_STRICT = 3;  // allow overwrite
    private static final long serialVersionUID = 1L;
    public int width;
    public int height;
    public int quality;
    public int ageSeconds;
    public NamedUri outputPath;
    public boolean keepGps;
    public boolean keepDate;
    public boolean keepOthers;
    public int fileNameType;
}
