/*
 * Checks the web-page fragments' loading, error, navigation and event handling by calling their
 * WebViewClient and WebChromeClient directly. Robolectric's WebView shadow runs no page; it only
 * records loaded URLs, reloads, back steps and evaluated JavaScript, and the assertions read those
 * records. loaded() replays a successful load. Events posted on EventBus reach the tab pages or
 * the activity, and idle() runs the posted work before results are read.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.web.BaseWebFragment;
import app.web.TitledWebFragment;
import br.com.renlavex.core.AppConfig;
import events.EventBus;
import events.EventType;
import tabs.TabIds;

public class WebPageTest extends AppHarness {

    private BaseWebFragment page(String key) {
        return (BaseWebFragment) tab(key);
    }

    /** Plays a page load that succeeds, as the WebView calls its clients. */
    private static void loaded(BaseWebFragment page) {
        // Start, full progress and finish are called in the order a real load produces, all for
        // the URL last loaded.
        page.webViewClient.onPageStarted(page.webView, lastUrl(page), null);
        page.webChromeClient.onProgressChanged(page.webView, 100);
        page.webViewClient.onPageFinished(page.webView, lastUrl(page));
        idle();
    }

    private static String lastUrl(BaseWebFragment page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void loadingTimesOutToRetryWhichReloads() {
        launch();
        View home = page("HOME").getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading_overlay).getVisibility());
        // No load ever completes, so 25 seconds of looper time let the timeout fire: the overlay
        // hides, the web view turns invisible and retry appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(View.GONE, home.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.web_view).getVisibility());
        assertTrue(home.findViewById(R.id.retry_button).isShown());

        // Retry hides the error, shows loading again and reloads the base URL for HOME.
        home.findViewById(R.id.retry_button).performClick();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(AppConfig.webUrl, lastUrl(page("HOME")));
    }

    @Test
    public void failedLoadKeepsThePageHiddenAndASuccessfulOneShowsIt() {
        launch();
        BaseWebFragment buy = page("BUY");
        // An error followed by a finish for the same URL leaves the WebView invisible with retry
        // shown.
        buy.webViewClient.onReceivedError(buy.webView, -2, "offline", lastUrl(buy));
        buy.webViewClient.onPageFinished(buy.webView, lastUrl(buy));
        idle();
        assertEquals(View.INVISIBLE, buy.webView.getVisibility());
        assertTrue(buy.getView().findViewById(R.id.retry_button).isShown());

        // A later clean load reveals the WebView and hides the loading view.
        loaded(buy);
        assertEquals(View.VISIBLE, buy.webView.getVisibility());
        assertEquals(View.GONE, buy.getView().findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void loginReloadAppendsTheQueryAndLogoutLoadsTheBase() {
        launch();
        EventBus.postWithData(EventType.RELOAD_WEBVIEW, "g_login=true");
        idle();
        // With no query on the URL, the data is joined to BUY's compra URL with '?'.
        assertEquals(AppConfig.webUrl + "compra?g_login=true", lastUrl(page("BUY")));
        // The home page is in loyalty mode: it reloads its own URL.
        assertEquals(AppConfig.webUrl, lastUrl(page("HOME")));

        page("BUY").webView.loadUrl(AppConfig.webUrl + "compra/sessao?id=3");
        EventBus.postWithData(EventType.RELOAD_WEBVIEW, "g_login=true");
        idle();
        // With a query already present '&' joins it instead: ?id=3 becomes ?id=3&g_login=true.
        assertEquals(AppConfig.webUrl + "compra/sessao?id=3&g_login=true", lastUrl(page("BUY")));

        EventBus.post(EventType.LOGOUT);
        idle();
        // Logout sends BUY back to its base compra URL.
        assertEquals(AppConfig.webUrl + "compra", lastUrl(page("BUY")));
    }

    @Test
    public void backWalksTheHistoryOnceLoaded() {
        launch();
        BaseWebFragment home = page("HOME");
        // Before any load has finished, Back does not walk the history even when it could.
        shadowOf(home.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, shadowOf(home.webView).getGoBackInvocations());

        loaded(home);
        activity.onBackPressed();
        // Once loaded, Back takes one history step and the activity stays open.
        assertEquals(1, shadowOf(home.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, Back falls through and finishes the activity.
        shadowOf(home.webView).setCanGoBack(false);
        loaded(home);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalLinksStayOutOfThePage() {
        launch();
        BaseWebFragment home = page("HOME");
        loaded(home);
        // true means the page handled the external link itself, and no loading overlay appears; an
        // internal URL returns false, letting the WebView load it with the overlay shown.
        assertTrue(home.webViewClient.shouldOverrideUrlLoading(home.webView, "https://www.example.org/"));
        assertEquals(View.GONE, home.getView().findViewById(R.id.loading_overlay).getVisibility());
        assertFalse(home.webViewClient.shouldOverrideUrlLoading(home.webView, AppConfig.webUrl + "filmes"));
        idle();
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void popupClosesByItsButtonOrOutside() {
        launch();
        // Both close routes are tried in turn, each on a freshly opened popup.
        for (int id : new int[] {R.id.popup_close, R.id.popup_outside}) {
            EventBus.postWithData(EventType.OPEN_POPUP, "promocao");
            idle();
            TitledWebFragment popup = (TitledWebFragment) top();
            assertEquals(AppConfig.webUrl + "promocao", lastUrl(popup));
            // MainActivity.popupOpen is a static flag that is set while the popup is up and
            // cleared on close.
            assertTrue(br.com.renlavex.core.MainActivity.popupOpen);
            popup.getView().findViewById(id).performClick();
            idle();
            assertNull(top());
            assertFalse(br.com.renlavex.core.MainActivity.popupOpen);
        }
    }

    @Test
    public void googlePayResultReachesThePaymentPage() {
        launch();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renlavex://gpay?token=tk%221")));
        // The token from the deep link is percent-decoded (%22 is a double quote) and escaped for
        // JavaScript, giving gpayResult("tk\"1").
        assertEquals("gpayResult(\"tk\\\"1\")", shadowOf(page("BUY").webView).getLastEvaluatedJavascript());
    }

    @Test
    public void paymentOpensGooglePayAndGoogleLogin() {
        launch();
        EventBus.postWithData(EventType.GOOGLE_PAY, "https://pay.example.org/pagar?pedido=7");
        // The return URL is the app's gpay deep link, percent-encoded and joined with '&' because
        // the payment URL already has a query.
        assertEquals("https://pay.example.org/pagar?pedido=7&returnUrl=renlavex%3A%2F%2Fgpay%3Ftoken%3D%23TOKEN%23",
                shadowOf(activity).getNextStartedActivity().getDataString());
        EventBus.post(EventType.GOOGLE_LOGIN);
        // GOOGLE_LOGIN opens webUrl plus login/google outside the app.
        assertEquals(AppConfig.webUrl + "login/google", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void picPayOpensTheAppElseTheStore() {
        launch();
        // checkActivities(true) makes startActivity fail for an intent nothing resolves, so while
        // only the store resolves, the store intent is what gets started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.picpay"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, resolver("com.android.vending"));
        EventBus.postWithData(EventType.PIC_PAY, "picpay://pagar/7");
        idle();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once an activity in the payment app's package resolves, the app's own intent is started
        // instead.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("picpay://pagar/7")).setPackage("com.picpay");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, resolver("com.picpay"));
        EventBus.postWithData(EventType.PIC_PAY, "picpay://pagar/7");
        idle();
        assertEquals("com.picpay", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    /**
     * Builds just enough ResolveInfo for the package manager shadow to resolve an intent to the
     * given package.
     */
    private static ResolveInfo resolver(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void missingDataReloadRunsThePaymentScriptElseReloads() {
        launch();
        // With BUY current, the missing-data event evaluates a script targeting the
        // #modalMissingData element instead of reloading.
        activity.viewPager.setCurrentItem(TabIds.positionOf("BUY"), false);
        EventBus.postWithData(EventType.REFRESH_PAGE_MISSING_DATA, "");
        assertTrue(shadowOf(page("BUY").webView).getLastEvaluatedJavascript().contains("#modalMissingData"));

        // With a titled page on top, the same event reloads that page's current URL and shows its
        // loading overlay.
        TitledWebFragment movies = (TitledWebFragment) openMore("MOVIES");
        movies.webView.loadUrl(AppConfig.webUrl + "filmes/12");
        EventBus.postWithData(EventType.REFRESH_PAGE_MISSING_DATA, "");
        idle();
        assertEquals(AppConfig.webUrl + "filmes/12", lastUrl(movies));
        assertEquals(View.VISIBLE, movies.getView().findViewById(R.id.loading_overlay).getVisibility());
    }
}
