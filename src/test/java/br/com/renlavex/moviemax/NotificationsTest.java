/*
 * Drives notifications end to end against BackendServer: the More page's list loading and
 * refreshing, the detail screen, and each actionType run through
 * NotificationNavigator.makeOpenAction. Every action must reach its target, which may be a tab and
 * URL, an external intent, a More page or a detail screen. It must also report the notification as
 * read, which the server records under the push id the app stored in its preferences. Backends are
 * swapped by starting another server on a temporary JSON file, and fetches that miss fall back to
 * the list or the area.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import api.NotificationApi;
import app.fragments.MoreFragment;
import app.fragments.NotificationDetailFragment;
import app.fragments.NotificationItem;
import app.fragments.NotificationsPage;
import app.fragments.TabRegistry;
import app.web.BaseWebFragment;
import br.com.renlavex.core.AppConfig;
import model.NotificationData;
import stubs.BackendServer;
import tabs.TabIds;
import ui.notifications.NotificationNavigator;

public class NotificationsTest extends AppHarness {

    /**
     * Waits for the first load, which ends when the refresh spinner stops.
     */
    private NotificationsPage openList() {
        NotificationsPage page = (NotificationsPage) openMore("NOTIFICATIONS");
        waitFor(() -> !page.host.getRefreshLayout().isRefreshing());
        return page;
    }

    private static void pullToRefresh(NotificationsPage page) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read and onRefresh is called as a swipe would; this depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.host.getRefreshLayout())).onRefresh();
        waitFor(() -> !page.host.getRefreshLayout().isRefreshing());
    }

    /** Points the app at another backend, or at none when the file is null. */
    private static void useBackend(String json) throws Exception {
        // Writes a temporary file with the given JSON, or "[]" when json is null.
        Path file = Files.createTempFile("notificacoes", ".json");
        Files.writeString(file, json == null ? "[]" : json);
        BackendServer other = new BackendServer(file);
        AppConfig.apiUrl = other.url();
        // With null, the new server is stopped at once, so apiUrl points at an address that
        // refuses connections and every request fails.
        if (json == null) {
            other.stop();
        }
        // Setup runs again so that requests use the new apiUrl.
        NotificationApi.setup();
    }

    private static NotificationData data(String json) {
        // Gson's fromJson(String) reads leniently, so the short forms used here, with unquoted
        // names and single quotes, still parse.
        return new Gson().fromJson(json, NotificationData.class);
    }

    private void open(String json) {
        NotificationNavigator.makeOpenAction(data(json), false).run();
        idle();
    }

    /** Registers the More page of the VIP area; the array tells when it opens. */
    private static String[] vipArea() {
        // A one-element array that the page's lambda writes to.
        String[] opened = {null};
        // The entry and the page are added at the same position in two parallel static lists; the
        // page's attacher only records "VIP".
        MoreFragment.items.add(new TabRegistry.Item("AREA_VIP", "Sala VIP", 0));
        MoreFragment.pages.add(new TabRegistry.Page(f -> opened[0] = "VIP"));
        return opened;
    }

    private String lastUrl(String tab) {
        return shadowOf(((BaseWebFragment) tab(tab)).webView).getLastLoadedUrl();
    }

    @Test
    public void listLoadsFromTheServerAndRefreshes() throws Exception {
        launch();
        NotificationsPage page = openList();
        // Held once; the later asserts pass only because refreshing updates this same list rather
        // than replacing it.
        List<NotificationItem> items = page.host.items;
        // Three notifications come from stubs/notifications.json, and the date is shown as
        // day/month/year.
        assertEquals(3, items.size());
        NotificationItem first = items.get(0);
        assertEquals(Arrays.asList("Estreia da semana", "10/12/2026", "https://img.example.org/icone.png",
                "https://img.example.org/cartaz.png"), Arrays.asList(first.title, first.date, first.iconUrl, first.imageUrl));
        assertEquals(Arrays.asList("https://img.example.org/cena1.png", "https://img.example.org/cena2.png"), first.album);
        assertEquals("https://img.example.org/trailer.mp4", items.get(2).videoUrl);
        assertTrue(texts(page.getView()).contains("Estreia da semana"));
        assertEquals(View.GONE, page.getView().findViewById(R.id.empty_text).getVisibility());

        // A failed refresh keeps the three items already loaded.
        useBackend(null);
        pullToRefresh(page);
        assertEquals(3, items.size());

        // An empty answer clears the list and shows the empty-list text.
        useBackend("[]");
        pullToRefresh(page);
        assertTrue(items.isEmpty());
        assertTrue(texts(page.getView()).contains("Não há notificações disponíveis."));
    }

    @Test
    public void detailShowsTheItemAndItsButtonRunsTheAction() {
        launch();
        ListView list = openList().getView().findViewById(R.id.list);
        // Tapping the first row opens its detail with title, date and body, and no button text.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        View detail = top().getView();
        assertEquals(Arrays.asList("Estreia da semana", "10/12/2026",
                "Garanta seu ingresso para a estreia de quinta-feira."), texts(detail));

        // Back returns to the list, whose rows are still laid out.
        activity.onBackPressed();
        idle();
        // The third row's action opens BUY on sessao/42 and marks id 3 as read.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertTrue(top() instanceof NotificationDetailFragment);
        top().getView().findViewById(R.id.action_button).performClick();
        idle();
        assertEquals(TabIds.positionOf("BUY"), activity.viewPager.getCurrentItem());
        assertEquals(AppConfig.webUrl + "sessao/42", lastUrl("BUY"));
        // The push id the app saved under "pushid"; backend.read maps it to the ids reported as
        // read.
        String pushId = prefs().getString("pushid", "");
        // Marking as read is asynchronous, hence waitFor rather than a direct assert.
        waitFor(() -> backend.read.getOrDefault(pushId, java.util.Set.of()).contains("3"));
    }

    @Test
    public void eachActionLeadsWhereItSaysAndMarksRead() {
        launch();
        String[] areaOpened = vipArea();

        // LOJA with a categoria appends LOJA and the category to the base, so PIPOCA gives
        // LOJAPIPOCA; it also flags the BUY page's URL as custom.
        open("{id:21,actionType:'LOJA',actionDetail:'{\"categoria\":\"PIPOCA\"}'}");
        assertEquals(AppConfig.webUrl + "LOJAPIPOCA", lastUrl("BUY"));
        assertTrue(((BaseWebFragment) tab("BUY")).hasCustomUrl);
        // BOMBO without detail opens the base with chooseBomboCine=true.
        open("{id:22,actionType:'BOMBO'}");
        assertEquals(AppConfig.webUrl + "?chooseBomboCine=true", lastUrl("BUY"));
        // BUY with a url resolves that url against the base.
        open("{id:23,actionType:'BUY',actionDetail:'{\"url\":\"sessao/9\"}'}");
        assertEquals(AppConfig.webUrl + "sessao/9", lastUrl("BUY"));
        // LOYALTY only switches the pager to the loyalty tab.
        open("{id:24,actionType:'LOYALTY'}");
        assertEquals(TabIds.positionOf("LOYALTY"), activity.viewPager.getCurrentItem());
        // URLEXT starts an activity on its url.
        open("{id:25,actionType:'URLEXT',actionDetail:'{\"url\":\"https://pesquisa.example.org/\"}'}");
        assertEquals("https://pesquisa.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        // AREA with only an areaCode opens the registered area page. With an id as well, it
        // fetches that notification and shows its detail, which here ends in the button text
        // Abrir.
        open("{id:26,actionType:'AREA',actionDetail:'{\"areaCode\":\"VIP\"}'}");
        assertEquals("VIP", areaOpened[0]);
        open("{id:27,actionType:'AREA',actionDetail:'{\"areaCode\":\"VIP\",\"id\":\"10\"}'}");
        waitFor(() -> top() instanceof NotificationDetailFragment);
        assertEquals(Arrays.asList("Sala VIP", "01/12/2026", "Conheça a nova sala VIP.", "Abrir"),
                texts(top().getView()));
        // Closes that detail before the next open.
        activity.onBackPressed();
        // NOTIFY without actionDetail but with a body shows itself, with the ISO createdAt
        // reformatted to day/month/year.
        open("{id:28,title:'Aviso',body:'Sessão cancelada',createdAt:'2026-12-14T08:00:00',actionType:'NOTIFY'}");
        waitFor(() -> top() instanceof NotificationDetailFragment);
        assertEquals(Arrays.asList("Aviso", "14/12/2026", "Sessão cancelada"), texts(top().getView()));

        String pushId = prefs().getString("pushid", "");
        // All eight ids must reach the server, each action reporting its own.
        waitFor(() -> backend.read.getOrDefault(pushId, java.util.Set.of()).containsAll(
                Arrays.asList("21", "22", "23", "24", "25", "26", "27", "28")));
    }

    @Test
    public void notifyPointingAtAnotherShowsItOrTheListWhenItCannotBeFetched() {
        launch();
        // NOTIFY pointing at id 1 fetches that notification and shows it in place of itself.
        open("{id:31,actionType:'NOTIFY',actionDetail:'{\"id\":\"1\"}'}");
        waitFor(() -> top() instanceof NotificationDetailFragment);
        assertEquals("Estreia da semana", texts(top().getView()).get(0));
        activity.onBackPressed();
        idle();

        // Id 99 is not on the server, so the list opens instead.
        open("{id:32,actionType:'NOTIFY',actionDetail:'{\"id\":\"99\"}'}");
        waitFor(() -> top() instanceof NotificationsPage);
        activity.onBackPressed();
        idle();
        // A title without a body is not enough to show the notification itself; the list opens
        // without waiting for any fetch.
        open("{id:33,title:'Sem texto',actionType:'NOTIFY'}");
        assertTrue(top() instanceof NotificationsPage);
    }

    @Test
    public void storeAndBuyFallBackToTheirOwnPages() {
        launch();
        // especifico gives PRODUTO followed by its value.
        open("{id:41,actionType:'LOJA',actionDetail:'{\"especifico\":\"55\"}'}");
        assertEquals(AppConfig.webUrl + "PRODUTO55", lastUrl("BUY"));
        // With no detail at all, it falls back to the LOJA page.
        open("{id:42,actionType:'LOJA'}");
        assertEquals(AppConfig.webUrl + "LOJA", lastUrl("BUY"));
        // BUY without a url falls back to compra, the payment page.
        open("{id:43,actionType:'BUY'}");
        assertEquals(AppConfig.webUrl + "compra", lastUrl("BUY"));
    }

    @Test
    public void areaWhoseNotificationCannotBeFetchedOpensTheAreaAndSurveyPlaceholderShowsItself() {
        launch();
        String[] areaOpened = vipArea();
        // Id 99 cannot be fetched, so the area page itself opens.
        open("{id:51,actionType:'AREA',actionDetail:'{\"areaCode\":\"VIP\",\"id\":\"99\"}'}");
        waitFor(() -> "VIP".equals(areaOpened[0]));

        // The url is the literal {{SURVEY_URL}} text; instead of starting a browser, the
        // notification's own detail opens.
        open("{id:52,title:'Pesquisa',body:'Conte-nos',actionType:'URLEXT',actionDetail:'{\"url\":\"{{SURVEY_URL}}\"}'}");
        waitFor(() -> top() instanceof NotificationDetailFragment);
        // No intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Pesquisa", texts(top().getView()).get(0));
    }
}
