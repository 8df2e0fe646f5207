/*
 * Builds ordered lists of target image sizes for selection lists and turns them into display
 * labels by index. Each factory starts from either a fixed list of nine standard sizes or three
 * "easy" sizes named from resources, then may add "ask always" or "custom" entries. Entries with
 * -1 for both dimensions carry no size and show only their label. Indices given to the getters are
 * positions in the list as built, so lookups must use a list from the same factory as the labels.
 */
package com.gmail.anolivetree.lib;

import android.content.res.Resources;

import com.gmail.anolivetree.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class SizeOptions implements Serializable {
    private final ArrayList<SizeItem> items;

    private SizeOptions(ArrayList<SizeItem> items) {
        this.items = items;
    }

    /**
     * The custom entry is appended after the nine standard sizes, at index 9, and holds the given
     * width and height.
     */
    public static SizeOptions createWithCustom(Resources res, int width, int height) {
        ArrayList<SizeItem> items = defaultSizes();
        items.add(new SizeItem(width, height, res.getString(R.string.size_custom)));

        return new SizeOptions(items);
    }

    public static SizeOptions createFromEasySizes(Resources res) {
        ArrayList<SizeItem> items = easySizes(res);
        return new SizeOptions(items);
    }

    public static SizeOptions createWithAskAlwaysAndCustom(Resources res) {
        ArrayList<SizeItem> items = defaultSizes();

        // Inserting at 0 shifts every standard size up by one. The result has 11 entries: 0 is
        // ask-always, 1 to 9 are sizes, and 10 is custom. Both extra entries hold -1 dimensions.
        items.add(0, new SizeItem(-1, -1, res.getString(R.string.size_ask_always)));
        items.add(new SizeItem(-1, -1, res.getString(R.string.size_custom)));

        return new SizeOptions(items);
    }

    public static SizeOptions createWithAskAlways(Resources res) {
        ArrayList<SizeItem> items = easySizes(res);

        items.add(0, new SizeItem(-1, -1, res.getString(R.string.size_ask_always)));

        return new SizeOptions(items);
    }

    private static ArrayList<SizeItem> defaultSizes() {
        ArrayList<SizeItem> items = new ArrayList<SizeItem>();

        items.add(new SizeItem(160, 120, ""));
        items.add(new SizeItem(320, 240, ""));
        items.add(new SizeItem(640, 480, ""));
        items.add(new SizeItem(800, 600, ""));
        items.add(new SizeItem(1024, 768, ""));
        items.add(new SizeItem(1280, 1024, ""));
        items.add(new SizeItem(1400, 1050, ""));
        items.add(new SizeItem(1600, 1200, ""));
        items.add(new SizeItem(2048, 1536, ""));

        return items;
    }

    /**
     * Requires the easySize string array to hold at least three names; the labels are matched to
     * the sizes by position.
     */
    private static ArrayList<SizeItem> easySizes(Resources res) {
        String[] names = res.getStringArray(R.array.easySize);

        ArrayList<SizeItem> items = new ArrayList<SizeItem>();

        items.add(new SizeItem(320, 240, names[0]));
        items.add(new SizeItem(640, 480, names[1]));
        items.add(new SizeItem(1024, 768, names[2]));

        return items;
    }

    public CharSequence[] getLabels() {
        CharSequence[] ret = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ret[i] = getLabel(i);
        }
        return ret;
    }

    /**
     * The extra untouched label sits at index items.size() and has no item behind it. getWidth,
     * getHeight and getLabel must not be called with that index.
     */
    public CharSequence[] getLabelsWithUntouched(Resources res) {
        CharSequence[] ret = new CharSequence[items.size() + 1];
        for (int i = 0; i < items.size(); i++) {
            ret[i] = getLabel(i);
        }
        ret[items.size()] = res.getString(R.string.size_option_untouched);
        return ret;
    }

    public int getHeight(int i) {
        return items.get(i).height;
    }

    public String getLabel(int i) {
        SizeItem item = items.get(i);
        int width = item.width;
        int height = item.height;
        // Only items with both dimensions set are formatted. Locale.US keeps the number formatting
        // the same on every device.
        if (width != -1 && height != -1) {
            return String.format(Locale.US, "", item.label, width, height);
        } else {
            return item.label;
        }
    }

    public int getWidth(int i) {
        return items.get(i).width;
    }
}
