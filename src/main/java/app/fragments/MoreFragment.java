/*
 * Builds the More tab's list from the static items, leaving out the loyalty entry when
 * AppConfig.loyaltyEnabled is set. A tap runs the attacher in pages at the index that entry has in
 * the full items list. Code that wants a page or a notification opened before the view exists sets
 * pendingPage or pendingDetail, and onViewCreated opens them once and clears both. showPage is how
 * pages are put over the tabs: it adds them into fragment_container with no back stack entry, so
 * MainActivity.onBackPressed removes them itself.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.R;

import handlers.BackPressHandler;

/**
 * The More tab: a list of the TabRegistry entries; a tap opens the entry's page.
 */
public class MoreFragment extends Fragment implements BackPressHandler {

    /**
     * Replaced wholesale by TabRegistry.setupDefaults, and must stay index-aligned with pages.
     */
    public static List<TabRegistry.Item> items = new ArrayList<>();
    public static List<TabRegistry.Page> pages = new ArrayList<>();
    /** A page key and a notification to open once this fragment's view is up. */
    public static String pendingPage;
    public static NotificationItem pendingDetail;
    public static boolean dialogOpen = false;

    /**
     * Adds the page above the tabs, as every page of the app is shown.
     */
    public static void showPage(FragmentManager manager, Fragment page) {
        manager.beginTransaction()
                .setCustomAnimations(R.anim.fragment_enter, 0)
                .add(R.id.fragment_container, page)
                .commit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loyalty entry is left out while loyalty has a tab of its own.
        final List<TabRegistry.Item> shown = new ArrayList<>();
        for (TabRegistry.Item item : items) {
            if (!(AppConfig.loyaltyEnabled && "LOYALTY".equals(item.key))) {
                shown.add(item);
            }
        }
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<TabRegistry.Item>(requireContext(),
                android.R.layout.simple_list_item_1, shown) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setText(shown.get(position).title);
                text.setCompoundDrawablesWithIntrinsicBounds(shown.get(position).iconRes, 0, 0, 0);
                text.setCompoundDrawablePadding(24);
                return text;
            }
        });
        // Row positions differ from items indices once loyalty is dropped. With the default list,
        // LOYALTY sits at items index 2, so a tap on shown row 2 is NOTIFICATIONS, items index 3,
        // and pages index 3 runs.
        list.setOnItemClickListener((parent, view, position, id) ->
                pages.get(items.indexOf(shown.get(position))).attacher.attach(this));
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An unknown key is ignored, and both pending values are cleared either way, so each fires
        // at most once.
        if (pendingPage != null && TabRegistry.indexOf(pendingPage) >= 0) {
            pages.get(TabRegistry.indexOf(pendingPage)).attacher.attach(this);
        }
        if (pendingDetail != null) {
            showPage(getParentFragmentManager(), new NotificationDetailFragment(pendingDetail));
        }
        pendingPage = null;
        pendingDetail = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
