/*
 * Payment screen built on BaseWebFragment that loads the payment url and handles GOOGLE_PAY,
 * PIC_PAY and GOOGLE_LOGIN events posted by JsBridge. Its subscriptions are made before
 * super.onCreateView, and onDestroyView removes them with the base ones through unsubscribe(this).
 * The pay and login urls open outside the WebView through AppNavigator or an intent.
 */
package app.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.AppNavigator;

import events.EventBus;
import events.EventType;

import util.UrlUtils;

public class PaymentWebFragment extends BaseWebFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = UrlUtils.getPaymentUrl();

        //setup messages
        EventBus.subscribe(EventType.GOOGLE_PAY, this, o -> onGooglePayEvent(o));
        EventBus.subscribe(EventType.PIC_PAY, this, o -> onPicPayEvent(o));
        EventBus.subscribe(EventType.GOOGLE_LOGIN, this, o -> onGoogleLoginEvent(o));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Adds returnUrl with "&", so gpayUrl must already hold a query. The encoded return address is
     * the app scheme's gpay host with a #TOKEN# placeholder. Null or empty urls and a detached
     * fragment are ignored.
     */
    private void onGooglePayEvent(Object data) {
        String gpayUrl = (String) data;
        FragmentActivity parent = getActivity();

        if (parent != null && gpayUrl != null && !gpayUrl.isEmpty()) {
            String returnUrl = "&returnUrl=" + Uri.encode(AppConfig.urlScheme + "://gpay?token=#TOKEN#");
            AppNavigator.openUri(parent, Uri.parse(gpayUrl + returnUrl));
        }
    }

    private void onGoogleLoginEvent(Object data) {
        FragmentActivity parent = getActivity();

        if (parent != null) {
            AppNavigator.openUri(parent, Uri.parse(UrlUtils.getLoginUrl()));
        }
    }

    /**
     * The VIEW intent is limited to one package with setPackage, and it is started on the UI
     * thread; null or empty data is ignored.
     */
    private void onPicPayEvent(Object data) {
        String dataStr = (String) data;
        Activity parent = getActivity();

        if (parent != null && dataStr != null && !dataStr.isEmpty()) {

            Intent picpayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataStr));
            picpayIntent.setPackage("com.picpay");

            parent.runOnUiThread(() -> launchIntentOrStore(picpayIntent));
        }
    }

    /**
     * Fallback order is the target app, then the store's market: link, then the store's web page.
     */
    private void launchIntentOrStore(Intent picpayIntent) {
        try {
            //this will throw a exception if the picpay package cannot be found. that's why we have
            // packager 'picpayIntent.setPackage("com.picpay");'. So it will only launch our target package.
            startActivity(picpayIntent);
        } catch (Exception ex) {
            try {
                //open the play store on picpay page
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.picpay")));
            } catch (ActivityNotFoundException anfe) {
                //the play store is not present in the system. we will have to call the browser then
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.picpay")));
            }
        }
    }
}
