/*
 * Hosts the tabs in a ViewPager with a row of text tabs, and places every other page in
 * fragment_container on top, where back removes them one at a time. onCreate keeps a fixed order.
 * First come the session, the JS bridge, the API client and push setup, then the terms gate, which
 * may finish the activity. After that come the tab and More lists and the brand hooks, and only
 * then the layout, since the pager and tab bar read those lists. Page scripts reach the activity
 * through EventBus events, all subscribed with this activity as owner.
 */
package br.com.renlavex.core;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import api.NotificationApi;
import app.fragments.MoreFragment;
import app.fragments.TabRegistry;
import app.web.BaseWebFragment;
import app.web.JsBridge;
import app.web.TitledWebFragment;
import br.com.renlavex.core.terms.TermsActivity;
import br.com.renlavex.core.user.UserData;
import com.onesignal.OneSignal;
import debug.DebugSettings;
import events.EventBus;
import events.EventType;
import events.FragmentAttacher;
import handlers.BackPressHandler;
import tabs.TabIds;
import tabs.TabItems;
import tabs.TabsPagerAdapter;

/**
 * The main screen: the tabs in a pager, a tab bar, and fragment_container above them, where pages
 * open. The brand's MainActivity extends it and changes the tab and More items in the two hooks.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set on each create. The push id listener reads it at call time, so it writes through the
     * newest activity's preferences.
     */
    public static MainActivity instance;
    /**
     * The single open popup. A new OPEN_POPUP removes the old one first, so at most one is tracked
     * here.
     */
    public static TitledWebFragment popupFragment;
    public static boolean popupOpen = false;
    public ViewPager viewPager;
    public TabsPagerAdapter pagerAdapter;
    public Dialog dialog;
    public int launcherTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        UserData.restoreSession();
        BaseWebFragment.jsInterface = new JsBridge();
        NotificationApi.setup();
        if (AppConfig.enableNotifications) {
            // Registered once a process: the push id is stored whenever the push service gives one.
            if (UserData.observer == null) {
                UserData.observer = new UserData.OneSignalSubscriptionObserver();
                OneSignal.addSubscriptionObserver(UserData.observer);
                UserData.addPushIdListener(id -> instance.getPreferences(Context.MODE_PRIVATE)
                        .edit().putString("pushid", id).apply());
            }
            OneSignal.init(this, AppConfig.oneSignalAppId);
        }
        DebugSettings.load(this);

        // The terms are shown until they are accepted; TermsActivity comes back with accepted_terms.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The extra is stored before the check below, so the same start both records acceptance
        // and passes the gate.
        if (getIntent().getBooleanExtra("accepted_terms", false)) {
            prefs.edit().putBoolean("accepted_terms", true).apply();
        }
        // Without acceptance, the activity hands over to TermsActivity and ends before any tab,
        // layout or event is set up.
        if (!prefs.getBoolean("accepted_terms", false)) {
            startActivity(new Intent(this, TermsActivity.class));
            finish();
            return;
        }
        if (UserData.isLoggedIn()) {
            // User data loads on a plain background thread, and nothing here waits for it.
            new Thread(() -> UserData.loadUserData(UserData.getUserId())).start();
        }

        // Defaults come first, then the brand hooks, which edit the lists the defaults built.
        // Swapping the order would overwrite the brand's changes.
        TabItems.setupDefaults();
        TabRegistry.setupDefaults();
        setupMenuItems();
        setupTabItems();

        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.pager);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        setupTabBar(findViewById(R.id.tab_bar));
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);

        on(EventType.CLOSE_POPUP, data -> closePopup());
        on(EventType.OPEN_POPUP, data -> {
            closePopup();
            popupFragment = new TitledWebFragment("", (String) data, false, true);
            popupOpen = true;
            showPage(popupFragment);
        });
        on(EventType.MOREPAGE, data -> openMorePage((String) data));
        // Uses the LOYALTY item's title, so it follows a title the brand set.
        on(EventType.LOYALTY, data -> showPage(new TitledWebFragment(
                MoreFragment.items.get(TabRegistry.indexOf("LOYALTY")).title, (String) data, true)));
        on(EventType.OPEN_BROWSER, data -> AppNavigator.openUri(this, Uri.parse((String) data)));
        on(EventType.NATIVEURL, data -> AppNavigator.openUri(this, Uri.parse((String) data)));
        on(EventType.SEND_TAB, data -> {
            // data is a String array whose first entry is a tab key; an unknown key leaves the
            // pager where it is.
            int position = TabIds.positionOf(((String[]) data)[0]);
            if (position >= 0) {
                viewPager.setCurrentItem(position);
            }
        });
        // The destination text is URI-encoded into a google.navigation query for a navigation app
        // to open.
        on(EventType.NAVIGATE, data -> AppNavigator.openUri(this,
                Uri.parse("google.navigation:q=" + Uri.encode((String) data))));
        on(EventType.SHARE, data -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, (String) data), null)));
        on(EventType.WRITE_CLIPBOARD, data -> ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, (String) data)));
        on(EventType.YOUTUBE, data -> AppNavigator.openUri(this,
                Uri.parse("https://www.youtube.com/watch?v=" + data)));
        // A purchases refresh works the same way as a page refresh: the web page in view reloads
        // its current URL.
        on(EventType.REFRESH_PAGE, data -> inWebPage(BaseWebFragment::reloadCurrentUrl));
        on(EventType.REFRESH_PURCHASES, data -> inWebPage(BaseWebFragment::reloadCurrentUrl));
        on(EventType.REFRESH_PAGE_MISSING_DATA, data -> inWebPage(BaseWebFragment::reloadMissingDataPage));
    }

    /**
     * Empty hooks for the brand's subclass. They run after the defaults are built and before the
     * layout is.
     */
    public void setupMenuItems() {
    }

    public void setupTabItems() {
    }

    private void setupTabBar(LinearLayout tabBar) {
        List<TabItems.TabItem> tabs = TabItems.shown();
        for (int i = 0; i < tabs.size(); i++) {
            TabItems.TabItem tab = tabs.get(i);
            TextView view = new TextView(this);
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 12, 0, 12);
            view.setTextColor(Color.WHITE);
            // A tab with a subtitle gets two lines through HTML, with the subtitle small; a plain
            // tab keeps its title as text. subtitle must not be null.
            view.setText(tab.subtitle.isEmpty() ? tab.title
                    : Html.fromHtml(tab.title + "<br><small>" + tab.subtitle + "</small>"));
            view.setCompoundDrawablesWithIntrinsicBounds(0, tab.icon, 0, 0);
            // The first tab starts highlighted to match the pager's initial page 0, and the page
            // listener keeps the alpha in step after that.
            view.setAlpha(i == 0 ? 1f : 0.6f);
            final int position = i;
            view.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabBar.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabBar.getChildCount(); i++) {
                    tabBar.getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
                }
            }
        });
    }

    /**
     * Page scripts post from a WebView thread, so each handler runs on the UI thread.
     */
    private void on(EventType type, FragmentAttacher<Object> handler) {
        // Every subscription uses this activity as owner, so the single unsubscribe in onDestroy
        // drops all of them.
        EventBus.subscribe(type, this, data -> runOnUiThread(() -> handler.attach(data)));
    }

    private void showPage(Fragment page) {
        MoreFragment.showPage(getSupportFragmentManager(), page);
    }

    private void closePopup() {
        if (popupFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(popupFragment).commit();
            popupFragment = null;
            popupOpen = false;
        }
    }

    private void openMorePage(String key) {
        viewPager.setCurrentItem(TabIds.positionOf("MORE"), false);
        // The More fragment is looked up by its tag. When it is not created yet, the key waits in
        // pendingPage and MoreFragment opens it in onViewCreated.
        MoreFragment more = (MoreFragment) getSupportFragmentManager().findFragmentByTag("MORE_FRAGMENT");
        if (more == null) {
            MoreFragment.pendingPage = key;
        } else if (TabRegistry.indexOf(key) >= 0) {
            MoreFragment.pages.get(TabRegistry.indexOf(key)).attacher.attach(more);
        }
    }

    /**
     * The page on top of fragment_container, or null when only the tabs show.
     */
    private Fragment topPage() {
        Fragment top = null;
        // The last matching fragment in the manager's list wins. Fragments already being removed
        // are skipped, so a page on its way out is not taken as the top page.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.fragment_container && !fragment.isRemoving()) {
                top = fragment;
            }
        }
        return top;
    }

    private Fragment currentTab() {
        // instantiateItem returns the fragment the pager already holds for that position when
        // there is one.
        return (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Runs the action on the web page in view (the top page, else the current tab), if it is one.
     */
    private void inWebPage(FragmentAttacher<BaseWebFragment> action) {
        Fragment page = topPage();
        if (page == null) {
            page = currentTab();
        }
        if (page instanceof BaseWebFragment) {
            action.attach((BaseWebFragment) page);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment top = topPage();
        if (top != null) {
            // A page that handles back itself stays. Any other top page is removed, and that press
            // never reaches the tabs.
            if (!(top instanceof BackPressHandler) || !((BackPressHandler) top).onBackPressed()) {
                getSupportFragmentManager().beginTransaction().remove(top).commit();
            }
            return;
        }
        Fragment tab = currentTab();
        if (tab instanceof BackPressHandler && ((BackPressHandler) tab).onBackPressed()) {
            return;
        }
        // The default back handling runs only when no page is on top and the current tab declines
        // the press.
        super.onBackPressed();
    }

    /**
     * The Google Pay return address, urlScheme://gpay?token=T, hands T to the payment page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // The BUY tab's fragment is cast to BaseWebFragment. The token is null when the URI has no
        // token parameter.
        if (uri != null && AppConfig.urlScheme.equals(uri.getScheme()) && "gpay".equals(uri.getHost())) {
            ((BaseWebFragment) pagerAdapter.instantiateItem(viewPager, TabIds.positionOf("BUY")))
                    .sendGPayResult(uri.getQueryParameter("token"));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.unsubscribe(this);
        super.onDestroy();
    }
}
