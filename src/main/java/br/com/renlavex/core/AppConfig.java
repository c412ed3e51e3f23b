/*
 * Holds static, mutable settings read throughout the core: ids and names, feature switches, the
 * classes to launch, and the two base URLs. The values here are defaults that stand until the
 * brand's activity assigns its own.
 */
package br.com.renlavex.core;

/**
 * The settings of the brand's app. The brand's MainActivity sets its own values in onCreate, before
 * the core reads any of them.
 */
public final class AppConfig {

    public static String appId = "1";
    public static String tenant = "";
    public static String brand = "";
    public static String slug = "";
    public static String displayName = "";
    /**
     * Compared with the scheme of incoming intents to recognise the app's own return links, such
     * as the gpay one.
     */
    public static String urlScheme = "renlavex";
    public static String homeTitle = "Em Cartaz";

    public static boolean isDebug = false;
    public static boolean isProduction = true;

    public static boolean showWelcome = false;
    public static boolean showCart = false;
    public static boolean showPromo = false;

    public static boolean enableNotifications = true;
    /**
     * When true, MoreFragment leaves the LOYALTY entry out of its list.
     */
    public static boolean loyaltyEnabled = true;
    public static boolean darkThemeAvailable = true;
    public static boolean locationAvailable = true;

    public static Class<?> mainActivityClass = MainActivity.class;
    public static Class<?> homeClass;
    public static int splashDrawable;
    public static String oneSignalAppId = "";

    /**
     * The web pages' base URL, ending in '/'; DebugSettings may stand in for it.
     */
    public static String webUrl = "https://web.renlavex.com.br/";
    /**
     * The notifications, login and push API's base URL, ending in '/'.
     */
    public static String apiUrl = "https://api.renlavex.com.br/";

    private AppConfig() {
    }
}
