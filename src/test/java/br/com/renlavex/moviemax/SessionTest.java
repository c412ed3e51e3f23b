/*
 * Covers the login session that web pages drive through BaseWebFragment.jsInterface. sendLogin and
 * sendLogout change UserData, shared preferences, cookies and the BUY tab's URL, and the session
 * must survive an activity restart with a token fetched again from the backend. Further tests
 * check that a token request to an unreachable API leaves the user logged out, and that the push
 * id stored at start is registered to the user after login.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.Test;

import api.NotificationApi;
import app.web.BaseWebFragment;
import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.user.UserData;
import com.onesignal.OneSignal;
import stubs.BackendServer;

public class SessionTest extends AppHarness {

    /**
     * Reads the URL last loaded into the BUY tab's WebView, as recorded by Robolectric's shadow.
     */
    private String buyUrl() {
        return shadowOf(((BaseWebFragment) tab("BUY")).webView).getLastLoadedUrl();
    }

    @Test
    public void loginIsKeptRestoredWithUserDataAndLogoutClearsIt() throws InterruptedException {
        launch();
        BaseWebFragment buy = (BaseWebFragment) tab("BUY");
        buy.webView.loadUrl(AppConfig.webUrl + "compra/sessao");
        // The page is on compra/sessao when login arrives; after login the same URL is expected,
        // with the loading overlay shown.
        buy.webViewClient.onPageFinished(buy.webView, "");
        idle();
        js(() -> BaseWebFragment.jsInterface.sendLogin("maria"));
        assertTrue(UserData.isLoggedIn());
        // The token in UserData must be the one the backend holds for that user id.
        assertEquals(backend.tokens.get("maria"), UserData.token);
        assertEquals("maria", prefs().getString("userid", ""));
        assertEquals(AppConfig.webUrl + "compra/sessao", buyUrl());
        assertTrue(buy.getView().findViewById(R.id.loading_overlay).isShown());
        // Saved orders are part of the session and must be cleared by logout below.
        UserData.saveOrders("[7]");
        assertEquals("[7]", UserData.getOrders());

        // The user id in memory is cleared and the backend token changed before relaunch, proving
        // the id comes back from preferences and the token is requested anew.
        controller.pause().stop().destroy();
        UserData.userId = "";
        backend.tokens.put("maria", "token-novo");
        launch();
        assertEquals("maria", UserData.getUserId());
        // The new token does not arrive synchronously with launch, so the test waits for it.
        waitFor(() -> "token-novo".equals(UserData.token));

        CookieManager.getInstance().setCookie(AppConfig.webUrl, "sessao=1");
        // Two cookies are set, one with a far expiry, and both must be gone after logout.
        CookieManager.getInstance().setCookie(AppConfig.webUrl, "vlx-velox=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        ((BaseWebFragment) tab("BUY")).webView.loadUrl(AppConfig.webUrl + "compra/pedido");
        js(BaseWebFragment.jsInterface::sendLogout);
        assertFalse(UserData.isLoggedIn());
        assertFalse(prefs().contains("userid") || prefs().contains("token"));
        assertEquals("", UserData.getOrders());
        assertNull(CookieManager.getInstance().getCookie(AppConfig.webUrl));
        // Logout sends BUY back to its base compra page rather than keeping compra/pedido.
        assertEquals(AppConfig.webUrl + "compra", buyUrl());
    }

    @Test
    public void failedLoginLeavesTheUserLoggedOut() throws InterruptedException, IOException {
        launch();
        // A server started and then stopped gives a URL with nothing listening;
        // NotificationApi.setup() runs again so the API picks up the new apiUrl.
        BackendServer down = new BackendServer(Paths.get("stubs/notifications.json"));
        down.stop();
        AppConfig.apiUrl = down.url();
        NotificationApi.setup();
        js(() -> BaseWebFragment.jsInterface.sendLogin("maria"));
        assertFalse(UserData.isLoggedIn());
    }

    @Test
    public void pushIdIsStoredAndRegisteredOnceLoggedIn() throws InterruptedException {
        launch();
        String pushId = prefs().getString("pushid", "");
        // The push id stored under "pushid" at start is OneSignal's user id.
        assertEquals(OneSignal.userId, pushId);
        js(() -> BaseWebFragment.jsInterface.sendLogin("joao"));
        // The backend must map that push id to the user once login succeeds; the test waits for
        // it.
        waitFor(() -> "joao".equals(backend.pushIds.get(pushId)));
    }
}
