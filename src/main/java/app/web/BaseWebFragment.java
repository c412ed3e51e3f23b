/*
 * Hosts a WebView screen that loads a base url, covers the page with a loading overlay that has a
 * 25-second timeout, and turns EventBus messages and back presses into navigation. onCreateView
 * picks the popup or full layout, wires PageClient and ChromeClient, registers the shared static
 * jsInterface as "JSInterface", subscribes to reload, logout, back, progress and cache events, and
 * starts the first load. The page callbacks hide the overlay, cancel the timeout and record
 * errors, and failures go to the onLoadFailed hook. Subclasses must set url and the mode flags
 * before calling super.onCreateView, because it reads them at once. onDestroyView removes the
 * subscriptions and tears down the WebView.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.MainActivity;
import br.com.renlavex.core.R;

import handlers.BackPressHandler;

import events.EventBus;
import events.EventType;

import ui.ColorUtils;

import util.UrlUtils;

import org.json.JSONObject;

public abstract class BaseWebFragment extends Fragment implements BackPressHandler {

    /**
     * Shared by every instance and passed to addJavascriptInterface in onCreateView, so it has to
     * be assigned before the first view is created.
     */
    public static JsBridge jsInterface;
    /**
     * Base page address, read by loadBaseUrl and loadPage, and by onCreateView only when there is
     * no saved state to restore.
     */
    public String url = "";
    public WebView webView;
    public WebViewClient webViewClient;
    public WebChromeClient webChromeClient;
    public View loadingView;
    public View retryButton;
    public View loadingOverlay;
    public ProgressBar progressBar;
    public ProgressBar secondaryProgressBar;
    /**
     * Created at the end of onCreateView; updateLoadingState posts it 25 seconds ahead, and
     * hideLoadingOverlay and onPageStarted remove it.
     */
    public Runnable timeoutRunnable;
    /**
     * Set by onReceivedError and cleared by onPageStarted; onPageFinished makes the WebView
     * visible only while it is false.
     */
    public boolean receivedError = false;
    /**
     * With closeRequested also true, onBackPressed returns false and so passes the press on;
     * closeRequested alone also gets past backBlocked.
     */
    public boolean closeable = false;
    public boolean closeRequested = false;
    /**
     * When true, a RELOAD_WEBVIEW event reloads the base url through loadPage(true), and any query
     * data carried by the event is dropped.
     */
    public boolean loyaltyMode = false;
    /**
     * Chooses the popup layout in onCreateView and makes back presses remove
     * MainActivity.popupFragment unless keepOpen is set.
     */
    public boolean popupMode = false;
    public boolean keepOpen = false;
    public boolean backBlocked = false;
    /**
     * While true, the first network or HTTP error reloads the base page instead of marking a
     * failure; that reload or a finished page sets it back to false.
     */
    public boolean reloadPending = false;
    public boolean hasCustomUrl = false;

    @Override
    @CallSuper
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;

        // Both the close button and a tap outside the popup post CLOSE_POPUP through the static
        // handlers below.
        if (popupMode){

            rootView = inflater.inflate(R.layout.fragment_web_popup, container, false);

            View overlayCloseButton = rootView.findViewById(R.id.popup_close);
            overlayCloseButton.setVisibility(View.VISIBLE);
            overlayCloseButton.setOnClickListener(v -> onPopupCloseClick(v));

            View popupView = rootView.findViewById(R.id.popup_outside);
            popupView.setOnClickListener(v -> onPopupDismissClick(v));

        }else{
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
        }

        webView = rootView.findViewById(R.id.web_view);
        webChromeClient = new ChromeClient();
        webViewClient = new PageClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // JavaScript must be on for pages to call the JSInterface bridge; the minimum font sizes
        // of 1 let page CSS use any size.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMinimumFontSize(1);
        webSettings.setMinimumLogicalFontSize(1);

        webView.addJavascriptInterface(jsInterface, "JSInterface");

        //setup messages
        EventBus.subscribe(EventType.RELOAD_WEBVIEW, this, o -> onReloadEvent(o));
        // Every subscription is keyed by this fragment, so the single EventBus.unsubscribe(this)
        // in onDestroyView removes all of them.
        EventBus.subscribe(EventType.LOGOUT, this, o -> onLogoutEvent(o));
        EventBus.subscribe(EventType.BACK, this, o -> onBackEvent(o));
        EventBus.subscribe(EventType.SHOW_PROGRESS, this, o -> onShowLoadingEvent(o));
        EventBus.subscribe(EventType.HIDE_PROGRESS, this, o -> onHideLoadingEvent(o));
        EventBus.subscribe(EventType.CLEAR_CACHE, this, o -> clearCacheAndReload(o));

        //setup ui elements
        final View btnRetry = rootView.findViewById(R.id.retry_button);
        btnRetry.setOnClickListener(v -> onRetryClick(v));

        loadingView = rootView.findViewById(R.id.loading_view);
        progressBar = rootView.findViewById(R.id.progress_bar);
        secondaryProgressBar = rootView.findViewById(R.id.secondary_progress_bar);
        loadingOverlay = rootView.findViewById(R.id.loading_overlay);
        retryButton = rootView.findViewById(R.id.error_view);

        // One filter is shared by both spinners so that they draw in the progress_tint color.
        PorterDuffColorFilter indeterminateColorFilter = new PorterDuffColorFilter(ColorUtils.resolveColor(R.color.progress_tint), PorterDuff.Mode.SRC_IN);
        secondaryProgressBar.getIndeterminateDrawable().setColorFilter(indeterminateColorFilter);
        progressBar.getIndeterminateDrawable().setColorFilter(indeterminateColorFilter);

        //check if we have to load an url or restore a saved state.
        String loadUrl;
        // On restore, the WebView rebuilds its history from the bundle written by
        // onSaveInstanceState, and the url of its current entry is loaded again through
        // prepareUrl.
        if (savedInstanceState == null)
            loadUrl = url;
        else {
            webView.restoreState(savedInstanceState);
            loadUrl = webView.getUrl();
        }

        webView.loadUrl(UrlUtils.prepareUrl(loadUrl));

        // Assigned before showLoading, because updateLoadingState schedules the timeout only when
        // this runnable is non-null.
        this.timeoutRunnable = () -> onLoadTimeout();
        showLoading();

        return rootView;
    }

    /**
     * Runs 25 seconds after showLoading and treats the load as failed only if progress is still at
     * most 50 and the loading view is visible. For example, a page stuck at 40 is stopped and
     * onLoadFailed runs, while one at 80 is left to finish. Any exception thrown here is ignored.
     */
    private void onLoadTimeout() {
        try {
            if (progressBar.getProgress() <= 50) {
                //the loading still going on, we need to stop it
                if (loadingView.getVisibility() == View.VISIBLE) {
                    webView.stopLoading();
                    hideLoading();
                    onLoadFailed();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hook for subclasses, called on load timeout, network error and SSL error; it does nothing
     * here.
     */
    public void onLoadFailed() {
    }

    /**
     * The reload is posted to the UI thread through the activity; when the fragment is detached,
     * getActivity returns null and the event is ignored.
     */
    private void onReloadEvent(Object data) {
        Activity parent = getActivity();

        if (parent != null) {
            parent.runOnUiThread(() -> reloadWebView(data));
        }
    }

    /**
     * A String payload is added to the current url as a query. For example, "page?b=1" with
     * "g_login=true" becomes "page?b=1&g_login=true", and "page" becomes "page?g_login=true". Any
     * other payload reloads the current url. In loyalty mode the payload is ignored and the base
     * url loads.
     */
    private void reloadWebView(Object data) {
        showLoading();

        if (loyaltyMode) {
            this.loadPage(true);
        } else {
            if (data instanceof String) {
                String dataStr = (String) data;

                String cleanUrl = UrlUtils.prepareUrl(webView.getUrl());

                char joinChar = cleanUrl.contains("?") ? '&' : '?';
                String finalUrl = cleanUrl + joinChar + dataStr;

                webView.loadUrl(finalUrl);
            } else {
                this.reloadCurrentUrl();
            }

        }
    }

    /**
     * clearCache(true) also removes disk-cached files before the current page is reloaded.
     */
    private void clearCacheAndReload(Object data) {
        webView.clearCache(true);
        webView.reload();
    }

    /**
     * On logout the WebView goes back to the base url on the UI thread.
     */
    private void onLogoutEvent(Object data) {
        Activity parent = getActivity();

        if (parent != null) {
            parent.runOnUiThread(() -> {
                loadBaseUrl();
            });
        }
    }

    public void loadUrl(String url) {
        this.loadEncodedUrl(url, false);
    }

    /**
     * encode decides whether the url passes through UrlUtils.prepareUrl; loadUrl passes false, so
     * the caller's url loads as given. encode must not be null, since it is unboxed.
     */
    public void loadEncodedUrl(String url, Boolean encode) {
        showLoading();
        webView.loadUrl(encode ? UrlUtils.prepareUrl(url) : url);
    }

    private void loadBaseUrl() {
        showLoading();
        webView.loadUrl(UrlUtils.prepareUrl(url));
    }

    /**
     * If reading or preparing the current url throws, the base url is loaded instead; the overlay
     * is already showing at that point.
     */
    public void reloadCurrentUrl() {
        showLoading();

        try {
            webView.loadUrl(UrlUtils.prepareUrl(webView.getUrl()));
        } catch (Exception ex) {
            //something goes wrong, just reload the base url.
            loadPage(true);
        }
    }

    public void reloadPage() {
        loadPage(false);
    }

    /**
     * Loads the base url without showing the overlay or arming the timeout; reloadPage passes
     * false, so the raw url is used.
     */
    public void loadPage(Boolean encodePageUrl) {
        webView.loadUrl(encodePageUrl ? UrlUtils.prepareUrl(url) : url);
    }

    @Override
    public void onPageReset(){

    }

    /**
     * For PaymentWebFragment, a script reloads the page only while the #modalMissingData element
     * is shown. It runs through evaluateJavascript from KitKat on, and as a javascript: url on
     * older versions. Other fragments reload the current url.
     */
    public void reloadMissingDataPage(){
        if (this instanceof PaymentWebFragment){
            String script = "if ($(\"#modalMissingData\") && $(\"#modalMissingData\")[0].style.display != \"none\") location.reload();";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                webView.evaluateJavascript(script, null);
            else
                webView.loadUrl("javascript:" + script);
        }else{
            this.reloadCurrentUrl();
        }
    }

    private void onBackEvent(Object data) {
        Activity parent = getActivity();

        if (parent != null) {
            parent.runOnUiThread(() -> goBackActivity());
        }
    }

    /**
     * Runs the activity's back handling, which relies on the fragment still being attached.
     */
    private void goBackActivity() {
        getActivity().onBackPressed();
    }

    private void onShowLoadingEvent(Object data) {
        showLoading();
    }

    private void onHideLoadingEvent(Object data) {
        hideLoading();
    }

    public void showLoading() {
        this.requestLoadingState(false);
    }

    /**
     * With noWebLoad true the overlay is shown without arming the load timeout; showLoading passes
     * false.
     */
    public void requestLoadingState(boolean noWebLoad) {
        Activity parent = getActivity();

        if (parent != null) {
            parent.runOnUiThread(() -> updateLoadingState(noWebLoad));
        }
    }

    /**
     * Each call with noLoadCheck false posts the timeout runnable again, 25 seconds ahead.
     * Progress is reset to 0 so that onLoadTimeout measures the new load rather than the previous
     * one.
     */
    private void updateLoadingState(boolean noLoadCheck) {
        if (!noLoadCheck) {
            if (this.timeoutRunnable != null) {
                //we need to reset the timeout
                this.webView.postDelayed(this.timeoutRunnable, 25_000);
            }
        }

        this.progressBar.setProgress(0);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay on the UI thread, where removeCallbacks also drops every pending posting
     * of the timeout runnable.
     */
    public void hideLoading() {
        Activity parent = getActivity();
        if (parent != null) {
            parent.runOnUiThread(() -> hideLoadingOverlay());
        }
    }

    private void hideLoadingOverlay() {
        loadingView.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.GONE);

        if (timeoutRunnable != null)
            webView.removeCallbacks(timeoutRunnable);
    }

    public void hideRetryButton() {
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Retry hides the error view and reloads the current page, and the reload shows the overlay
     * and re-arms the timeout.
     */
    private void onRetryClick(View view) {
        hideRetryButton();
        reloadCurrentUrl();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    @CallSuper
    public void onDestroyView() {
        // Subscriptions go first so that no event touches the WebView while it is torn down;
        // loading about:blank and pausing it stop page activity before destroy.
        EventBus.unsubscribe(this);

        webView.clearCache(false);
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();

        super.onDestroyView();
    }

    /**
     * The checks run in priority order, and returning true keeps the press here. Back is ignored
     * while blocked, unless the close button asked for it. A popup closes unless keepOpen is set.
     * A close-button request passes the press on. Presses during loading are swallowed. Then
     * WebView history is tried. Finally keepOpen holds the screen.
     */
    @Override
    public boolean onBackPressed() {

        if (backBlocked && !closeRequested)
            return true;

        // Removes MainActivity.popupFragment, which is not always this fragment. With a view it
        // fades to alpha 0 and is removed when the animation ends; without one the popup state is
        // cleared and it is removed at once.
        if (popupMode && !keepOpen){
            Fragment popFragment = MainActivity.popupFragment;

            if (popFragment.getView() != null){
                popFragment.getView().animate().alpha(0).withEndAction(() -> popFragment(popFragment));
            }else{
                MainActivity.popupFragment = null;
                MainActivity.popupOpen = false;
                getParentFragmentManager().beginTransaction().remove(popFragment).commit();
            }

            return true;
        }

        if (closeable && closeRequested) {
            return false;
        }

        if (progressBar.isShown()) {
            return true;
        }

        // Going back is a new page load, so the overlay and its timeout are started again.
        if (webView.canGoBack()) {
            showLoading();
            webView.goBack();
            return true;
        }

        if (keepOpen){
            return true;
        }

        return false;
    }

    /**
     * Clears MainActivity's popup fields before the removal so that the activity no longer treats
     * a popup as open.
     */
    private void popFragment(Fragment popFragment) {
        MainActivity.popupFragment = null;
        MainActivity.popupOpen = false;
        getParentFragmentManager().beginTransaction().remove(popFragment).commit();
    }

    /**
     * Static, so the layout click listeners need no instance; a tap on the close button or outside
     * the popup posts the same CLOSE_POPUP event.
     */
    public static void onPopupCloseClick(View v){
        EventBus.post(EventType.CLOSE_POPUP);
    }

    public static void onPopupDismissClick(View v){
        EventBus.post(EventType.CLOSE_POPUP);
    }

    /**
     * Drives the overlay, the timeout and the error and reload flags from page lifecycle
     * callbacks.
     */
    public class PageClient extends WebViewClient {

        /**
         * Shows the WebView only if no error was recorded since the page started.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoading();

            if (!receivedError) {
                webView.setVisibility(View.VISIBLE);
            }

            reloadPending = false;
        }

        /**
         * Cancels the pending timeout as soon as a page starts and clears the error flag for the
         * new page; the overlay stays until the page finishes or reaches full progress.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (timeoutRunnable != null)
                webView.removeCallbacks(timeoutRunnable);

            receivedError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (reloadPending) {
                reloadPage();
                reloadPending = false;
            } else {
                receivedError = true;
                onLoadFailed();
            }
        }

        /**
         * Urls that UrlUtils.isInternalUrl rejects are cancelled by returning true, and nothing
         * here opens them. Internal ones show the overlay, and returning false lets the WebView
         * load them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!UrlUtils.isInternalUrl(url)){
                return true;
            }

            showLoading();
            return false;
        }

        /**
         * HTTP errors only matter while a reload is pending; otherwise the page stays as loaded,
         * error status or not.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (reloadPending) {
                reloadPage();
                reloadPending = false;
            }
        }

        /**
         * Cancelling rejects the certificate, so the page is not loaded; the overlay is hidden and
         * the failure hook runs.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            hideLoading();
            onLoadFailed();
        }
    }

    public class ChromeClient extends WebChromeClient {

        /**
         * Shows the page's alert text in a native dialog. The JsResult is confirmed on dismiss
         * rather than on the button click, so any way of closing the dialog releases the waiting
         * script. Returning true marks the alert as handled.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> result.confirm())
                    .show();

            return true;
        }

        /**
         * At 100 the overlay is hidden; below that the bar is updated, with animation from API 24.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress >= 100) {
                hideLoading();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
            }
        }
    }

    /**
     * Writes the WebView history into the bundle that onCreateView later hands to restoreState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //save state of the webview
        if (webView != null)
            webView.saveState(outState);
    }

    /**
     * Calls the page's gpayResult function with the given text, through evaluateJavascript from
     * KitKat on and as a javascript: url on older versions.
     */
    public void sendGPayResult(String result) {
        // quote the value as a JS string literal so it cannot break out of the call
        String scriptJs = "gpayResult(" + JSONObject.quote(result) + ")";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(scriptJs, null);
        } else {
            webView.loadUrl("javascript:" + scriptJs);
        }
    }
}
