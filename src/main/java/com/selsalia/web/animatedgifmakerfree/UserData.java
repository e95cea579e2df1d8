/*
 * Keeps the app's int settings (display size, ad count, sort order, frame delay and loop count) in
 * one private SharedPreferences file, and checks typed delay and loop text against their ranges.
 * Each load returns a constant from Const when its key was never written. Each save commits with
 * apply, which changes the in-memory values at once and writes to disk in the background, so a
 * load straight after a save already sees the new value. The display-size methods copy between the
 * file and the static DisplaySize holder in both directions.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * 設定値の保存・読込クラス
 *
 */
public class UserData implements Const {
    /**
     * Every key lives under this one file name, so changing it makes all saved settings read as
     * unset.
     */
    static final String PREF_NAME = "UserData";
    static final String KEY_WIDTH = "width";
    static final String KEY_HEIGHT = "height";
    static final String KEY_INCH = "inch";
    static final String KEY_AD = "ad";
    static final String KEY_SORT = "sort";
    static final String KEY_DELAY = "delay";
    static final String KEY_LOOP = "loop";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Fills DisplaySize and returns true when a size has been saved before.
     */
    public static boolean loadDisplaySize(Context context) {
        SharedPreferences pref = getPref(context);
        // Only width is tested, so a file that holds width but not height or inch fills those two
        // with 0.
        if (!pref.contains(KEY_WIDTH)) {
            return false;
        }
        DisplaySize.setSize(pref.getInt(KEY_WIDTH, 0), pref.getInt(KEY_HEIGHT, 0));
        DisplaySize.setInch(pref.getInt(KEY_INCH, 0));
        return true;
    }

    public static void saveDisplaySize(Context context) {
        getPref(context).edit()
                .putInt(KEY_WIDTH, DisplaySize.getWidth())
                .putInt(KEY_HEIGHT, DisplaySize.getHeight())
                .putInt(KEY_INCH, DisplaySize.getInch())
                .apply();
    }

    public static int loadAD(Context context) {
        return getPref(context).getInt(KEY_AD, DEFAULT_AD);
    }

    public static void saveAD(Context context, int count) {
        getPref(context).edit().putInt(KEY_AD, count).apply();
    }

    public static int loadSort(Context context) {
        return getPref(context).getInt(KEY_SORT, SORT_TITLE_ASC);
    }

    public static void saveSort(Context context, int sort) {
        getPref(context).edit().putInt(KEY_SORT, sort).apply();
    }

    public static int loadDelay(Context context) {
        return getPref(context).getInt(KEY_DELAY, DELAY_DEFAULT);
    }

    public static void saveDelay(Context context, int delay) {
        getPref(context).edit().putInt(KEY_DELAY, delay).apply();
    }

    public static int loadLoop(Context context) {
        return getPref(context).getInt(KEY_LOOP, LOOP_DEFAULT);
    }

    public static void saveLoop(Context context, int loop) {
        getPref(context).edit().putInt(KEY_LOOP, loop).apply();
    }

    /**
     * Returns the delay when it is a number from DELAY_MIN to DELAY_MAX, else DELAY_ERROR.
     */
    public static int checkDelay(String text) {
        return check(text, DELAY_MIN, DELAY_MAX, DELAY_ERROR);
    }

    /**
     * Returns the loop count when it is a number from LOOP_MIN to LOOP_MAX, else LOOP_ERROR.
     */
    public static int checkLoop(String text) {
        return check(text, LOOP_MIN, LOOP_MAX, LOOP_ERROR);
    }

    /**
     * Both bounds are inclusive. parseInt throws for null, empty, non-digit or out-of-int text,
     * and the catch turns that into the error value, just as a number outside min..max is turned;
     * for example "abc" and, with min 1, "0" both return error.
     */
    private static int check(String text, int min, int max, int error) {
        try {
            int value = Integer.parseInt(text);
            if (min <= value && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
        }
        return error;
    }
}
