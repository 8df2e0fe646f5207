package app.parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor fills slot 0 with a plain null, so real entries start at index 1. Explicit nulls
 * are stored as nullSentinel, which lets isNullAt tell them apart.
 */
public final class SentinelList {

    private static final Object nullSentinel = new Object();
    private final List<Object> list = new ArrayList<>();

    public SentinelList() {
        this.add(null);
    }

    public boolean hasIndex(int index) {
        return index < this.list.size();
    }

    public <T> T get(int index) {
        return (T) this.list.get(index);
    }

    /**
     * Matches by identity, not equals. Returns -1 when the object is absent, and indexOf(null)
     * finds slot 0.
     */
    public int indexOf(Object obj) {
        for (int index = 0; index < this.list.size(); index++) {
            if (this.list.get(index) == obj) {
                return index;
            }
        }

        return 0xFFFFFFFF;
    }

    public boolean isNullAt(int index) {
        return this.list.get(index) == nullSentinel;
    }

    public int add(Object obj) {
        this.list.add(obj);
        return this.list.size() - 1;
    }

    /**
     * Replaces an existing slot, or appends when index equals size. A larger index throws.
     */
    public void set(int index, Object obj) {
        if (this.list.size() > index) {
            this.list.remove(index);
        }
        this.list.add(index, obj);
    }

    public int addNull() {
        return add(nullSentinel);
    }
}
