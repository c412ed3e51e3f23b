/*
 * Shows the one NotificationItem given to the constructor: its title, date and body fill the
 * layout's text views, and its action, when set, becomes the button's click handler. It opens
 * through MoreFragment.showPage and returns false from onBackPressed, so a back press removes it.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import br.com.renlavex.core.R;

import handlers.BackPressHandler;

/**
 * One notification: title, date and text, and a button that runs its action when it has one.
 */
public class NotificationDetailFragment extends Fragment implements BackPressHandler {

    private final NotificationItem item;

    public NotificationDetailFragment(NotificationItem item) {
        this.item = item;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_detail, container, false);
        ((TextView) view.findViewById(R.id.title_text)).setText(item.title);
        ((TextView) view.findViewById(R.id.date_text)).setText(item.date);
        ((TextView) view.findViewById(R.id.body_text)).setText(item.body);
        View action = view.findViewById(R.id.action_button);
        // With no action, the button is taken out of the layout instead of being left without a
        // handler.
        if (item.action == null) {
            action.setVisibility(View.GONE);
        } else {
            action.setOnClickListener(v -> item.action.run());
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
