/*
 * Serializable value for an output location: either a content URI string with a display name, or a
 * filesystem path that also serves as its name. Each factory fills only the field that matches the
 * type and leaves the other null.
 */
package com.gmail.anolivetree.lib;

import android.net.Uri;

import java.io.Serializable;

public class OutputDir implements Serializable {
    public static enum Type {
        URI, PATH;
    }
    public final String displayName;
    public Type type;
    public final String uri;
    public final String path;

    public static OutputDir newOutputUri(String displayName, Uri uri) {
        return new OutputDir(displayName, Type.URI, uri.toString(), null);
    }

    public static OutputDir newPath(String path) {
        return new OutputDir(path, Type.PATH, null, path);
    }

    public OutputDir(String displayName, Type type, String uri, String path) {
        this.displayName = displayName;
        this.type = type;
        this.uri = uri;
        this.path = path;
    }

    /**
     * Compares all four fields, with null equal only to null. This lets the managers find the
     * current selection in a list with indexOf.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OutputDir outputDir = (OutputDir) o;

        if (displayName != null ? !displayName.equals(outputDir.displayName) : outputDir.displayName != null)
            return false;
        if (type != outputDir.type) return false;
        if (uri != null ? !uri.equals(outputDir.uri) : outputDir.uri != null) return false;
        return !(path != null ? !path.equals(outputDir.path) : outputDir.path != null);

    }

    /**
     * Returns only the display name, so a URI entry and a path entry can print the same text.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
