/*
 * Sets up the titled web screen as the home page: home url and title, no close button, and
 * loyalty-mode reloads, all assigned before the base view is built.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renlavex.core.AppConfig;

import util.UrlUtils;

public class HomeWebFragment extends TitledWebFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.url = UrlUtils.getHomeUrl();
        super.pageTitle = AppConfig.homeTitle;

        super.hideBackButton = true;
        super.loyaltyMode = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
