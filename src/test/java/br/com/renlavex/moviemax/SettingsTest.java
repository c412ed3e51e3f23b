/*
 * Exercises the settings screen opened from the More list. Each switch writes its preference and,
 * where it has one, acts on OneSignal and on the backend, while a saved state is only shown and
 * not re-applied. The dark theme recreates the main activity. Location needs the fine-location
 * permission or else offers the app's system settings. The debug section saves base URLs that
 * UrlUtils then uses, and clear-cache reloads the web view.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.renlavex.core.NonStupidSwitch;
import com.onesignal.OneSignal;
import debug.DebugSettings;
import util.UrlUtils;

public class SettingsTest extends AppHarness {

    /**
     * Opens SETTINGS through the More list and returns its view; the fragment stays on top, so
     * later lookups can go through top().
     */
    private View openSettings() {
        return openMore("SETTINGS").getView();
    }

    @Test
    public void notificationsSwitchSetsPreferencePushAndServer() {
        launch();
        String pushId = prefs().getString("pushid", "");
        // With no saved preference the switch starts off, so one click turns notifications on.
        openSettings().findViewById(R.id.notifications_switch).performClick();
        assertTrue(prefs().getBoolean("notifications", false));
        assertFalse(OneSignal.pushDisabled);
        // The backend receives the setting keyed by push id after the click returns, so the test
        // waits for it.
        waitFor(() -> Boolean.TRUE.equals(backend.settings.get(pushId)));

        // A second click on the same switch, reached through top(), turns notifications off and
        // disables push.
        top().getView().findViewById(R.id.notifications_switch).performClick();
        assertTrue(OneSignal.pushDisabled);
        waitFor(() -> Boolean.FALSE.equals(backend.settings.get(pushId)));
    }

    @Test
    public void savedStateIsShownWithoutActingOnIt() {
        launch();
        // The preference says on while push is disabled, two states that disagree.
        prefs().edit().putBoolean("notifications", true).apply();
        OneSignal.pushDisabled = true;
        NonStupidSwitch notifications = openSettings().findViewById(R.id.notifications_switch);
        assertTrue(notifications.isChecked());
        // The switch shows checked, yet pushDisabled stays true, so binding the saved state must
        // not run the switch's action.
        assertTrue(OneSignal.pushDisabled);
    }

    @Test
    public void darkThemeIsStoredAndTheScreenRecreatedInIt() {
        launch();
        openSettings().findViewById(R.id.dark_theme_switch).performClick();
        assertTrue(prefs().getBoolean("darktheme", false));
        // Recreation is not immediate; 400 ms of main-looper time is advanced before checking for
        // a new instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // MainActivity.instance now refers to the recreated activity, whose theme reports
        // isLightTheme as 0.
        assertNotSame(activity, br.com.renlavex.core.MainActivity.instance);
        TypedValue light = new TypedValue();
        br.com.renlavex.core.MainActivity.instance.getTheme()
                .resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void locationWithPermissionSharesAndTagsUntilTurnedOff() {
        // Granting fine location before launch makes the location section visible and lets the
        // switch turn on.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        View settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.location_section).getVisibility());
        settings.findViewById(R.id.location_switch).performClick();
        assertTrue(prefs().getBoolean("sharelocation", false));
        // Turning location on both shares it and marks the prompt, and tags the push user with
        // location set to "true".
        assertTrue(OneSignal.locationShared && OneSignal.locationPrompted);
        assertEquals("true", OneSignal.tags.optString("location"));

        // Turning it off stops sharing and removes the tag rather than setting it to false.
        settings.findViewById(R.id.location_switch).performClick();
        assertFalse(OneSignal.locationShared);
        assertFalse(OneSignal.tags.has("location"));
    }

    @Test
    public void locationWithoutPermissionOffersTheAppSettings() {
        launch();
        NonStupidSwitch location = openSettings().findViewById(R.id.location_switch);
        // Without the permission the click leaves the switch unchecked and shows a dialog instead.
        location.performClick();
        assertFalse(location.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the system's app-details settings for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:br.com.renlavex.moviemax", intent.getDataString());
    }

    @Test
    public void debugSectionSavesUrlsUsedByTheAppAndClearsCache() {
        launch();
        View settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.debug_section).getVisibility());
        ((EditText) settings.findViewById(R.id.https_url_input)).setText("https://teste.example.org/");
        ((EditText) settings.findViewById(R.id.http_url_input)).setText("http://teste.example.org/");
        settings.findViewById(R.id.debug_mode_switch).performClick();
        ((Spinner) settings.findViewById(R.id.network_spinner)).setSelection(1);
        settings.findViewById(R.id.save_urls_button).performClick();
        assertEquals("http://teste.example.org/compra", UrlUtils.getPaymentUrl());

        // debugMode is cleared and the settings reloaded from storage, proving the switch and URLs
        // were persisted and not just held in memory.
        DebugSettings.debugMode = false;
        DebugSettings.load(activity);
        assertEquals("http://teste.example.org/", UrlUtils.getBaseUrl());

        // Clear cache must reload the HOME web view exactly once.
        int reloads = shadowOf(((app.web.BaseWebFragment) tab("HOME")).webView).getReloadInvocations();
        settings.findViewById(R.id.clear_cache_button).performClick();
        assertEquals(reloads + 1, shadowOf(((app.web.BaseWebFragment) tab("HOME")).webView).getReloadInvocations());
    }

    @Test
    public void backButtonClosesSettings() {
        launch();
        openSettings().findViewById(R.id.back_button).performClick();
        idle();
        assertNull(top());
    }
}
