/*
 * Drives whole screens of the app through the shared AppHarness: the light theme, the labelled tab
 * bar with top icons, and the More list. It also covers the terms flow, which must be accepted
 * before MainActivity stays open, and the URL each tab loads. Further tests open each More entry,
 * read the About screen's text, and check how titled web pages close by button or Back. Each step
 * that clicks or changes pages is followed by idle() so the main looper's posted work runs before
 * views and fragments are read.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.fragments.AboutFragment;
import app.fragments.MoreFragment;
import app.fragments.NotificationsPage;
import app.fragments.SettingsFragment;
import app.fragments.TabRegistry;
import app.web.BaseWebFragment;
import app.web.TitledWebFragment;
import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.terms.TermsActivity;
import tabs.TabIds;

public class ScreensTest extends AppHarness {

    @Test
    public void startShowsBrandThemeTabsAndMoreMenu() {
        launch();
        assertEquals("Cine Exemplo Plus", AppConfig.displayName);
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        // isLightTheme resolves to non-zero data in a light theme; the dark-theme test in
        // SettingsTest expects 0 instead.
        assertTrue(light.data != 0);

        ViewGroup bar = activity.findViewById(R.id.tab_bar);
        assertEquals(Arrays.asList("Início", "Comprar", "Fidelidade", "Conta", "Mais"), texts(bar));
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Index 1 of getCompoundDrawables() is the top drawable (order left, top, right,
            // bottom), so every tab must carry an icon above its label.
            assertNotNull(((TextView) bar.getChildAt(i)).getCompoundDrawables()[1]);
        }
        // The tab icon is looked up through TabIds.indexOf by key, not by a fixed position.
        assertEquals(R.drawable.fidelidade, tabs.TabItems.items.get(TabIds.indexOf("LOYALTY")).icon);

        // Passing false skips smooth scrolling, so the MORE page is current as soon as the looper
        // is idled.
        activity.viewPager.setCurrentItem(TabIds.positionOf("MORE"), false);
        idle();
        ListView more = (ListView) tab("MORE").getView();
        assertTrue(texts(more).contains("Regulamento Cine Exemplo Plus"));
        // MoreFragment.items is indexed through TabRegistry.indexOf, a different lookup from the
        // TabIds one used for the bar.
        assertEquals(R.drawable.filmes, MoreFragment.items.get(TabRegistry.indexOf("MOVIES")).iconRes);
        // Index 0 is the left drawable, so More rows carry their icon beside the text.
        assertNotNull(((TextView) more.getChildAt(0)).getCompoundDrawables()[0]);
    }

    @Test
    public void termsComeFirstAndAcceptingIsKept() {
        // On this first start MainActivity finishes at once, and the intent it started is the one
        // used to build TermsActivity below.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class,
                shadowOf(first).getNextStartedActivity()).setup();
        assertNotNull(((ImageView) terms.get().findViewById(R.id.ivTermHeader)).getDrawable());
        ViewPager pager = terms.get().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Back on the second terms page steps the pager back to the first page instead of closing
        // the activity.
        terms.get().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(terms.get().isFinishing());

        // Accepting finishes the terms screen and starts the main activity.
        terms.get().findViewById(R.id.btnTermAccept).performClick();
        assertTrue(terms.get().isFinishing());
        Intent main = shadowOf(terms.get()).getNextStartedActivity();
        terms.destroy();
        // Acceptance is kept, so both the started intent and later a fresh plain intent give a
        // MainActivity that does not finish.
        assertFalse(launch(main).isFinishing());
        // The first controller is destroyed before the second launch, so a new activity is built
        // from a plain intent and must not return to the terms.
        controller.destroy();
        assertFalse(launch(new Intent(activity, MainActivity.class)).isFinishing());
    }

    @Test
    public void eachTabShowsItsPage() {
        launch();
        // Each row pairs a tab key with the path appended to AppConfig.webUrl; HOME expects the
        // base URL itself, BUY expects webUrl followed by "compra".
        String[][] pages = {{"HOME", ""}, {"BUY", "compra"}, {"LOYALTY", "fidelidade"}, {"ACCOUNT", "minha-conta"}};
        ViewGroup bar = activity.findViewById(R.id.tab_bar);
        for (String[] page : pages) {
            // The bar's children are assumed to be in pager order, so the child at positionOf(key)
            // is that tab's button.
            bar.getChildAt(TabIds.positionOf(page[0])).performClick();
            idle();
            assertEquals(TabIds.positionOf(page[0]), activity.viewPager.getCurrentItem());
            BaseWebFragment web = (BaseWebFragment) tab(page[0]);
            assertEquals(AppConfig.webUrl + page[1], shadowOf(web.webView).getLastLoadedUrl());
        }
        // MORE is a native list rather than a web page, so only its visibility is checked.
        bar.getChildAt(TabIds.positionOf("MORE")).performClick();
        idle();
        assertTrue(tab("MORE").getView().isShown());
    }

    @Test
    public void eachMoreEntryOpensItsPage() {
        launch();
        activity.viewPager.setCurrentItem(TabIds.positionOf("MORE"), false);
        idle();
        ListView list = (ListView) tab("MORE").getView();
        // A null path marks entries that open no titled web page: rating starts an external
        // intent, the rest open native fragments.
        String[][] expected = {{"Filmes", "filmes"}, {"Cinemas", "cinemas"}, {"Notificações", null},
                {"Meia-Entrada", "meia-entrada"}, {"Regulamento Cine Exemplo Plus", "termos"},
                {"Política de Privacidade", "privacidade"}, {"Fale Conosco", "contato"},
                {"Avalie o App", null}, {"Configurações", null}, {"Sobre", null}};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // Pages are not closed between clicks; each check reads top() right after its own
            // click.
            list.performItemClick(list.getChildAt(i), i, i);
            idle();
            Fragment page = top();
            String title = expected[i][0];
            if (expected[i][1] != null) {
                assertEquals(title, ((TitledWebFragment) page).pageTitle);
                assertEquals(AppConfig.webUrl + expected[i][1],
                        shadowOf(((TitledWebFragment) page).webView).getLastLoadedUrl());
            } else if (title.equals("Avalie o App")) {
                // Rating starts an intent with the market scheme and this app's package id instead
                // of pushing a page.
                assertEquals("market://details?id=br.com.renlavex.moviemax",
                        shadowOf(activity).getNextStartedActivity().getDataString());
            } else {
                // Maps the fragment's type to its expected title; any other type gives null, and
                // the comparison fails.
                assertEquals(title, page instanceof NotificationsPage ? "Notificações"
                        : page instanceof SettingsFragment ? "Configurações"
                        : page instanceof AboutFragment ? "Sobre" : null);
            }
        }
    }

    @Test
    public void aboutShowsVersionModelSystemAndCopyright() {
        launch();
        View about = openMore("ABOUT").getView();
        // The year comes from the device calendar and the model and OS lines from Build, so the
        // text matches whatever device runs the test.
        assertEquals(Arrays.asList("Cine Exemplo Plus", "Versão: 1.0 build 1",
                "Modelo: " + Build.MANUFACTURER + " " + Build.MODEL, "Versão do S.O.: " + Build.VERSION.RELEASE,
                "(C) " + Calendar.getInstance().get(Calendar.YEAR) + " Renlavex", "Fechar"), texts(about));
        about.findViewById(R.id.about_close_button).performClick();
        idle();
        // Close removes the About page, leaving nothing on top.
        assertEquals(null, top());
    }

    @Test
    public void titledPageShowsTitleAndItsCloseButtonClosesIt() {
        launch();
        TitledWebFragment page = (TitledWebFragment) openMore("MOVIES");
        assertEquals("Filmes", ((TextView) page.getView().findViewById(R.id.title_text)).getText());
        page.getView().findViewById(R.id.close_button).performClick();
        idle();
        assertFalse(page.isAdded());

        // HOME's view uses the same title and close-button ids, but it shows AppConfig.homeTitle
        // and hides the close button.
        View home = tab("HOME").getView();
        assertEquals(AppConfig.homeTitle, ((TextView) home.findViewById(R.id.title_text)).getText());
        assertEquals(View.GONE, home.findViewById(R.id.close_button).getVisibility());

        // A page that blocks Back stays on it, and still closes by its button.
        TitledWebFragment blocked = new TitledWebFragment("Compra", "compra", false, false, false, true);
        // showPage is static and takes the fragment manager, so a page can be pushed without going
        // through the More list.
        MoreFragment.showPage(activity.getSupportFragmentManager(), blocked);
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(blocked.isAdded());
        // The close button still removes the page even though Back did not.
        blocked.getView().findViewById(R.id.close_button).performClick();
        idle();
        assertFalse(blocked.isAdded());
    }
}
