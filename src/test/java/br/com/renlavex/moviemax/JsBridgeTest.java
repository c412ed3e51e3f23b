/*
 * Calls every JsBridge method from a background thread, as page scripts do, on the bridge
 * registered as "JSInterface" on the home tab's WebView. Each call is checked by its effect on
 * pages, the pager, started intents or the clipboard. The calls run as one sequence that builds on
 * the state before it, so each page opened is closed again before the next check.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import app.fragments.SettingsFragment;
import app.web.BaseWebFragment;
import app.web.JsBridge;
import app.web.TitledWebFragment;
import br.com.renlavex.core.AppConfig;
import tabs.TabIds;

public class JsBridgeTest extends AppHarness {

    /**
     * Takes the next started intent off the queue; each call consumes one, so it must come right
     * after the call that started it.
     */
    private String started() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * The overlay is visible while a reload is in progress.
     */
    private boolean loading(BaseWebFragment page) {
        return page.getView().findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE;
    }

    @Test
    public void everyCallReachesItsEffect() throws InterruptedException {
        launch();
        BaseWebFragment home = (BaseWebFragment) tab("HOME");
        JsBridge bridge = (JsBridge) shadowOf(home.webView).getJavascriptInterface("JSInterface");
        assertEquals("renlavex://app", bridge.getAppUrl());
        // Features are answered directly: GooglePay and Clipboard are reported, Pix is not.
        assertTrue(bridge.appHasFeature("GooglePay") && bridge.appHasFeature("Clipboard"));
        assertFalse(bridge.appHasFeature("Pix"));

        // A popup opens as a popupMode TitledWebFragment on fragment_container; closeModal removes
        // it and leaves no top page.
        js(() -> bridge.openPopup("promocao"));
        assertTrue(top() instanceof TitledWebFragment && ((TitledWebFragment) top()).popupMode);
        js(bridge::closeModal);
        assertNull(top());

        // morePage switches the pager to More and shows SettingsFragment on top; sendBackTickets
        // closes it again.
        js(() -> bridge.morePage("SETTINGS"));
        assertEquals(TabIds.positionOf("MORE"), activity.viewPager.getCurrentItem());
        assertTrue(top() instanceof SettingsFragment);
        js(bridge::sendBackTickets);
        assertNull(top());

        js(() -> bridge.sendLoyalty("fidelidade/extrato"));
        TitledWebFragment loyalty = (TitledWebFragment) top();
        assertTrue(loyalty.loyaltyMode);
        // The path is resolved against AppConfig.webUrl.
        assertEquals(AppConfig.webUrl + "fidelidade/extrato", shadowOf(loyalty.webView).getLastLoadedUrl());
        // Finishing the load by hand clears the first load's overlay, so the overlay seen after
        // refreshPage comes from the refresh.
        loyalty.webViewClient.onPageFinished(loyalty.webView, "");
        idle();
        js(() -> bridge.refreshPage("{}"));
        assertTrue(loading(loyalty));
        loyalty.webViewClient.onPageFinished(loyalty.webView, "");
        idle();
        js(bridge::sendBack);
        assertNull(top());

        // sendTab takes an optional path; HOME is position 0 because it is the first shown tab.
        js(() -> bridge.sendTab("ACCOUNT", "pedidos"));
        assertEquals(TabIds.positionOf("ACCOUNT"), activity.viewPager.getCurrentItem());
        js(() -> bridge.sendTab("HOME"));
        assertEquals(0, activity.viewPager.getCurrentItem());
        // The same is done for home, so that refreshPurchases' own overlay can be seen.
        home.webViewClient.onPageFinished(home.webView, "");
        idle();
        js(bridge::refreshPurchases);
        assertTrue(loading(home));

        js(() -> bridge.openBrowser("https://www.example.org/"));
        assertEquals("https://www.example.org/", started());
        js(() -> bridge.sendNativeUrl("waze://?q=cinema"));
        assertEquals("waze://?q=cinema", started());
        js(() -> bridge.sendNavigate("Av. Paulista, 1000"));
        // The address is URL-encoded into the navigation URI: a space becomes %20 and a comma %2C.
        assertEquals("google.navigation:q=Av.%20Paulista%2C%201000", started());
        js(() -> bridge.sendYouTube("https://www.youtube.com/embed/abc123"));
        // An embed link is turned into a watch link with the same video id.
        assertEquals("https://www.youtube.com/watch?v=abc123", started());
        js(() -> bridge.share("Vamos ao cinema?"));
        // share starts a chooser, and the text is on the wrapped EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Vamos ao cinema?", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        js(() -> bridge.writeToClipboard("CUPOM10"));
        assertEquals("CUPOM10", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());

        js(() -> bridge.sendGPay("https://pay.example.org/pagar?pedido=1"));
        // Only the prefix is fixed; a returnUrl parameter is appended after the payment URL.
        assertTrue(started().startsWith("https://pay.example.org/pagar?pedido=1&returnUrl="));
        js(() -> bridge.sendPicPay("picpay://pagar/1"));
        // The intent is checked by its target package only.
        assertEquals("com.picpay", shadowOf(activity).getNextStartedActivity().getPackage());
        js(bridge::googleLogin);
        assertEquals(AppConfig.webUrl + "login/google", started());
        // BUY is made current first, because the reload is expected on that tab's WebView and not
        // on home's.
        activity.viewPager.setCurrentItem(TabIds.positionOf("BUY"), false);
        js(() -> bridge.refreshPageMissingData("{}"));
        assertTrue(shadowOf(((BaseWebFragment) tab("BUY")).webView).getLastEvaluatedJavascript()
                .contains("location.reload()"));
    }
}
