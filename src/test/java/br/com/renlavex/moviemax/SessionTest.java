package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import org.junit.Test;

import app.web.BaseWebFragment;
import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.user.UserData;
import com.onesignal.OneSignal;

public class SessionTest extends AppHarness {

    private String buyUrl() {
        return shadowOf(((BaseWebFragment) tab("BUY")).webView).getLastLoadedUrl();
    }

    @Test
    public void loginIsKeptRestoredWithUserDataAndLogoutClearsIt() throws InterruptedException {
        launch();
        BaseWebFragment buy = (BaseWebFragment) tab("BUY");
        buy.webView.loadUrl(AppConfig.webUrl + "compra/sessao");
        buy.webViewClient.onPageFinished(buy.webView, "");
        idle();
        js(() -> BaseWebFragment.jsInterface.sendLogin("maria"));
        assertTrue(UserData.isLoggedIn());
        assertEquals(backend.tokens.get("maria"), UserData.token);
        assertEquals("maria", prefs().getString("userid", ""));
        assertEquals(AppConfig.webUrl + "compra/sessao", buyUrl());
        assertTrue(buy.getView().findViewById(R.id.loading_overlay).isShown());
        UserData.saveOrders("[7]");
        assertEquals("[7]", UserData.getOrders());

        controller.pause().stop().destroy();
        UserData.userId = "";
        backend.tokens.put("maria", "token-novo");
        launch();
        assertEquals("maria", UserData.getUserId());
        waitFor(() -> "token-novo".equals(UserData.token));

        CookieManager.getInstance().setCookie(AppConfig.webUrl, "sessao=1");
        ((BaseWebFragment) tab("BUY")).webView.loadUrl(AppConfig.webUrl + "compra/pedido");
        js(BaseWebFragment.jsInterface::sendLogout);
        assertFalse(UserData.isLoggedIn());
        assertFalse(prefs().contains("userid") || prefs().contains("token"));
        assertEquals("", UserData.getOrders());
        assertNull(CookieManager.getInstance().getCookie(AppConfig.webUrl));
        assertEquals(AppConfig.webUrl + "compra", buyUrl());
    }

    @Test
    public void pushIdIsStoredAndRegisteredOnceLoggedIn() throws InterruptedException {
        launch();
        String pushId = prefs().getString("pushid", "");
        assertEquals(OneSignal.userId, pushId);
        js(() -> BaseWebFragment.jsInterface.sendLogin("joao"));
        waitFor(() -> "joao".equals(backend.pushIds.get(pushId)));
    }
}
