/*
 * Builds the app's web URLs from one base chosen by the debug settings, and decides which URLs
 * belong to that site.
 */
package util;

import android.net.Uri;

import br.com.renlavex.core.AppConfig;

import debug.DebugSettings;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The web base, ending in '/': while debug mode is on, the debug URL of the chosen network
     * (0 https, 1 http), else AppConfig's.
     */
    public static String getBaseUrl() {
        if (DebugSettings.debugMode) {
            // A networkIndex of 0 selects httpsUrl, and any other value selects httpUrl.
            return DebugSettings.networkIndex == 0 ? DebugSettings.httpsUrl : DebugSettings.httpUrl;
        }
        return AppConfig.webUrl;
    }

    public static String getHomeUrl() {
        return getBaseUrl();
    }

    public static String getPaymentUrl() {
        return getBaseUrl() + "compra";
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "login/google";
    }

    /**
     * An absolute URL is kept; a relative one, or none, is resolved against the base. For example
     * "/filmes" and "filmes" both give getBaseUrl() + "filmes".
     */
    public static String prepareUrl(String url) {
        if (url == null || url.isEmpty()) {
            return getBaseUrl();
        }
        // Any scheme counts as absolute, so mailto: or an app scheme is returned unchanged.
        if (Uri.parse(url).getScheme() != null) {
            return url;
        }
        // Only one leading slash is stripped.
        return getBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * A URL is internal when it is on the base URL's host.
     */
    public static boolean isInternalUrl(String url) {
        String host = Uri.parse(url).getHost();
        // Only hosts are compared, ignoring case, scheme and port; a relative URL has a null host
        // and counts as external.
        return host != null && host.equalsIgnoreCase(Uri.parse(getBaseUrl()).getHost());
    }
}
