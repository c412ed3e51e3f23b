/*
 * Routes a tapped notification to the screen its action type names, and builds the notification
 * list page. handleNotificationClickNow marks the notification read and rewrites action types that
 * lack their details to NOTIFY. It then, per type, switches the MainActivity pager to a web tab,
 * opens an external URL, opens an area page inside the MORE tab, or fetches a full notification to
 * show as a NotificationItem detail. Screen changes go through MainActivity.instance, its
 * viewPager and the fragment tagged "MORE_FRAGMENT"; when that fragment is not found, the target
 * is parked in MoreFragment.pendingPage or pendingDetail. The post* methods queue the open*
 * methods on the viewPager, and makeOpenRunnable wraps a later call back into
 * handleNotificationClick for list and detail actions.
 */
package ui.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import model.NotificationData;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.MainActivity;
import br.com.renlavex.core.R;
import br.com.renlavex.core.user.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.fragments.MoreFragment;
import app.fragments.NotificationDetailFragment;
import app.fragments.NotificationItem;
import app.fragments.NotificationsPage;
import app.fragments.TabRegistry;

import app.web.BaseWebFragment;

import tabs.TabIds;

import events.EventType;
import events.EventBus;
import events.FragmentAttacher;

import util.UrlUtils;

import api.NotificationApi;

/**
 * As a FragmentAttacher, an instance adds the notifications list page; every other member is
 * static, and most of them dereference MainActivity.instance without a null check.
 */
public class NotificationNavigator implements FragmentAttacher<Fragment> {
    /**
     * Entry point for the runnables built by makeOpenRunnable; it forwards every argument
     * unchanged.
     */
    public static void handleNotificationClick(NotificationData data, String pushId, boolean isInArea, boolean isInMore, boolean isInAreaDetail, boolean isFromPush) {
        handleNotificationClickNow(data, pushId, isInArea, isInMore, isInAreaDetail, isFromPush);
    }


    /**
     * isInArea stops placeholder URLs, and isInMore stops external URLs and NOTIFY details without
     * an id. isInArea and isInAreaDetail decide whether a fetched area item gets its own action,
     * and isFromPush is handed to NotificationHandler. data is changed in place: its action type
     * may be rewritten to NOTIFY.
     */
    public static void handleNotificationClickNow(NotificationData data, String pushId, boolean isInArea, boolean isInMore, boolean isInAreaDetail, boolean isFromPush) {
        // The read request is only enqueued, so navigation below goes ahead without waiting for
        // it; a null id skips the request.
        if(data.getId() != null) {
            NotificationApi.service.markAsRead(AppConfig.appId, pushId, data.getId().toString()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // A non-2xx response is routed to onFailure, which does nothing, so the unread
                    // count is refreshed only after a successful call.
                    if(!response.isSuccessful()) {
                        onFailure(call, null);
                        return;
                    }

                    EventBus.post(EventType.REFRESH_NOTIFICATION_COUNT);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        }

        // Stays null when there is no detail or it is not valid JSON; later uses guard against
        // null or go through optString, which yields an empty string for a missing key.
        JSONObject actionDetailJSON = null;
        if(!data.getActionDetail().isEmpty()) {
            try {
                actionDetailJSON = new JSONObject(data.getActionDetail());
            } catch (JSONException ignored) {
            }
        }

        // Actions that lack their required details fall back to a plain notification
        if(!data.getActionType().isEmpty()) {
            // Example: a URLEXT whose detail is {"url":""} or holds the survey placeholder returns
            // right away when isInArea, leaving only the read mark; elsewhere it is shown as a
            // NOTIFY.
            if("URLEXT".equals(data.getActionType())) {
                String url = actionDetailJSON != null ? actionDetailJSON.optString("url") : "";
                if(url.isEmpty() || "{{SURVEY_URL}}".equals(url)) {
                    if(isInArea) {
                        return;
                    }
                    data.setActionType("NOTIFY");
                }
            }
            // An AREA without an areaCode has no area page to open, so it is also demoted to
            // NOTIFY.
            if("AREA".equals(data.getActionType())) {
                if(actionDetailJSON == null || actionDetailJSON.optString("areaCode").isEmpty()) {
                    data.setActionType("NOTIFY");
                }
            }
        }
        else {
            data.setActionType("NOTIFY");
        }

        // Types outside these cases, and cases whose checks fail below, do nothing beyond the read
        // mark.
        switch(data.getActionType()) {
            case "LOJA": {
                // LOJA reuses the BUY tab position; openStoreTabNow then picks a store URL from
                // the details.
                int shopTab = TabIds.positionOf("BUY");
                final JSONObject finalActionDetailJSON = actionDetailJSON;
                // runOnUiThread reaches the main thread and the post* call then defers the tab
                // switch through the viewPager; the JSON is copied to a final local so that the
                // lambda can capture it.
                MainActivity.instance.runOnUiThread(() -> postOpenStoreTabNow(shopTab, finalActionDetailJSON));
                break;
            }
            case "BOMBO": {
                int shopTab = TabIds.positionOf("BUY");
                MainActivity.instance.runOnUiThread(() -> postOpenBomboTabNow(shopTab));
                break;
            }
            case "LOYALTY": {
                MainActivity.instance.runOnUiThread(() -> postOpenLoyaltyTabNow());
                break;
            }
            case "AREA": {
                if (actionDetailJSON == null || actionDetailJSON.optString("areaCode").isEmpty()) {
                    break;
                }
                String tag = "AREA_" + actionDetailJSON.optString("areaCode");
                // The area must be registered under "AREA_" plus its code, e.g. areaCode 7 gives
                // tag AREA_7; an unregistered tag ends the action silently.
                int areaTabPos = TabRegistry.indexOf(tag);

                if (areaTabPos < 0) {
                    break;
                }

                // With a notification id in the details, that one area notification is fetched and
                // shown as a detail; without an id, the area page itself opens.
                if (!actionDetailJSON.optString("id").isEmpty()) {
                    Call<NotificationData> singleNotification = NotificationApi.service.getAreaNotification(
                            AppConfig.appId,
                            actionDetailJSON.optString("areaCode"),
                            pushId,
                            actionDetailJSON.optString("id")
                    );
                    final JSONObject finalActionDetailJSON = actionDetailJSON;
                    singleNotification.enqueue(new Callback<NotificationData>() {
                        @Override
                        public void onResponse(Call<NotificationData> call, Response<NotificationData> response) {
                            if (!response.isSuccessful()) {
                                onFailure(call, null);
                                return;
                            }
                            // This data is the fetched notification and shadows the tapped one of
                            // the enclosing method.
                            NotificationData data = response.body();
                            NotificationItem item = new NotificationItem();
                            item.title = data.getTitle();
                            item.summary = data.getSummary();
                            item.body = data.getBody();

                            // Parses publishedAt and reformats it as day/month/year; a value that
                            // fails to parse leaves item.date unset.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            try {
                                item.date = DateFormat.format("dd/MM/yyyy", simpleDateFormat.parse(data.getPublishedAt())).toString();
                            } catch (ParseException ignored) {
                            }

                            // The media type picks the slot: album entries accumulate, while a
                            // later icon or media entry overwrites an earlier one; other types are
                            // ignored.
                            List<NotificationData.NotificationMedia> notificationMediaList = data.getAreaMedia();
                            if (notificationMediaList != null) {
                                for (NotificationData.NotificationMedia media : notificationMediaList) {
                                    switch (media.getType()) {
                                        case "AREADET_ALBUM":
                                        case "NOTIFYDET_ALBUM":
                                            item.album.add(media.getUrl());
                                            break;

                                        case "AREA_ICON":
                                        case "NOTIFY_ICON":
                                            item.iconUrl = media.getUrl();
                                            break;

                                        case "AREADET_MEDIA":
                                        case "NOTIFYDET_MEDIA":
                                            // A media type other than image or video leaves both
                                            // URLs untouched.
                                            if (media.getMediaType().equals("image")) {
                                                item.imageUrl = media.getUrl();
                                            }
                                            else if (media.getMediaType().equals("video")) {
                                                item.videoUrl = media.getUrl();
                                            }
                                            break;
                                    }
                                }
                            }

                            // The empty branch covers a plain NOTIFY viewed from an area and an
                            // AREA already in area detail; neither gets an action button.
                            if ((isInArea && "NOTIFY".equals(data.getActionType())) || ("AREA".equals(data.getActionType()) && isInAreaDetail)) {
                            }
                            else {
                                // makeOpenRunnable passes its flags on in a different order, so
                                // this ends up calling handleNotificationClick with isInAreaDetail
                                // true and the other flags false.
                                item.action = makeOpenRunnable(data, false, false, false, true);
                            }

                            // The detail is always shown in the MORE tab, on the main thread and
                            // after work already queued on the pager.
                            MainActivity.instance.runOnUiThread(() -> MainActivity.instance.viewPager.post(() -> showDetailFragmentNow(TabIds.positionOf("MORE"), item)));
                        }

                        @Override
                        public void onFailure(Call<NotificationData> call, Throwable t) {
                            // When the single fetch fails, the whole area page is opened instead.
                            MainActivity.instance.runOnUiThread(() -> NotificationNavigator.postOpenAreaNow(finalActionDetailJSON));
                        }
                    });

                } else {
                    final JSONObject finalActionDetailJSON = actionDetailJSON;
                    MainActivity.instance.runOnUiThread(() -> postOpenAreaNow(finalActionDetailJSON));
                }

                break;
            }
            case "URLEXT": {
                // Inside More an external URL is never opened; the detail must also hold a
                // non-empty url.
                if (!isInMore && actionDetailJSON != null && !actionDetailJSON.optString("url").isEmpty()) {
                    final JSONObject finalActionDetailJSON = actionDetailJSON;
                    MainActivity.instance.runOnUiThread(() -> NotificationNavigator.postOpenUrlNow(finalActionDetailJSON));
                }
                break;
            }
            case "BUY": {
                int tab = TabIds.positionOf("BUY");
                final JSONObject finalActionDetailJSON = actionDetailJSON;
                MainActivity.instance.runOnUiThread(() -> NotificationNavigator.postOpenBuyTabNow(tab, finalActionDetailJSON));
                break;
            }

            case "NOTIFY": {
                // In More, a NOTIFY whose details carry no id stops here; with no detail JSON at
                // all it still goes on.
                if (isInMore && actionDetailJSON != null && actionDetailJSON.optString("id").isEmpty()) {
                    break;
                }

                // The handler receives either the freshly fetched notification, when the details
                // name an id, or data itself.
                NotificationHandler showNotificationHandler = new NotificationHandler(data, isInArea, isFromPush, isInMore);
                if (actionDetailJSON != null && !actionDetailJSON.optString("id").isEmpty()) {
                    Call<NotificationData> call = NotificationApi.service.getNotification(AppConfig.appId, pushId, actionDetailJSON.optString("id"));
                    call.enqueue(new Callback<NotificationData>() {

                        @Override
                        public void onResponse(Call<NotificationData> call, Response<NotificationData> response) {
                            if(!response.isSuccessful()) {
                                onFailure(call, null);
                                return;
                            }

                            NotificationData notification = response.body();
                            showNotificationHandler.attach(notification);
                        }

                        @Override
                        public void onFailure(Call<NotificationData> call, Throwable t) {
                            // A failed fetch falls back to the notifications list in the More tab.
                            MainActivity.instance.runOnUiThread(() -> NotificationNavigator.postOpenNotificationsTabNow());
                        }
                    });
                }
                else {
                    showNotificationHandler.attach(data);
                }

                break;
            }
        }
    }


    /**
     * Switches to More without animation, then attaches the area page to the live MoreFragment, or
     * records it in MoreFragment.pendingPage when that fragment is not found. An unregistered area
     * tag on the live path does nothing beyond the tab switch.
     */
    public static void openAreaTabNow(JSONObject actionDetailJSON) {
        int tab = TabIds.positionOf("MORE");
        MainActivity.instance.viewPager.setCurrentItem(tab, false);

        FragmentManager fragmentManager = MainActivity.instance.getSupportFragmentManager();
        MoreFragment moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("MORE_FRAGMENT");
        if (moreFragment != null) {
            String tag = "AREA_" + actionDetailJSON.optString("areaCode");
            int areaTabPos = TabRegistry.indexOf(tag);
            if (areaTabPos == -1) {
                return;
            }

            // pages is indexed by the TabRegistry position, so both must hold the pages in the
            // same order.
            MoreFragment.pages.get(areaTabPos).attacher.attach(moreFragment);
        }
        else {
            MoreFragment.pendingPage = "AREA_" + actionDetailJSON.optString("areaCode");
        }
    }

    /**
     * data is the notification that was tapped and notification is the one to display; the three
     * flags only decide whether the displayed item gets an action.
     */
    public static void showNotification(NotificationData data, boolean areaDetail, boolean areaInList, boolean notificationInList, NotificationData notification) {
        // Example: a NOTIFY with no action detail and an empty body has nothing of its own to
        // show, so the notifications list opens instead; a non-empty extra has the same effect.
        if (notification.getActionType().equals("NOTIFY") && notification.getActionDetail().isEmpty() && (notification.getBody().isEmpty() || !notification.getExtra().isEmpty())) {
            MainActivity.instance.runOnUiThread(() -> postOpenNotificationsTabNow());
            return;
        }

        NotificationItem item = new NotificationItem();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            // Uses createdAt, while the area path in handleNotificationClickNow uses publishedAt.
            item.date = DateFormat.format("dd/MM/yyyy", simpleDateFormat.parse(notification.getCreatedAt())).toString();
        } catch (ParseException ignored) {
        }
        item.title = notification.getTitle();
        item.summary = notification.getSummary();
        item.body = notification.getBody();

        List<NotificationData.NotificationMedia> notificationMediaList = notification.getMedia();
        if(notificationMediaList != null) {
            for(NotificationData.NotificationMedia media : notificationMediaList) {
                switch(media.getType()) {
                    case "NOTIFYDET_ALBUM":
                    case "AREADET_ALBUM":
                        item.album.add(media.getUrl());
                        break;

                    case "NOTIFY_ICON":
                    case "AREA_ICON":
                        item.iconUrl = media.getUrl();
                        break;

                    case "NOTIFYDET_MEDIA":
                    case "AREADET_MEDIA":
                        if(media.getMediaType().equals("image")) {
                            item.imageUrl = media.getUrl();
                        }
                        else if(media.getMediaType().equals("video")) {
                            item.videoUrl = media.getUrl();
                        }
                        break;
                }
            }
        }

        // The details parsed here belong to the tapped data, not to the fetched notification.
        JSONObject actionDetailJSON = null;
        if(!data.getActionDetail().isEmpty()) {
            try {
                actionDetailJSON = new JSONObject(data.getActionDetail());
            } catch (JSONException ignored) {
            }
        }

        if (!notification.getActionType().isEmpty()) {
            // An action is attached only when the type is non-empty, and when either
            // data.hasAction is set, the type is something other than NOTIFY or AREA, or
            // notification has action details.
            if ((data.hasAction || (!notification.getActionType().equals("NOTIFY") && !notification.getActionType().equals("AREA"))) || !notification.getActionDetail().isEmpty()) {
                // It is also skipped for a NOTIFY in area detail, for a survey-placeholder URLEXT,
                // for a NOTIFY shown in any list, and for a NOTIFY whose detail id points back to
                // data itself.
                if ((!areaDetail || !"NOTIFY".equals(notification.getActionType())) &&
                        (!"URLEXT".equals(notification.getActionType()) || !notification.getActionDetail().contains("{{SURVEY_URL}}")) &&
                        (!"NOTIFY".equals(notification.getActionType()) || (!areaInList && !notificationInList)) &&
                        (!"NOTIFY".equals(data.getActionType()) || actionDetailJSON == null || !actionDetailJSON.optString("id").equals(String.valueOf(data.getId())))) {
                    // Through makeOpenRunnable's reordering this sets isFromPush true and the
                    // other flags false; the runnable acts on the displayed notification.
                    item.action = makeOpenRunnable(notification, false, false, true, false);
                }
            }
        }

        // Like the area path, the item always appears in the MORE tab, on the main thread after
        // pending pager work.
        int tab = TabIds.positionOf("MORE");
        MainActivity.instance.runOnUiThread(() -> NotificationNavigator.postShowDetailNow(tab, item));
    }

    /**
     * With loyalty enabled, its own pager tab is loaded and then selected; otherwise the loyalty
     * page opens inside More, or is parked as pendingPage when MoreFragment is not found.
     */
    public static void openLoyaltyTabNow() {
        if (AppConfig.loyaltyEnabled) {
            int tab = TabIds.positionOf("LOYALTY");
            // Gets the fragment for that position from the pager adapter, so that the page starts
            // loading before the switch.
            BaseWebFragment fragment = (BaseWebFragment) MainActivity.instance.pagerAdapter.instantiateItem(MainActivity.instance.viewPager, tab);
            fragment.loadPage(true);
            MainActivity.instance.viewPager.setCurrentItem(tab);
        }
        else {
            int tab = TabIds.positionOf("MORE");
            MainActivity.instance.viewPager.setCurrentItem(tab, false);

            MoreFragment fragment = (MoreFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag("MORE_FRAGMENT");
            if (fragment != null) {
                int loyaltyPos = TabRegistry.indexOf("LOYALTY");
                MoreFragment.pages.get(loyaltyPos).attacher.attach(fragment);
            }
            else {
                MoreFragment.pendingPage = "LOYALTY";
            }
        }
    }

    /**
     * Defers the switch through the viewPager so that it runs after work already in its queue.
     */
    public static void postOpenLoyaltyTabNow() {
        MainActivity.instance.viewPager.post(() -> openLoyaltyTabNow());
    }

    public static void postOpenUrlNow(JSONObject actionDetailJSON) {
        MainActivity.instance.viewPager.post(() -> openUrlNow(actionDetailJSON));
    }

    /**
     * An empty or absent url loads the tab's default page. Otherwise hasCustomUrl is set and the
     * url is appended to UrlUtils.getBaseUrl(), e.g. url "a/b" loads the base plus "a/b".
     */
    public static void openBuyTabNow(int tab, JSONObject actionDetailJSON) {
        MainActivity.instance.viewPager.setCurrentItem(tab);
        BaseWebFragment fragment = (BaseWebFragment) MainActivity.instance.pagerAdapter.instantiateItem(MainActivity.instance.viewPager, tab);
        if (actionDetailJSON == null || actionDetailJSON.optString("url").isEmpty()) {
            fragment.loadPage(true);
        }
        else {
            fragment.hasCustomUrl = true;
            fragment.loadEncodedUrl(UrlUtils.getBaseUrl() + actionDetailJSON.optString("url"), true);
        }
    }

    public static void postOpenBuyTabNow(int tab, JSONObject actionDetailJSON) {
        MainActivity.instance.viewPager.post(() -> openBuyTabNow(tab, actionDetailJSON));
    }

    /**
     * Always loads the base URL with the chooseBomboCine query, in whatever tab position the
     * caller passes.
     */
    public static void openBomboTabNow(int tab) {
        MainActivity.instance.viewPager.setCurrentItem(tab);
        BaseWebFragment fragment = (BaseWebFragment) MainActivity.instance.pagerAdapter.instantiateItem(MainActivity.instance.viewPager, tab);
        fragment.loadEncodedUrl(UrlUtils.getBaseUrl() + "?chooseBomboCine=true", true);
    }

    public static void postOpenBomboTabNow(int tab) {
        MainActivity.instance.viewPager.post(() -> openBomboTabNow(tab));
    }

    /**
     * categoria wins over especifico: categoria 12 loads the base plus LOJA12, especifico 5 loads
     * the base plus PRODUTO5, and with neither the plain LOJA page loads without setting
     * hasCustomUrl.
     */
    public static void openStoreTabNow(int tab, JSONObject actionDetailJSON) {
        MainActivity.instance.viewPager.setCurrentItem(tab);
        BaseWebFragment fragment = (BaseWebFragment) MainActivity.instance.pagerAdapter.instantiateItem(MainActivity.instance.viewPager, tab);
        if (actionDetailJSON != null && !actionDetailJSON.optString("categoria").isEmpty()) {
            fragment.hasCustomUrl = true;
            fragment.loadEncodedUrl(UrlUtils.getBaseUrl() + "LOJA" + actionDetailJSON.optString("categoria"), true);
        }
        else if (actionDetailJSON != null && !actionDetailJSON.optString("especifico").isEmpty()) {
            fragment.hasCustomUrl = true;
            fragment.loadEncodedUrl(UrlUtils.getBaseUrl() + "PRODUTO" + actionDetailJSON.optString("especifico"), true);
        }
        else {
            fragment.loadEncodedUrl(UrlUtils.getBaseUrl() + "LOJA", true);
        }
    }

    public static void postOpenStoreTabNow(int tab, JSONObject actionDetailJSON) {
        MainActivity.instance.viewPager.post(() -> openStoreTabNow(tab, actionDetailJSON));
    }

    /**
     * The spinner shows during the request. pushId comes from the activity's private preferences
     * and stays empty when the fragment has no activity or nothing is stored. On success the items
     * are rebuilt from scratch.
     */
    private void loadNotifications(Fragment fragment, NotificationsPage.NotificationsPageHost page) {
        SwipeRefreshLayout refreshLayout = page.getRefreshLayout();
        refreshLayout.setRefreshing(true);

        Activity activity = fragment.getActivity();
        String pushId = "";
        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            pushId = preferences.getString("pushid", "");
        }

        Call<List<NotificationData>> call = NotificationApi.service.getNotifications(AppConfig.appId, pushId, UserData.getUserId());
        call.enqueue(new Callback<List<NotificationData>>() {
            @Override
            public void onResponse(Call<List<NotificationData>> call, Response<List<NotificationData>> response) {
                if(!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }

                List<NotificationData> list = response.body();
                // Cleared only after a successful response, so a failure keeps the previous list.
                page.items.clear();

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                if(list != null) {
                    for(NotificationData data : list) {
                        NotificationItem item = new NotificationItem();
                        item.title = data.getTitle();
                        item.summary = data.getSummary();
                        item.body = data.getBody();

                        try {
                            item.date = DateFormat.format("dd/MM/yyyy", simpleDateFormat.parse(data.getCreatedAt())).toString();
                        } catch (ParseException ignored) {
                        }

                        List<NotificationData.NotificationMedia> notificationMediaList = data.getMedia();
                        if(notificationMediaList != null) {
                            for(NotificationData.NotificationMedia media : notificationMediaList) {
                                switch(media.getType()) {
                                    case "NOTIFYDET_ALBUM":
                                    case "AREADET_ALBUM":
                                        item.album.add(media.getUrl());
                                        break;

                                    case "NOTIFY_ICON":
                                    case "AREA_ICON":
                                        item.iconUrl = media.getUrl();
                                        break;

                                    case "NOTIFYDET_MEDIA":
                                    case "AREADET_MEDIA":
                                        if(media.getMediaType().equals("image")) {
                                            item.imageUrl = media.getUrl();
                                        }
                                        else if(media.getMediaType().equals("video")) {
                                            item.videoUrl = media.getUrl();
                                        }
                                        break;
                                }
                            }
                        }

                        // Built for every item first; with makeOpenRunnable's reordering it calls
                        // handleNotificationClick with isFromPush true.
                        item.action = makeOpenRunnable(data, false, false, true, false);
                        // Items without body text or image run their action directly instead of opening the detail
                        if((item.body == null || item.body.isEmpty()) && (item.imageUrl == null || item.imageUrl.isEmpty())) {
                            // onClick captures the runnable now, so nulling item.action below does
                            // not change what a direct click does.
                            item.onClick = item.action;
                        }
                        else {
                            // Items with content open their own detail screen over this list.
                            item.onClick = () -> showDetailFragment(fragment, item);
                        }
                        // Every NOTIFY loses its action, as does an AREA without details; for
                        // items without body or image the click still runs it through onClick.
                        if((data.getActionType().equals("NOTIFY") || data.getActionType().equals("AREA")) && data.getActionDetail().isEmpty()) {
                            item.action = null;
                        }
                        if(data.getActionType().equals("NOTIFY")) {
                            item.action = null;
                        }
                        // A URLEXT that points at the survey placeholder or has no details shows
                        // no action.
                        if("URLEXT".equals(data.getActionType()) && (data.getActionDetail().contains("{{SURVEY_URL}}") || data.getActionDetail().isEmpty())) {
                            item.action = null;
                        }

                        page.items.add(item);
                    }
                }

                // The empty message follows the final item count, so a null body also shows it.
                page.refresh();
                refreshLayout.setRefreshing(false);

                page.showEmptyMessage("Não há notificações disponíveis.", page.items.isEmpty());
            }

            public static void showDetailFragment(Fragment fragment, NotificationItem notificationItem) {
                showDetailFragmentNow(fragment, notificationItem);
            }

            // Adds the detail above the list through the list fragment's parent manager; nothing
            // happens when that fragment is not added.
            public static void showDetailFragmentNow(Fragment fragment, NotificationItem notificationItem) {
                FragmentManager manager = fragment.getParentFragmentManager();
                if(fragment.isAdded() && manager != null) {
                    manager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0)
                            .add(R.id.fragment_container, new NotificationDetailFragment(notificationItem))
                            .commit();
                }
            }

            @Override
            public void onFailure(Call<List<NotificationData>> call, Throwable t) {
                // Only the spinner stops; the existing items stay.
                refreshLayout.setRefreshing(false);
            }
        });
    }
    @Override
    public void attach(Fragment fragment) {
        // The list page receives this attacher, and loading starts when the page calls it back
        // with itself.
        FragmentAttacher<NotificationsPage.NotificationsPageHost> attacher = (page) -> {
            loadNotifications(fragment, page);
        };
        FragmentManager manager = fragment.getParentFragmentManager();
        // The page is added only while this fragment is attached to a manager.
        if(fragment.isAdded() && manager != null) {
            fragment.getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0)
                    .add(R.id.fragment_container, new NotificationsPage("Notificações", attacher))
                    .commit();
        }
    }

    /**
     * isInMore reaches handleNotificationClick as its isInMore flag, and every other flag is
     * false.
     */
    public static Runnable makeOpenAction(NotificationData data, boolean isInMore) {
        return makeOpenRunnable(data, isInMore, false, false, false);
    }

    /**
     * Hands the url to whichever app handles ACTION_VIEW for it.
     */
    public static void openUrlNow(JSONObject actionDetailJSON) {
        MainActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionDetailJSON.optString("url"))));
    }

    /**
     * Flags are passed on in a different order: isInDetail becomes isInArea, isInList becomes
     * isInMore, isInMore becomes isInAreaDetail and fromNotificationList becomes isFromPush. The
     * push id is read when the runnable is built and defaults to "-1" without an activity or a
     * stored value.
     */
    public static Runnable makeOpenRunnable(NotificationData data, boolean isInList, boolean isInDetail, boolean fromNotificationList, boolean isInMore) {
        SharedPreferences preferences;
        String pushId = "-1";
        Activity parentActivity = MainActivity.instance;
        if(parentActivity != null) {
            preferences = parentActivity.getPreferences(Context.MODE_PRIVATE);
            pushId = preferences.getString("pushid", "-1");
        }

        String finalPushId = pushId;
        return () -> handleNotificationClick(data, finalPushId, isInDetail, isInList, isInMore, fromNotificationList);
    }


    /**
     * This and the following wrappers forward unchanged to their *Now counterparts; the post* ones
     * still defer through the viewPager.
     */
    public static void postOpenUrl(JSONObject actionDetailJSON) {
        postOpenUrlNow(actionDetailJSON);
    }

    public static void postOpenLoyaltyTab() {
        postOpenLoyaltyTabNow();
    }

    public static void openNotificationsTab() {
        openNotificationsTabNow();
    }

    public static void openBomboTab(int tab) {
        openBomboTabNow(tab);
    }

    public static void postShowDetail(int tab, NotificationItem item) {
        postShowDetailNow(tab, item);
    }

    public static void postOpenArea(JSONObject actionDetailJSON) {
        postOpenAreaNow(actionDetailJSON);
    }

    public static void openAreaTab(JSONObject actionDetailJSON) {
        openAreaTabNow(actionDetailJSON);
    }

    public static void openLoyaltyTab() {
        openLoyaltyTabNow();
    }

    public static void postOpenStoreTab(int tab, JSONObject actionDetailJSON) {
        postOpenStoreTabNow(tab, actionDetailJSON);
    }

    public static void showDetailFragment(int tab, NotificationItem item) {
        showDetailFragmentNow(tab, item);
    }

    public static void postOpenBomboTab(int tab) {
        postOpenBomboTabNow(tab);
    }

    public static void openBuyTab(int tab, JSONObject actionDetailJSON) {
        openBuyTabNow(tab, actionDetailJSON);
    }

    public static void postOpenBuyTab(int tab, JSONObject actionDetailJSON) {
        postOpenBuyTabNow(tab, actionDetailJSON);
    }

    public static void openUrl(JSONObject actionDetailJSON) {
        openUrlNow(actionDetailJSON);
    }

    public static void openStoreTab(int tab, JSONObject actionDetailJSON) {
        openStoreTabNow(tab, actionDetailJSON);
    }

    public static void postOpenNotificationsTab() {
        postOpenNotificationsTabNow();
    }
    /**
     * Forwards unchanged to showNotification.
     */
    public static void showNotificationNow(NotificationData data, boolean areaDetail, boolean areaInList, boolean notificationInList, NotificationData notification) {
        showNotification(data, areaDetail, areaInList, notificationInList, notification);
    }

    /**
     * Deferred through the viewPager like the other post* methods.
     */
    public static void postOpenAreaNow(JSONObject actionDetailJSON) {
        MainActivity.instance.viewPager.post(() -> openAreaTabNow(actionDetailJSON));
    }

    /**
     * Same pattern as openAreaTabNow for the notifications page: a live MoreFragment gets the page
     * attached; otherwise the page is parked in pendingPage.
     */
    public static void openNotificationsTabNow() {
        int tab = TabIds.positionOf("MORE");
        MainActivity.instance.viewPager.setCurrentItem(tab, false);

        MoreFragment fragment = (MoreFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag("MORE_FRAGMENT");
        if (fragment != null) {
            int notificationsPos = TabRegistry.indexOf("NOTIFICATIONS");
            // The index comes from TabRegistry and selects the matching entry in
            // MoreFragment.pages.
            MoreFragment.pages.get(notificationsPos).attacher.attach(fragment);
        }
        else {
            MoreFragment.pendingPage = "NOTIFICATIONS";
        }
    }

    public static void postOpenNotificationsTabNow() {
        MainActivity.instance.viewPager.post(() -> openNotificationsTabNow());
    }

    /**
     * tab selects the pager item. An open MainActivity dialog is dismissed first, then the detail
     * is added through MoreFragment, or parked as pendingDetail when that fragment is not found.
     */
    public static void showDetailFragmentNow(int tab, NotificationItem item) {
        MainActivity.instance.viewPager.setCurrentItem(tab, false);

        FragmentManager fragmentManager = MainActivity.instance.getSupportFragmentManager();
        MoreFragment moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("MORE_FRAGMENT");

        Dialog dialog = MainActivity.instance.dialog;
        // dialogOpen is reset only when a dialog was actually showing.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            MoreFragment.dialogOpen = false;
        }

        if(moreFragment != null) {
            FragmentManager manager = moreFragment.getParentFragmentManager();
            // A MoreFragment that is found but not added drops the detail without parking it.
            if(moreFragment.isAdded() && manager != null) {
                manager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0)
                        .add(R.id.fragment_container, new NotificationDetailFragment(item))
                        .commit();
            }
        }
        else {
            MoreFragment.pendingDetail = item;
        }
    }

    /**
     * Defers showDetailFragmentNow through the viewPager, after work already in its queue.
     */
    public static void postShowDetailNow(int tab, NotificationItem item) {
        MainActivity.instance.viewPager.post(() -> showDetailFragmentNow(tab, item));
    }
}
