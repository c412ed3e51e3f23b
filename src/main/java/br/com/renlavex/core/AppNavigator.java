/*
 * Static helpers for the device and for leaving the app: a manufacturer-and-model string, a fine
 * location permission check, and an ACTION_VIEW launch of any URI.
 */
package br.com.renlavex.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class AppNavigator {

    private AppNavigator() {
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the URI in whatever app handles it: the browser, the store, maps.
     */
    public static void openUri(Activity activity, Uri uri) {
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
