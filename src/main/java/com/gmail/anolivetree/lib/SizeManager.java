/*
 * Builds ordered lists of sizes, each a width, height and label, that back size pickers, and turns
 * them into display strings. Setting lists add an ask-always entry at index 0 and, in advanced
 * form, a custom entry whose -1 size marks it as having no fixed size, while the runtime advanced
 * list ends with the real custom width and height. Because of the extra first entry, setting index
 * i names the same fixed size as runtime index i-1: VGA is 3 in the advanced setting list and 2 in
 * the runtime one.
 */
package com.gmail.anolivetree.lib;

import android.content.res.Resources;

import com.gmail.anolivetree.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SizeManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ArrayList<SizeItem> list;

    public static SizeManager createSettingAdvanced(Resources res) {
        ArrayList<SizeItem> list = newAdvancedItems();
        list.add(0, new SizeItem(-1, -1, res.getString(R.string.size_ask_always)));
        list.add(new SizeItem(-1, -1, res.getString(R.string.size_custom)));
        return new SizeManager(list);
    }

    public static SizeManager createSettingEasy(Resources res) {
        ArrayList<SizeItem> list = newEasyItems(res);
        list.add(0, new SizeItem(-1, -1, res.getString(R.string.size_ask_always)));
        return new SizeManager(list);
    }

    public static SizeManager createRuntimeAdvanced(Resources res, int customW, int customH) {
        ArrayList<SizeItem> list = newAdvancedItems();
        list.add(new SizeItem(customW, customH, res.getString(R.string.size_custom)));
        return new SizeManager(list);
    }

    public static SizeManager createRuntimeEasy(Resources res) {
        ArrayList<SizeItem> list = newEasyItems(res);
        return new SizeManager(list);
    }

    private SizeManager(ArrayList<SizeItem> list) {
        this.list = list;
    }

    private static ArrayList<SizeItem> newAdvancedItems() {
        ArrayList<SizeItem> list = new ArrayList<>();
        list.add(new SizeItem(160, 120, "QQVGA"));
        list.add(new SizeItem(320, 240, "QVGA"));
        list.add(new SizeItem(640, 480, "VGA"));
        list.add(new SizeItem(800, 600, "SVGA"));
        list.add(new SizeItem(1024, 768, "XGA"));
        list.add(new SizeItem(1280, 1024, "SXGA"));
        list.add(new SizeItem(1400, 1050, "SXGA+"));
        list.add(new SizeItem(1600, 1200, "UXGA"));
        list.add(new SizeItem(2048, 1536, "QXGA"));
        return list;
    }

    private static ArrayList<SizeItem> newEasyItems(Resources res) {
        String[] names = res.getStringArray(R.array.easySize);
        ArrayList<SizeItem> list = new ArrayList<>();
        // Needs at least three names in the string array; fewer throws
        // ArrayIndexOutOfBoundsException.
        list.add(new SizeItem(320, 240, names[0]));
        list.add(new SizeItem(640, 480, names[1]));
        list.add(new SizeItem(1024, 768, names[2]));
        return list;
    }

    /**
     * Shifts every existing index up by one, so an index saved earlier then points at a different
     * entry.
     */
    public void prependSizeItem(int w, int h, String name) {
        list.add(0, new SizeItem(w, h, name));
    }

    public void appendSizeItem(int w, int h, String name) {
        list.add(new SizeItem(w, h, name));
    }

    public String getItemString(int index) {
        SizeItem item = list.get(index);
        // A -1 in either dimension marks an entry without a size and shows only its label;
        // otherwise VGA shows as "VGA (640x480)".
        return item.width != -1 && item.height != -1 ?
                String.format("%s (%dx%d)", item.label, item.width, item.height) : item.label;
    }

    public int getItemWidth(int index) {
        return list.get(index).width;
    }

    public int getItemHeight(int index) {
        return list.get(index).height;
    }

    public CharSequence[] getCharSequence() {
        CharSequence[] ret = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = getItemString(i);
        }
        return ret;
    }

    public CharSequence[] getCharSequenceWithUntouched(Resources res) {
        CharSequence[] ret = new CharSequence[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = getItemString(i);
        }
        // The extra label sits at index list.size(), one past the last size, so that index has no
        // width or height in this list.
        ret[list.size()] = res.getString(R.string.size_option_untouched);
        return ret;
    }
}
