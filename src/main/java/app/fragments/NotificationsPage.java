/*
 * Shows a titled list over the items of its inner host, which the FragmentAttacher loader given at
 * construction fills. The loader runs once when the view is created and again on each pull to
 * refresh. Through the host it adds items, calls refresh to redraw, shows or hides the empty
 * message, and reaches the spinner through getRefreshLayout. The host uses the page's view fields,
 * so its methods only work once onCreateView has set them.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.renlavex.core.R;

import events.FragmentAttacher;
import handlers.BackPressHandler;

/**
 * A titled list of notifications. The loader fills the host's items when the page is shown and on
 * each pull to refresh; a tap runs the item's onClick.
 */
public class NotificationsPage extends Fragment implements BackPressHandler {

    /**
     * An inner class rather than a static one, so each host is bound to its own page's adapter,
     * refresh layout and empty text.
     */
    public class NotificationsPageHost {
        /**
         * The adapter is built over this same list, so the loader changes it in place and then
         * calls refresh for the rows to follow.
         */
        public final List<NotificationItem> items = new ArrayList<>();

        public SwipeRefreshLayout getRefreshLayout() {
            return refreshLayout;
        }

        public void refresh() {
            adapter.notifyDataSetChanged();
        }

        public void showEmptyMessage(String text, boolean show) {
            emptyText.setText(text);
            emptyText.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public final NotificationsPageHost host = new NotificationsPageHost();
    private final String title;
    private final FragmentAttacher<NotificationsPageHost> loader;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private ArrayAdapter<NotificationItem> adapter;

    public NotificationsPage(String title, FragmentAttacher<NotificationsPageHost> loader) {
        this.title = title;
        this.loader = loader;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        ((TextView) view.findViewById(R.id.title_text)).setText(title);
        emptyText = view.findViewById(R.id.empty_text);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(() -> loader.attach(host));

        adapter = new ArrayAdapter<NotificationItem>(requireContext(),
                android.R.layout.simple_list_item_2, android.R.id.text1, host.items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Each row's second line is the date, a middle dot, then the summary, as "D · S".
                // With a null date only the summary is shown.
                NotificationItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        (item.date == null ? "" : item.date + " · ") + item.summary);
                return row;
            }
        };
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            // The item is read from host.items at tap time, and an item with no onClick does
            // nothing.
            Runnable onClick = host.items.get(position).onClick;
            if (onClick != null) {
                onClick.run();
            }
        });
        loader.attach(host);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
