/*
 * Loads and saves the debug options in the given activity's private preferences under fixed keys.
 * load fills the static fields and save writes them back, so both calls must get the same activity
 * class to share one preferences file.
 */
package debug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.renlavex.core.AppConfig;

/**
 * The web URLs a debug build may use instead of AppConfig's, kept in the main activity's preferences.
 */
public final class DebugSettings {

    public static boolean enabled = false;
    public static boolean debugMode = false;
    public static String httpUrl = "";
    public static String httpsUrl = "";
    public static int networkIndex = 0;

    private DebugSettings() {
    }

    /**
     * Debug mode stays off when the build is not a debug one.
     */
    public static void load(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        enabled = AppConfig.isDebug;
        // In a non-debug build a stored true for debug_mode is ignored, though the URLs and
        // network index are still read.
        debugMode = enabled && prefs.getBoolean("debug_mode", false);
        httpUrl = prefs.getString("debug_http_url", "");
        httpsUrl = prefs.getString("debug_https_url", "");
        networkIndex = prefs.getInt("debug_network", 0);
    }

    public static void save(Activity activity) {
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("debug_mode", debugMode)
                .putString("debug_http_url", httpUrl)
                .putString("debug_https_url", httpsUrl)
                .putInt("debug_network", networkIndex)
                .apply();
    }
}
