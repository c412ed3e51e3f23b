/*
 * Builds a settings screen whose switches are seeded from the activity's private preferences and
 * then wired to handlers. The dark theme, location and debug sections appear only when
 * AppConfig.darkThemeAvailable, AppConfig.locationAvailable or DebugSettings.enabled allow them.
 * Notification and location toggles save their preference key first, then push the choice to
 * OneSignal. The notification toggle also sends it to the notification API. The dark theme toggle
 * recreates the activity after a short delay. Debug controls edit the static DebugSettings fields
 * and persist them, or clear WebView cookies and broadcast a cache-clear event.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import api.NotificationApi;
import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.AppNavigator;
import br.com.renlavex.core.NonStupidSwitch;
import br.com.renlavex.core.R;
import br.com.renlavex.core.user.UserData;

import com.google.android.material.textfield.TextInputEditText;
import com.onesignal.OneSignal;

import debug.DebugSettings;

import handlers.BackPressHandler;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import events.EventBus;
import events.EventType;

import theme.ThemeManager;

public class SettingsFragment extends Fragment implements BackPressHandler {

    @Override
    public void refresh() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // These are activity-scoped preferences. This class reads and writes the keys darktheme,
        // notifications and sharelocation, and it reads pushid.
        final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        if(!AppConfig.darkThemeAvailable) {
            view.findViewById(R.id.dark_theme_section).setVisibility(View.GONE);
        } else {
            final NonStupidSwitch darktheme = view.findViewById(R.id.dark_theme_switch);
            // Each switch is seeded silently from its stored value, defaulting to false, before
            // its change listener is attached.
            darktheme.setCheckedSilent(prefs.getBoolean("darktheme", false));
            darktheme.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onDarkThemeToggled(darktheme, buttonView, isChecked));
        }
        final NonStupidSwitch notifications = view.findViewById(R.id.notifications_switch);
        notifications.setCheckedSilent(prefs.getBoolean("notifications", false));
        final View back = view.findViewById(R.id.back_button);
        back.setOnClickListener(v -> onBackClicked(v));
        notifications.setOnCheckedChangeListener((buttonView, isChecked) ->
                onNotificationsToggled(prefs, buttonView, isChecked));

        if(AppConfig.locationAvailable) {
            view.findViewById(R.id.location_section).setVisibility(View.VISIBLE);
            final NonStupidSwitch location = view.findViewById(R.id.location_switch);
            // The switch shows on only if the stored flag is true and permission is currently
            // granted. For example, if the stored flag is true but the permission was revoked, the
            // switch shows off.
            location.setCheckedSilent(prefs.getBoolean("sharelocation", false)
                    && AppNavigator.hasLocationPermission(getActivity()));
            location.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onLocationToggled(prefs, location, buttonView, isChecked));
        }

        if(DebugSettings.enabled) {
            view.findViewById(R.id.debug_section).setVisibility(View.VISIBLE);
            final NonStupidSwitch debugMode = view.findViewById(R.id.debug_mode_switch);
            final TextInputEditText httpUrlText = view.findViewById(R.id.http_url_input);
            final TextInputEditText httpsUrlText = view.findViewById(R.id.https_url_input);
            final Button saveUrl = view.findViewById(R.id.save_urls_button);
            final Button clearCache = view.findViewById(R.id.clear_cache_button);
            final Spinner selectedNetworkSpinner = view.findViewById(R.id.network_spinner);

            debugMode.setCheckedSilent(DebugSettings.debugMode);
            httpUrlText.setText(DebugSettings.httpUrl);
            httpsUrlText.setText(DebugSettings.httpsUrl);
            // The spinner position is restored from the saved networkIndex, so the index must be
            // valid for the spinner's adapter.
            selectedNetworkSpinner.setSelection(DebugSettings.networkIndex);

            saveUrl.setOnClickListener(v -> saveSettings(httpUrlText, httpsUrlText, debugMode,
                    selectedNetworkSpinner, v));
            clearCache.setOnClickListener(v -> clearCache(v));
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }

    /**
     * Saves the flag and disables OneSignal push when the switch is off. It then sends the setting
     * to the server with the stored pushid, which is "" if none was saved, passed in two argument
     * positions. Both callbacks are empty, so the local preference stays saved whatever the
     * request's outcome.
     */
    private void onNotificationsToggled(SharedPreferences prefs, CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("notifications", isChecked).apply();
        String pushid = prefs.getString("pushid", "");
        OneSignal.disablePush(!isChecked);
        Call<Void> conf = NotificationApi.service.updateNotificationSettings(AppConfig.appId,
                pushid, pushid, isChecked, UserData.getUserId());
        conf.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }
        });
    }

    private void recreateActivity() {
        getActivity().recreate();
    }

    private void onDarkThemeToggled(final NonStupidSwitch darktheme, CompoundButton buttonView,
                                    boolean isChecked) {
        ThemeManager.setDarkTheme(getActivity(), isChecked);

        // The recreate is posted on the switch's view 350 ms later, on the UI thread. It runs
        // after the toggle event completes rather than inside it.
        darktheme.postDelayed(this::recreateActivity, 350);
    }

    private void onLocationToggled(SharedPreferences prefs, final NonStupidSwitch location,
                                   CompoundButton buttonView, boolean isChecked) {
        // The requested value is written before the permission check runs.
        prefs.edit().putBoolean("sharelocation", isChecked).apply();
        OneSignal.setLocationShared(isChecked);
        // If location is enabled
        if (isChecked) {
            // Check if permission is actually granted
            if (AppNavigator.hasLocationPermission(getActivity())) {
                // Location sharing and the "location" tag are turned on only when permission is
                // already granted.
                OneSignal.promptLocation();
                OneSignal.sendTag("location", "true");
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle("Localização Desabilitada");
                Spanned content = Html.fromHtml("É necessário ativar a permissão de localização " +
                        "para receber notificações com base em seu local, por favor ative a " +
                        "permissão da localização nas configurações do dispositivo.");
                dialogBuilder.setMessage(content);
                dialogBuilder.setPositiveButton("Ok", (dialog, id) -> openAppSettings(dialog, id));
                dialogBuilder.show();
                // The switch is turned back off because the permission is missing. The dialog's
                // button leads the user to the system settings.
                location.setCheckedSilent(false);
            }
        } else {
            // Disable location by deleting any location tags
            OneSignal.getTags(SettingsFragment::clearLocationTag);
        }
    }

    /**
     * The tags argument is ignored; the "location" tag is deleted whatever the tags contain.
     */
    public static void clearLocationTag(JSONObject tags) {
        // Remove the location tag
        OneSignal.deleteTag("location");
    }

    private void openAppSettings(DialogInterface dialog, int id) {
        // Open this app's system settings page so the permission can be enabled manually
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the details screen at this app.
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Reads all four debug controls at click time into the static DebugSettings fields, then
     * persists them with save.
     */
    private void saveSettings(TextInputEditText httpUrlText,
                              TextInputEditText httpsUrlText,
                              NonStupidSwitch debugMode,
                              Spinner selectedNetworkSpinner,
                              View v) {
        DebugSettings.httpUrl = httpUrlText.getText().toString();
        DebugSettings.httpsUrl = httpsUrlText.getText().toString();
        DebugSettings.debugMode = debugMode.isChecked();
        DebugSettings.networkIndex = selectedNetworkSpinner.getSelectedItemPosition();
        DebugSettings.save(getActivity());
    }

    /**
     * On API 21 and above, cookies are removed asynchronously with no callback, then flushed to
     * storage. Older versions use the synchronous removeAllCookie. In both cases a CLEAR_CACHE
     * event is posted so other components can drop their cached data.
     */
    public static void clearCache(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
        EventBus.post(EventType.CLEAR_CACHE);
    }
}
