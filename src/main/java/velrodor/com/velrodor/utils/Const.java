/*
 * Persists the app's playback and settings state as key-value pairs in one private preferences
 * file, and also holds a few plain static fields that live only in memory. Each setter and getter
 * pair opens the file named by TENTKOTTA, so all of them share one store, and a value written by a
 * setter is read back by the getter that uses the same key string. Setters write through commit,
 * which blocks the calling thread until the write finishes and returns whether it succeeded. Most
 * string getters fall back to null and the int getters fall back to 0 when a key has never been
 * written.
 */
package velrodor.com.velrodor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Shared preferences keys and accessors used across the app.
 */
public class Const {
    /**
     * Kept in memory only, so it is back to 0 each time the process starts, unlike the value saved
     * by setInit_code.
     */
    public static int START_UP_CODE = 0;
    public static int glo_progress;

    public static int getSTART_UP_CODE() {
        return START_UP_CODE;
    }

    /**
     * Although this is an instance method, it writes the static field, so the new value is seen
     * through every reference to the class and not held per object.
     */
    public void setSTART_UP_CODE(int START_UP_CODE) {
        Const.START_UP_CODE = START_UP_CODE;
    }

    /**
     * Held only in memory and reset to 0 on a new process. The stored value under "woojerlevel" is
     * read and written by getVelrodorLevel and setVelrodorLevel.
     */
    public static int getWoojerslide_level() {
        return woojerslide_level;
    }

    public static void setWoojerslide_level(int woojerslide_level) {
        Const.woojerslide_level = woojerslide_level;
    }

    public static int woojerslide_level;

    public static final String MY_PREF = "MyPref";
    public static final String Name = "nameKey";

    /**
     * The preferences file that every accessor below opens. Renaming it makes every saved value
     * unreachable, because the getters would then read a new, empty file.
     */
    public static final String TENTKOTTA = "VELRODOR";

    /*
                SAVES THE HEAD TYPE
             */
    public static boolean setHeadType(Context context, String head_type) {
        // The file is looked up on every call. Within one process the same name yields the same
        // shared preferences object, so a getter sees a value as soon as its setter has committed
        // it.
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("head_type", head_type);
        // commit writes to storage synchronously and returns false if that write failed. Calling
        // it on the main thread blocks that thread for the disk write.
        return editor.commit();
    }

    public static String getHeadType(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        // Returns null until setHeadType has run at least once, so callers must handle null.
        return sharedPref.getString("head_type", null);
    }

    public static boolean setPreset(Context context, String preset)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("preset", preset);
        return editor.commit();
    }
    public static String getPreset(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("preset", null);
    }

    /**
     * Shows a short-duration toast. Toast needs a thread with a Looper, which is normally the main
     * thread.
     */
    public static void myToast(Context context, String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }


        /*
        SAVES THE REPEAT_STATE MODE
     */
    public static boolean setRepeatMode(Context context, String repeatMode) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("repeat_mode", repeatMode);
        return editor.commit();
    }

    public static String getRepeatMode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("repeat_mode", null);
    }

    /*
        SAVES THE PLAYLIST
    */
    public static boolean setPlayList(Context context, String e) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("playlist_id", e);
        return editor.commit();
    }

    public static String getPlayList(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("playlist_id", null);
    }

    /*
            SAVES THE SONGCOUNT
    */
    public static boolean setSongCount(Context context, int e) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("songcount", e);
        return editor.commit();
    }

    public static int getSongCount(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        // 0 is both the default and a valid count, so a stored 0 cannot be told apart from a count
        // that was never saved.
        return sharedPref.getInt("songcount", 0);
    }

        /*
    SAVES THE SHUFFLE STATUS
   */
    public static boolean setShuffle(Context context, String e) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The shuffle state is stored as free text. getShuffle returns exactly the string passed
        // in here, so writers and readers must agree on its spelling.
        editor.putString("shuffle", e);

        return editor.commit();
    }

    public static String getShuffle(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("shuffle", null);
    }



    /*
 SAVES THE PLAYLIST MODE
*/
    public static boolean setPlayListMode(Context context, String e) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("playlist_mode", e);
        return editor.commit();
    }

    public static String getPlayListMode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("playlist_mode", null);
    }

    public static boolean setVelrodorLevel(Context context, int e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // This is the saved counterpart of woojerslide_level. Nothing in this class keeps the two
        // in step, so writing one leaves the other unchanged.
        editor.putInt("woojerlevel", e);
        return editor.commit();
    }

    public static int getVelrodorLevel(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getInt("woojerlevel", 0);
    }
    public static boolean setInit_code(Context context, int e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("init_code", e);
        return editor.commit();
    }

    public static int getInit_code(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        // Returns 0 when the key has never been written, so a fresh install reads the same value
        // as an explicitly saved 0.
        return sharedPref.getInt("init_code", 0);
    }


    public static boolean setLibrary(Context context, String e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("library", e);
        return editor.commit();
    }

    public static String getLibrary(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("library", null);
    }

    public static boolean setPlaylistPos(Context context, int e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The position is saved as an int, unlike setSongPosition, which saves its position as
        // text under a different key.
        editor.putInt("playlistpos", e);
        return editor.commit();
    }

    public static int getPlaylistPos(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getInt("playlistpos", 0);
    }

    public static boolean setPlaylistCount(Context context, int e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("playlistcount", e);
        return editor.commit();
    }

    public static int getPlaylistCount(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getInt("playlistcount", 0);
    }

    public static boolean setSongPosition(Context context, String e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("songpos", e);
        return editor.commit();
    }

    public static String getSongPosition(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        // Unlike the other string getters, this one falls back to an empty string rather than
        // null, so callers get a non-null value before any position has been saved.
        return sharedPref.getString("songpos", "");
    }

    public static boolean setSongState(Context context, String e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("songstate", e);
        return editor.commit();
    }

    public static String getSongState(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        // Returns null when no state has been saved, so a stored state and a missing one must be
        // checked separately.
        return sharedPref.getString("songstate", null);
    }

    public static boolean setSongname(Context context, String e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("songname", e);
        return editor.commit();
    }

    public static String getSongname(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("songname", null);
    }

    public static boolean setArtistname(Context context, String e)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("artistname", e);
        return editor.commit();
    }

    public static String getArtistname(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                TENTKOTTA, Context.MODE_PRIVATE);
        return sharedPref.getString("artistname", null);
    }


    /**
     * Always returns the same fixed word and ignores the activity. It reads nothing from storage,
     * so it does not reflect the state saved by setShuffle.
     */
    public static String shuffle(Activity activity) {
        return "shuffle";
    }





}
