package com.gmail.anolivetree.lib;

import java.io.Serializable;

/**
 * One entry of a size list: a width and height in pixels and its label. -1 by -1 marks an entry
 * without a size of its own, such as "ask always" or a custom size not known yet.
 */
public class SizeItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;
    public final String label;

    public SizeItem(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }
}
