package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;

import app.stats.DebugLog;
import shrink.ShrinkOption;

public class Settings {

    private Context context;

    private boolean advanced;
    private int size;

    private boolean sizeUnset;

    private int dayIdx;
    private int sizeOption;

    private boolean keepGps;
    private boolean keepDate;
    private boolean keepOthers;

    private int fileName;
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

        final SharedPreferences settings_old = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        int version = settings_old.getInt("version", -1);
        if (version != PrefManager.VERSION) {
            putIntPref("version", PrefManager.VERSION);

            setAdvanced(true);
        } else {
            advanced = settings_old.getBoolean("advanced", false);
        }

        int sizet = settings_old.getInt("size", 0);
        if (sizet == 0) {
            sizeUnset = true;
        } else {
            sizeUnset = false;
        }
        size = sizet;

        dayIdx = settings_old.getInt("dayIdx", 0);

        sizeOption = settings_old.getInt("", -1);
        if (sizeOption == -1) {
            sizeOption = settings_old.getInt("", 2);
            if (sizeOption >= 1) {
                sizeOption = 2;
            }
        }

        if (settings_old.contains("keepAllExif")) {
            boolean value = settings_old.getBoolean("keepAllExif", false);
            DebugLog.info("pref", "migrate keepAllExif=" + value);
            if (value) {
                putBooleanPref("keepGps", true);
                putBooleanPref("keepDate", true);
                putBooleanPref("keepOthers", true);
            } else {
                putBooleanPref("keepOthers", false);
            }
            settings_old.edit().remove("keepAllExif").apply();
        }
        keepGps = settings_old.getBoolean("keepGps", false);
        keepDate = settings_old.getBoolean("keepDate", false);
        keepOthers = settings_old.getBoolean("keepOthers", false);

        fileName = settings_old.getInt("fileName", ShrinkOption.FILENAME_TYPE_UNIQDIGIT);

        prevSelectedKeepFileNameType = settings_old.getInt("prevSelectedKeepFileNameType", -1);
        if (prevSelectedKeepFileNameType == -1) {
            if (fileName == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL || fileName == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT) {
                prevSelectedKeepFileNameType = fileName;
            } else {
                prevSelectedKeepFileNameType = ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL;
            }
            putIntPref("prevSelectedKeepFileNameType", prevSelectedKeepFileNameType);
        }

        shouldShowOptionsDialog = settings_old.getBoolean("shouldShowOptionsDialog", false);

        customW = settings_old.getInt("customW", 800);
        customH = settings_old.getInt("customH", 480);

        appImageChooser = ComponentKey.parse(settings_old.getString("appImageChooser", null));
        appSendSingle = ComponentKey.parse(settings_old.getString("appSendSingle", null));
        appSendMulti = ComponentKey.parse(settings_old.getString("appSendMulti", null));
        easySize = settings_old.getInt("easySize", 0);
    }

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

    public void setFileName(int fileName) {
        this.fileName = fileName;
        putIntPref("fileName", fileName);
        DebugLog.info("pref", "fileNameType=" + fileName);
        if (fileName == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL || fileName == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT) {
            this.prevSelectedKeepFileNameType = fileName;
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

    public void setSizeOption(int option) {
        this.sizeOption = option;
        putIntPref("", option);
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

    public int getFileName() {
        return fileName;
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

    public int getSizeOption() {
        return sizeOption;
    }

    public boolean isShouldShowOptionsDialog() {
        return shouldShowOptionsDialog;
    }

    public boolean isSizeUnset() {
        return sizeUnset;
    }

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
