/*
 * Loads the app's user preferences from the private "MyPrefsFile" SharedPreferences store once, in
 * the constructor, and then serves them from fields through getters. Each setter updates its field
 * and writes the same key back at once with apply(), so the fields and the stored values stay in
 * step only while writes go through one instance. The constructor also performs one-time upgrades:
 * it turns the advanced flag on when the stored version differs from PrefManager.VERSION, migrates
 * an older combined keepAllExif flag into three separate keep flags, and seeds the remembered
 * keep-original file name type.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;

import app.stats.DebugLog;
import shrink.ShrinkOption;

public class Settings {

    /**
     * Kept so each setter can reopen the same preferences file for its write.
     */
    private Context context;

    private boolean advanced;
    private int size;

    /**
     * Fixed in the constructor only: true when the stored size was 0, the default for an absent
     * key. setSize does not change it.
     */
    private boolean sizeUnset;

    private int dayIdx;
    private int qualityIdx;

    private boolean keepGps;
    private boolean keepDate;
    private boolean keepOthers;

    private int fileNameType;
    /**
     * Last keep-original file name type chosen. It changes only when fileNameType is set to one of
     * the two keep-original types, so it survives a switch to any other type.
     */
    private int prevSelectedKeepFileNameType;
    private boolean shouldShowOptionsDialog;
    private int customW;
    private int customH;

    private ComponentKey appImageChooser;
    private ComponentKey appSendSingle;
    private ComponentKey appSendMulti;
    private int easySize;

    public Settings(Context context) {
        this.context = context;

        final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // A missing key reads as -1, so a fresh install also takes the upgrade branch, stores the
        // current version and turns advanced on.
        int version = prefs.getInt("version", -1);
        if (version != PrefManager.VERSION) {
            putIntPref("version", PrefManager.VERSION);

            setAdvanced(true);
        } else {
            advanced = prefs.getBoolean("advanced", false);
        }

        // A stored 0 and an absent key look the same here; both mark the size as unset.
        int storedSize = prefs.getInt("size", 0);
        if (storedSize == 0) {
            sizeUnset = true;
        } else {
            sizeUnset = false;
        }
        size = storedSize;

        dayIdx = prefs.getInt("dayIdx", 0);

        qualityIdx = prefs.getInt("", -1);
        if (qualityIdx == -1) {
            qualityIdx = prefs.getInt("", 2);
            if (qualityIdx >= 1) {
                qualityIdx = 2;
            }
        }

        // Migration of the old single flag. True turns all three keep flags on; false only turns
        // keepOthers off and leaves keepGps and keepDate as they were stored, or false when
        // absent. Removing the old key makes this run once.
        if (prefs.contains("keepAllExif")) {
            boolean value = prefs.getBoolean("keepAllExif", false);
            DebugLog.info("pref", "migrate keepAllExif=" + value);
            if (value) {
                putBooleanPref("keepGps", true);
                putBooleanPref("keepDate", true);
                putBooleanPref("keepOthers", true);
            } else {
                putBooleanPref("keepOthers", false);
            }
            prefs.edit().remove("keepAllExif").apply();
        }
        // apply() updates the in-memory preferences at once, so these reads already see any values
        // just written by the migration above.
        keepGps = prefs.getBoolean("keepGps", false);
        keepDate = prefs.getBoolean("keepDate", false);
        keepOthers = prefs.getBoolean("keepOthers", false);

        // Defaults to the unique-digit naming type when nothing is stored.
        fileNameType = prefs.getInt("fileName", ShrinkOption.FILENAME_TYPE_UNIQDIGIT);

        prevSelectedKeepFileNameType = prefs.getInt("prevSelectedKeepFileNameType", -1);
        // -1 means never stored. It is seeded from the current type if that is a keep-original
        // type, else from FILENAME_TYPE_KEEP_ORIGINAL, and written back so seeding happens only
        // once.
        if (prevSelectedKeepFileNameType == -1) {
            if (fileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL || fileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT) {
                prevSelectedKeepFileNameType = fileNameType;
            } else {
                prevSelectedKeepFileNameType = ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL;
            }
            putIntPref("prevSelectedKeepFileNameType", prevSelectedKeepFileNameType);
        }

        shouldShowOptionsDialog = prefs.getBoolean("shouldShowOptionsDialog", false);

        // A missing custom size defaults to 800 by 480.
        customW = prefs.getInt("customW", 800);
        customH = prefs.getInt("customH", 480);

        appImageChooser = ComponentKey.parse(prefs.getString("appImageChooser", null));
        appSendSingle = ComponentKey.parse(prefs.getString("appSendSingle", null));
        appSendMulti = ComponentKey.parse(prefs.getString("appSendMulti", null));
        easySize = prefs.getInt("easySize", 0);
    }

    /**
     * Writes one boolean key. apply() saves to disk in the background and reports no failure.
     */
    private void putBooleanPref(String key, boolean value) {
        SharedPreferences setting = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putIntPref(String key, int value) {
        SharedPreferences setting = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    private void putStringPref(String key, String value) {
        SharedPreferences setting = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Besides storing the type, remembers it as the last keep-original choice when it is one of
     * the two keep-original types. Any other type leaves that memory unchanged.
     */
    public void setFileNameType(int fileNameType) {
        this.fileNameType = fileNameType;
        putIntPref("fileName", fileNameType);
        DebugLog.info("pref", "fileNameType=" + fileNameType);
        if (fileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL || fileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT) {
            this.prevSelectedKeepFileNameType = fileNameType;
            putIntPref("prevSelectedKeepFileNameType", this.prevSelectedKeepFileNameType);
        }
    }

    public void setSize(int size) {
        this.size = size;
        putIntPref("size", size);
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
        putBooleanPref("advanced", advanced);
    }

    public void setKeepDate(boolean keepDate) {
        this.keepDate = keepDate;
        putBooleanPref("keepDate", keepDate);
    }

    public void setKeepGps(boolean keepGps) {
        this.keepGps = keepGps;
        putBooleanPref("keepGps", keepGps);
    }

    public void setKeepOthers(boolean keepOthers) {
        this.keepOthers = keepOthers;
        putBooleanPref("keepOthers", keepOthers);
    }

    public void setQualityIdx(int qualityIdx) {
        this.qualityIdx = qualityIdx;
        putIntPref("", qualityIdx);
    }

    public void setShouldShowOptionsDialog(boolean should) {
        shouldShowOptionsDialog = should;
        putBooleanPref("shouldShowOptionsDialog", should);
    }

    public ComponentKey getImageChooser() {
        return appImageChooser;
    }

    public ComponentKey getSendMulti() {
        return appSendMulti;
    }

    public ComponentKey getSendSingle() {
        return appSendSingle;
    }

    public int getCustomH() {
        return customH;
    }

    public int getCustomW() {
        return customW;
    }

    public int getDayIdx() {
        return dayIdx;
    }

    public int getEasySize() {
        return easySize;
    }

    public int getFileNameType() {
        return fileNameType;
    }

    public int getSize() {
        return size;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public boolean isKeepDate() {
        return keepDate;
    }

    public boolean isKeepGps() {
        return keepGps;
    }

    public boolean isKeepOthers() {
        return keepOthers;
    }

    public int getPrevSelectedKeepFileNameType() {
        return prevSelectedKeepFileNameType;
    }

    public int getQualityIdx() {
        return qualityIdx;
    }

    public boolean isShouldShowOptionsDialog() {
        return shouldShowOptionsDialog;
    }

    public boolean isSizeUnset() {
        return sizeUnset;
    }

    /**
     * A null component stores a null string. SharedPreferences treats this as removing the key, so
     * the next load passes null to ComponentKey.parse.
     */
    public void setImageChooser(ComponentKey comp) {
        appImageChooser = comp;
        putStringPref("appImageChooser", comp != null ? comp.toString() : null);
    }

    public void setSendMulti(ComponentKey comp) {
        appSendMulti = comp;
        putStringPref("appSendMulti", comp != null ? comp.toString() : null);
    }

    public void setSendSingle(ComponentKey comp) {
        appSendSingle = comp;
        putStringPref("appSendSingle", comp != null ? comp.toString() : null);
    }

    /**
     * Both dimensions go into one editor, so they are applied together rather than as two separate
     * writes.
     */
    public void setCustomSize(int w, int h) {
        this.customW = w;
        this.customH = h;

        SharedPreferences setting = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putInt("customW", customW);
        editor.putInt("customH", customH);

        editor.apply();
    }

    public void setDayIdx(int dayIdx) {
        this.dayIdx = dayIdx;
        putIntPref("dayIdx", dayIdx);
    }

    public void setEasySize(int easySize) {
        this.easySize = easySize;
        putIntPref("easySize", easySize);
    }
}
