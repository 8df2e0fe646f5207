/*
 * Keeps the app's user settings in memory and mirrors each change into one private
 * SharedPreferences file. The constructor loads every value once and also runs one-time
 * migrations: a version check that turns advanced mode on, reading the old quality key when "Q2"
 * is absent, splitting "keepAllExif" into three flags, and seeding the last keep-original file
 * name type. After that, getters only return the cached fields. Each setter updates its field and
 * then writes its key synchronously, so the file and the fields stay equal as long as writes go
 * through this instance.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.gmail.anolivetree.util.Logger;

import shrink.ShrinkOption;

public class PrefManager
{
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Compared with the stored "version" key; when they differ the constructor turns advanced mode
     * on, so raising this number forces advanced mode once for every existing user.
     */
    static final int VERSION = 2;

    private Context mContext;
    private boolean mIsAdvancedMode;
    private boolean mShouldAskSize;
    private int mImageSizeIdx;
    private int mEasyImageSizeIdx;
    private int mDayIdx;
    private int mQualityIdx;
    private boolean mKeepGps;
    private boolean mKeepDate;
    private boolean mKeepOthers;
    private int mFileNameType;
    /**
     * Holds one of the two keep-original types and is not changed when another file name type is
     * chosen.
     */
    private int mPrevSelectedKeepFileNameType;
    private boolean mShouldAskOptions;
    private int mCustomWidth, mCustomHeight;
    private ComponentKey mAppImageChooser;
    private ComponentKey mAppSendSingle;
    private ComponentKey mAppSendMulti;

    public PrefManager(Context context)
    {
        mContext = context;
        // All reads and writes use the same file name.
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key reads as -1, so a fresh install also takes the first-run branch.
        int ver = settings.getInt("version", -1);
        if (ver != VERSION)  // first run with this preference version
        {
            saveInt("version", VERSION);
            // Goes through the setter so advanced=true is also written, and later runs read it
            // back in the else branch.
            setIsAdvancedMode(true);
        }
        else
        {
            mIsAdvancedMode = settings.getBoolean("advanced", false);
        }

        int imagesize = settings.getInt("size", 0);
        // A stored size index of 0 means no size was chosen, which sets the ask flag; index 0 is
        // where SizeManager's setting lists put their ask-always entry.
        if (imagesize == 0) {
            mShouldAskSize = true;
        } else {
            mShouldAskSize = false;
        }
        mImageSizeIdx = imagesize;

        mDayIdx = settings.getInt("dayIdx", 0);

        // fall back to the old "Q" key when "Q2" has not been saved yet
        mQualityIdx = settings.getInt("Q2", -1);
        // -1 means "Q2" was never written; the old "Q" value is then mapped so 0 stays 0 and 1 or
        // more becomes 2 (stored Q=3 gives 2, a missing "Q" gives 2); nothing is written back
        // until setQualityIdx runs.
        if (mQualityIdx == -1) {
            mQualityIdx = settings.getInt("Q", 2);
            if (mQualityIdx >= 1) {
                mQualityIdx = 2;
            }
        }
        // One-time migration: true turns all three keep flags on, false turns only keepOthers off
        // and leaves keepGps and keepDate as stored; removing the key stops it running again, and
        // the reads below see the committed values.
        if (settings.contains("keepAllExif")) {
            boolean keepAllExif = settings.getBoolean("keepAllExif", false);
            Logger.i("pref", "migrate keepAllExif=" + keepAllExif);
            if (keepAllExif) {
                saveBoolean("keepGps", true);
                saveBoolean("keepDate", true);
                saveBoolean("keepOthers", true);
            } else {
                saveBoolean("keepOthers", false);
            }
            settings.edit().remove("keepAllExif").apply();
        }
        mKeepGps = settings.getBoolean("keepGps", false);
        mKeepDate = settings.getBoolean("keepDate", false);
        mKeepOthers = settings.getBoolean("keepOthers", false);
        mFileNameType = settings.getInt("fileName", ShrinkOption.FILENAME_TYPE_UNIQDIGIT);

        // -1 means the key is absent; the value is seeded from the current type when it is a
        // keep-original type, otherwise KEEP_ORIGINAL, and saved so later runs read it directly.
        mPrevSelectedKeepFileNameType = settings.getInt("prevSelectedKeepFileNameType", -1);
        if (mPrevSelectedKeepFileNameType == -1) {
            if ((mFileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL) || (mFileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT)) {
                mPrevSelectedKeepFileNameType = mFileNameType;
            } else {
                mPrevSelectedKeepFileNameType = ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL;
            }
            saveInt("prevSelectedKeepFileNameType", mPrevSelectedKeepFileNameType);
        }

        mShouldAskOptions = settings.getBoolean("shouldShowOptionsDialog", false);
        mCustomWidth = settings.getInt("customW", 800);
        mCustomHeight = settings.getInt("customH", 480);
        mAppImageChooser = ComponentKey.parse(settings.getString("appImageChooser", null));
        mAppSendSingle = ComponentKey.parse(settings.getString("appSendSingle", null));
        mAppSendMulti = ComponentKey.parse(settings.getString("appSendMulti", null));
        mEasyImageSizeIdx = settings.getInt("easySize", 0);
    }

    public boolean getIsAdvancedMode()
    {
        return mIsAdvancedMode;
    }

    public void setIsAdvancedMode(boolean isAdvancedMode)
    {
        mIsAdvancedMode = isAdvancedMode;
        saveBoolean("advanced", mIsAdvancedMode);
    }

    /**
     * Set once in the constructor from the stored size; setImageSizeIdx does not change it, so a
     * new index is reflected only by a new PrefManager.
     */
    public boolean getShouldAskSize()
    {
        return mShouldAskSize;
    }

    public void setImageSizeIdx(int imageSizeIdx)
    {
        mImageSizeIdx = imageSizeIdx;
        saveInt("size", mImageSizeIdx);
    }

    public int getImageSizeIdx()
    {
        return mImageSizeIdx;
    }

    public void setDayIdx(int dayIdx)
    {
        mDayIdx = dayIdx;
        saveInt("dayIdx", mDayIdx);
    }

    public int getDayIdx()
    {
        return mDayIdx;
    }

    public void setQualityIdx(int qualityIdx)
    {
        mQualityIdx = qualityIdx;
        saveInt("Q2", mQualityIdx);
    }

    public int getQualityIdx()
    {
        return mQualityIdx;
    }

    public void setKeepGps(boolean keepGps)
    {
        mKeepGps = keepGps;
        saveBoolean("keepGps", mKeepGps);
    }

    public boolean getKeepGps()
    {
        return mKeepGps;
    }

    public void setKeepDate(boolean keepDate)
    {
        mKeepDate = keepDate;
        saveBoolean("keepDate", mKeepDate);
    }

    public boolean getKeepDate()
    {
        return mKeepDate;
    }

    public void setKeepOthers(boolean keepOthers)
    {
        mKeepOthers = keepOthers;
        saveBoolean("keepOthers", mKeepOthers);
    }

    public boolean getKeepOthers()
    {
        return mKeepOthers;
    }

    public void setFileNameType(int fileNameType)
    {
        mFileNameType = fileNameType;
        saveInt("fileName", mFileNameType);
        Logger.i("pref","fileNameType=" + fileNameType);
        // Only the keep-original types are remembered, so switching away keeps the last such
        // choice available from getPrevSelectedKeepFileNameType.
        if ((fileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL) || (fileNameType == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT)) {
            mPrevSelectedKeepFileNameType = fileNameType;
            saveInt("prevSelectedKeepFileNameType", fileNameType);
        }
    }

    public int getFileNameType()
    {
        return mFileNameType;
    }

    public int getPrevSelectedKeepFileNameType() {
        return mPrevSelectedKeepFileNameType;
    }

    public void setShouldAskOptions(boolean shouldAskOptions)
    {
        mShouldAskOptions = shouldAskOptions;
        saveBoolean("shouldShowOptionsDialog", mShouldAskOptions);
    }

    public boolean getShouldAskOptions()
    {
        return mShouldAskOptions;
    }

    public void setCustomSize(int w, int h)
    {
        mCustomWidth = w;
        mCustomHeight = h;

        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("customW", mCustomWidth);
        editor.putInt("customH", mCustomHeight);
        // Both sizes go through one editor and one commit, so they are written together.
        editor.commit();
    }

    public int getCustomWidth()
    {
        return mCustomWidth;
    }

    public int getCustomHeight()
    {
        return mCustomHeight;
    }

    public void setAppImageChooser(ComponentKey app) {
        mAppImageChooser = app;
        // A null app is stored as null rather than calling toString on it.
        saveString("appImageChooser", app != null ? app.toString() : null);
    }

    public ComponentKey getAppImagechooser() {
        return mAppImageChooser;
    }

    public void setAppSendSingle(ComponentKey app) {
        mAppSendSingle = app;
        saveString("appSendSingle", app != null? app.toString() : null);
    }

    public ComponentKey getAppSendSingle() {
        return mAppSendSingle;
    }

    public void setAppSendMulti(ComponentKey app) {
        mAppSendMulti = app;
        saveString("appSendMulti", app != null ? app.toString() : null);
    }

    public ComponentKey getAppSendMulti() {
        return mAppSendMulti;
    }

    public void setEasyImageSizeIdx(int easyImageSizeIdx) {
        mEasyImageSizeIdx = easyImageSizeIdx;
        saveInt("easySize", mEasyImageSizeIdx);
    }

    public int getEasyImageSizeIdx() {
        return mEasyImageSizeIdx;
    }

    /**
     * Each helper reopens the same file and uses commit(), which finishes the write before
     * returning, so a read right after a save sees the new value.
     */
    private void saveBoolean(String name, boolean value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    private void saveInt(String name, int value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    private void saveString(String name, String value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }
}
