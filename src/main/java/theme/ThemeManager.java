/*
 * Reads and writes a "darktheme" flag and turns it into one of two theme resource ids, which must
 * be assigned to lightTheme and darkTheme first. Activity.getPreferences is private to each
 * activity, so any other activity goes through MainActivity.instance to share one preferences
 * file.
 */
package theme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.renlavex.core.MainActivity;

/**
 * Picks the light or the dark theme by the "darktheme" preference, which lives in the main
 * activity's preferences with the other settings.
 */
public final class ThemeManager {

    /**
     * Both are 0 until set, and applyTheme passes the value to setTheme unchanged.
     */
    public static int lightTheme;
    public static int darkTheme;

    private ThemeManager() {
    }

    private static SharedPreferences prefs(Activity activity) {
        // When called from any other activity, MainActivity.instance must already be set, or this
        // throws a NullPointerException.
        Activity main = activity instanceof MainActivity ? activity : MainActivity.instance;
        return main.getPreferences(Context.MODE_PRIVATE);
    }

    public static void applyTheme(Activity activity) {
        // Must run before the activity inflates its views, since setTheme only affects views
        // created after it; a missing preference means the light theme.
        activity.setTheme(prefs(activity).getBoolean("darktheme", false) ? darkTheme : lightTheme);
    }

    public static void setDarkTheme(Activity activity, boolean dark) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(activity).edit().putBoolean("darktheme", dark).apply();
    }
}
