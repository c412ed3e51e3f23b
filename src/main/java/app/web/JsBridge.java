/*
 * Exposes methods to page JavaScript under the JSInterface name that BaseWebFragment registers.
 * Most calls only post an EventBus event, carrying the page's argument as data, and leave the work
 * to subscribers such as the web fragments. Login and logout act on UserData directly, and a
 * successful login posts RELOAD_WEBVIEW so that open pages reload. Methods marked
 * @JavascriptInterface are called on a WebView background thread, not the UI thread.
 */
package app.web;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.user.UserData;

import events.EventBus;
import events.EventType;

import java.util.List;

public class JsBridge {

    @JavascriptInterface
    public String getAppUrl(){
        return AppConfig.urlScheme + "://app";
    }

    @JavascriptInterface
    public void sendLogout() {
        if (UserData.isLoggedIn()) {
            UserData.logout();
        }
    }

    @JavascriptInterface
    public void sendLogin(String userToken) {
        sendLogin(userToken, false);
    }

    /**
     * Returns early when the same token is already logged in, so no extra reload is posted. If
     * UserData.login returns false, nothing is posted. With googleLogin set, the "g_login=true"
     * payload is added to the current url's query by BaseWebFragment.reloadWebView.
     */
    @JavascriptInterface
    public void sendLogin(String userToken, boolean googleLogin) {

        if (UserData.isLoggedIn()){
            if (UserData.token.equals(userToken))
                return;
        }

        if (UserData.login(userToken)) {
            if (googleLogin)
                EventBus.postWithData(EventType.RELOAD_WEBVIEW, "g_login=true");
            else
                EventBus.post(EventType.RELOAD_WEBVIEW);
        }
    }

    /**
     * Names match exactly and case-sensitively, so "googlepay" returns false; a null name throws,
     * because a switch on a String calls hashCode.
     */
    @JavascriptInterface
    public boolean appHasFeature(String featureName) {
        switch (featureName) {
            case "GooglePay":
            case "PicPay":
            case "Delivery":
            case "Clipboard":
            case "OnDemand":
            case "Survey":
            case "GoogleLogin":
                return true;
            default:
                return false;
        }
    }

    @JavascriptInterface
    public void closeCheckin(){
        EventBus.post(EventType.CLOSE_POPUP);
    }

    @JavascriptInterface
    public void closeModal(){
        closeCheckin();
    }

    @JavascriptInterface
    public void googleLogin() {
        EventBus.post(EventType.GOOGLE_LOGIN);
    }

    @JavascriptInterface
    public void morePage(String page) {
        EventBus.postWithData(EventType.MOREPAGE, page);
    }

    @JavascriptInterface
    public void openPopup(String url) {
        EventBus.postWithData(EventType.OPEN_POPUP, url);
    }

    @JavascriptInterface
    public void refreshPage(String pageData) {
        EventBus.postWithData(EventType.REFRESH_PAGE, pageData);
    }

    @JavascriptInterface
    public void refreshPageMissingData(String pageData){
        EventBus.postWithData(EventType.REFRESH_PAGE_MISSING_DATA, pageData);
    }

    @JavascriptInterface
    public void sendLoyalty(String url) {
        EventBus.postWithData(EventType.LOYALTY, url);
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        EventBus.postWithData(EventType.OPEN_BROWSER, url);
    }

    @JavascriptInterface
    public void sendTab(String route) {
        // The one-argument form sends a two-element array with null extra data, so subscribers
        // always receive the same shape.
        String[] params = new String[] {route, null};
        EventBus.postWithData(EventType.SEND_TAB, params);
    }

    @JavascriptInterface
    public void sendTab(String tabRoute, String extraData) {
        String[] params = new String[] {tabRoute, extraData};
        EventBus.postWithData(EventType.SEND_TAB, params);
    }

    @JavascriptInterface
    public void sendNavigate(String naviInfo) {
        EventBus.postWithData(EventType.NAVIGATE, naviInfo);
    }

    @JavascriptInterface
    public void refreshPurchases(){
        EventBus.post(EventType.REFRESH_PURCHASES);
    }

    @JavascriptInterface
    public void sendBack() {
        EventBus.post(EventType.BACK);
    }

    @JavascriptInterface
    public void sendBackTickets() {
        this.sendBack();
    }

    @JavascriptInterface
    public void share(String shareTitle) {
        EventBus.postWithData(EventType.SHARE, shareTitle);
    }

    @JavascriptInterface
    public void sendGPay(String gpayUrl) {
        EventBus.postWithData(EventType.GOOGLE_PAY, gpayUrl);
    }

    @JavascriptInterface
    public void writeToClipboard(String content) {
        EventBus.postWithData(EventType.WRITE_CLIPBOARD, content);
    }

    /**
     * Posts the last path segment as the video id; for example, ".../embed/abc123" gives "abc123".
     * A url with no path segments makes get(-1) throw.
     */
    @JavascriptInterface
    public void sendYouTube(String youtubeUrl) {
        List<String> segments = Uri.parse(youtubeUrl).getPathSegments();
        String videoId = segments.get(segments.size() - 1);
        EventBus.postWithData(EventType.YOUTUBE, videoId);
    }

    @JavascriptInterface
    public void sendPicPay(String url) {
        EventBus.postWithData(EventType.PIC_PAY, url);
    }

    @JavascriptInterface
    public void sendNativeUrl(String data) {
        EventBus.postWithData(EventType.NATIVEURL, data);
    }
}
