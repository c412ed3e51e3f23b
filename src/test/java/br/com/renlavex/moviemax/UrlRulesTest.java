/*
 * Pins UrlUtils' URL rules without launching the app. Relative paths become absolute on
 * AppConfig.webUrl, and URLs count as internal when they are on the base host, whatever the case
 * or http/https scheme. The debug base URLs apply only when debug mode is on and the build is
 * marked as debug. The @After hook resets the static debug flags, which would otherwise carry over
 * into other tests.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renlavex.core.AppConfig;
import debug.DebugSettings;
import util.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    @After
    public void debugOff() {
        DebugSettings.debugMode = false;
        AppConfig.isDebug = false;
    }

    @Test
    public void preparedUrlsAreAbsoluteOnTheBase() {
        // A path joins the base once whether or not it has a leading slash; absolute URLs pass
        // through unchanged; null yields the base.
        assertEquals(AppConfig.webUrl + "filmes", UrlUtils.prepareUrl("/filmes"));
        assertEquals(AppConfig.webUrl + "filmes?id=2", UrlUtils.prepareUrl("filmes?id=2"));
        assertEquals("https://outro.example.org/a", UrlUtils.prepareUrl("https://outro.example.org/a"));
        assertEquals(AppConfig.webUrl, UrlUtils.prepareUrl(null));
    }

    @Test
    public void internalUrlsAreThoseOnTheBaseHost() {
        // Comparison ignores case and http versus https; another host, or a mailto link, is
        // external.
        assertTrue(UrlUtils.isInternalUrl(AppConfig.webUrl.toUpperCase() + "x"));
        assertTrue(UrlUtils.isInternalUrl(AppConfig.webUrl.replace("https", "http") + "compra?a=1"));
        assertFalse(UrlUtils.isInternalUrl("https://www.example.org/"));
        assertFalse(UrlUtils.isInternalUrl("mailto:contato@example.org"));
    }

    @Test
    public void debugModeChoosesTheUrlOfTheNetworkAndOnlyInDebugBuilds() {
        DebugSettings.httpsUrl = "https://dev.example.org/";
        DebugSettings.httpUrl = "http://dev.example.org/";
        DebugSettings.debugMode = true;
        // With debug mode on and no network chosen yet, the HTTPS debug URL is used.
        assertEquals("https://dev.example.org/compra", UrlUtils.getPaymentUrl());
        DebugSettings.networkIndex = 1;
        // Index 1 switches to the HTTP debug URL for the login page too.
        assertEquals("http://dev.example.org/login/google", UrlUtils.getLoginUrl());

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Saved settings are ignored on load when AppConfig.isDebug is false: enabled stays false
        // and the home URL falls back to webUrl.
        DebugSettings.save(activity);
        AppConfig.isDebug = false;
        DebugSettings.load(activity);
        assertFalse(DebugSettings.enabled);
        assertEquals(AppConfig.webUrl, UrlUtils.getHomeUrl());
        AppConfig.isDebug = true;
        // In a debug build the same saved settings load back, with index 1 again choosing the HTTP
        // URL, and debug_mode is stored in the activity's private preferences.
        DebugSettings.load(activity);
        assertEquals("http://dev.example.org/", UrlUtils.getBaseUrl());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("debug_mode", false));
    }
}
