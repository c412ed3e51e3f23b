/*
 * Adds an optional title bar and close button to the base web screen. The constructors preset url,
 * title and the base mode flags, and each of them makes the screen closeable. onCreateView sets
 * closeable again, restores title and loyaltyMode from a saved bundle, builds the base view and
 * then fills in the title bar. The close button sets closeRequested and triggers the activity's
 * back press, which lets BaseWebFragment.onBackPressed get past backBlocked and, unless it closes
 * a popup that lacks keepOpen, return false.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.renlavex.core.R;

public class TitledWebFragment extends BaseWebFragment {

    public String pageTitle;
    public boolean hideBackButton;

    /**
     * Fragments recreated by the system use this no-argument constructor; title and loyaltyMode
     * then come back from the saved bundle in onCreateView.
     */
    public TitledWebFragment() {
        super();
        super.closeable = true;
    }

    public TitledWebFragment(String title, String baseUrl) {
        super();
        super.closeable = true;
        this.pageTitle = title;
        super.url = baseUrl;
    }

    public TitledWebFragment(String title, String baseUrl, boolean loyaltyMode){
        super();

        super.loyaltyMode = loyaltyMode;
        super.closeable = true;
        this.pageTitle = title;
        super.url = baseUrl;
    }

    public TitledWebFragment(String title, String baseUrl, boolean loyaltyMode, boolean popupMode){
        super();

        super.loyaltyMode = loyaltyMode;
        super.closeable = true;
        this.pageTitle = title;
        super.url = baseUrl;
        this.popupMode = popupMode;
    }

    public TitledWebFragment(String title, String baseUrl, boolean loyaltyMode, boolean popupMode, boolean keepOpen){
        super();

        super.loyaltyMode = loyaltyMode;
        super.closeable = true;
        this.pageTitle = title;
        super.url = baseUrl;
        this.popupMode = popupMode;
        super.keepOpen = keepOpen;
    }

    /**
     * The fullest form; the shorter constructors leave the flags they do not take at false.
     */
    public TitledWebFragment(String title, String baseUrl, boolean loyaltyMode, boolean popupMode, boolean keepOpen, boolean backBlocked){
        super();

        super.loyaltyMode = loyaltyMode;
        super.closeable = true;
        this.pageTitle = title;
        super.url = baseUrl;
        this.popupMode = popupMode;
        super.keepOpen = keepOpen;
        super.backBlocked = backBlocked;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.closeable = true;

        // Saved values override the constructor values after recreation, and each key is read only
        // if present.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("page_title"))
                this.pageTitle = savedInstanceState.getString("page_title");

            if (savedInstanceState.containsKey("loyalty"))
                super.loyaltyMode = savedInstanceState.getBoolean("loyalty");
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The title bar appears only for a non-empty title; with hideBackButton the close button
        // is removed instead of wired.
        if (pageTitle != null && !pageTitle.isEmpty()) {
            View titlebar = rootView.findViewById(R.id.title_bar);
            TextView txtTitle = titlebar.findViewById(R.id.title_text);

            View btnClose = rootView.findViewById(R.id.close_button);

            titlebar.setVisibility(View.VISIBLE);

            txtTitle.setText(pageTitle);

            if (hideBackButton)
                btnClose.setVisibility(View.GONE);
            else
                btnClose.setOnClickListener(v -> onCloseClick(v));

            this.webView.clearView();
        }

        return rootView;
    }

    /**
     * closeRequested must be set before the back press, because onBackPressed reads it to let the
     * press through.
     */
    private void onCloseClick(View view) {
        super.closeRequested = true;
        getActivity().onBackPressed();
    }

    /**
     * Adds its keys to the bundle before the base class writes the WebView state into it.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("page_title", pageTitle);
        outState.putBoolean("loyalty", super.loyaltyMode);
        outState.putBoolean("popup", super.popupMode);
        super.onSaveInstanceState(outState);
    }
}
