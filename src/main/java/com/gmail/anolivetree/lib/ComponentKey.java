/*
 * Holds an Android component name plus an integer, and converts it to and from a string made of
 * the flattened component, a slash and the integer. parse returns null for any malformed input
 * instead of throwing. create returns null when either name is empty. toString writes the same
 * format that parse reads, so the two round-trip.
 */
package com.gmail.anolivetree.lib;

import android.content.ComponentName;
import android.text.TextUtils;

public class ComponentKey {
    final ComponentName component;
    final int value;

    private ComponentKey(ComponentName component, int value) {
        this.component = component;
        this.value = value;
    }

    public static ComponentKey parse(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Splits on the last slash, not the first, because a flattened component already contains
        // one: "com.a/com.a.Main/3" splits into "com.a/com.a.Main" and "3".
        int index = key.lastIndexOf("/");
        if (index == -1) {
            return null;
        }

        ComponentName comp = ComponentName.unflattenFromString(key.substring(0, index));

        if ((comp == null) || TextUtils.isEmpty(comp.getPackageName()) || TextUtils.isEmpty(comp.getClassName())) {
            return null;
        }

        String value = key.substring(index + 1);
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        int nValue;
        try {
            // Non-numeric text such as "abc", or a number outside the int range, yields null
            // rather than an exception.
            nValue = Integer.parseInt(value);
        } catch (Exception e) {
            return null;
        }

        return new ComponentKey(comp, nValue);
    }

    public static ComponentKey create(String packageName, String className, int value) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            return null;
        }

        return new ComponentKey(new ComponentName(packageName, className), value);
    }

    public String getClassName() {
        return component.getClassName();
    }

    public ComponentName getComponent() {
        return component;
    }

    public String getPackageName() {
        return component.getPackageName();
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return component.flattenToString() + "/" + value;
    }
}
