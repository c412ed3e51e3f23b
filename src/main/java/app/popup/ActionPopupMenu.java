/*
 * Wraps a MenuBuilder and a MenuPopupHelper anchored to a view to give a popup menu. The menu's
 * callback forwards item selections to menuItemListener. The helper's dismiss callback forwards to
 * dismissListener along with this wrapper. Both listener fields are read when each event fires, so
 * they can be set or replaced at any time after construction. A lazily created drag listener shows
 * the popup when touch forwarding starts on the anchor and dismisses it when forwarding stops.
 */
package app.popup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.AttrRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.ShowableListMenu;
import androidx.appcompat.widget.ForwardingListener;

public class ActionPopupMenu {

    public final Context context;
    public final MenuBuilder menu;
    public final MenuPopupHelper popup;
    public final View anchor;
    public OnDismissListener dismissListener;
    public OnMenuItemClickListener menuItemListener;
    public View.OnTouchListener dragListener;

    public ActionPopupMenu(@NonNull Context context, @NonNull View anchor) {
        // Menu.NONE is used as the default gravity value.
        this(context, anchor, Menu.NONE);
    }

    public ActionPopupMenu(@NonNull Context context, @NonNull View anchor, int gravity) {
        // The default style comes only from the theme's popupMenuStyle attribute, since 0 means no
        // fallback style resource.
        this(context, anchor, gravity, androidx.appcompat.R.attr.popupMenuStyle, 0);
    }

    public ActionPopupMenu(@NonNull Context context, @NonNull View anchor, int gravity,
                           @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        this.context = context;
        this.anchor = anchor;
        menu = new MenuBuilder(context);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {

            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                // If no listener is set, false is returned, so the item counts as not handled.
                if (menuItemListener != null) {
                    return menuItemListener.onMenuItemClick(item);
                }
                return false;
            }
        });
        // The false argument marks the helper as not overflow-only.
        popup = new MenuPopupHelper(context, menu, anchor, false, defStyleAttr, defStyleRes);
        popup.setGravity(gravity);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null)
                    dismissListener.onDismiss(ActionPopupMenu.this);
            }
        });
    }

    public void dismiss() {
        popup.dismiss();
    }

    @NonNull
    public View.OnTouchListener getDragListener() {
        // The listener is built once and cached, so repeated calls return the same instance.
        if (dragListener == null) {
            dragListener = new ForwardingListener(anchor) {
                @Override
                public ShowableListMenu getPopup() {
                    // The forwarding listener sends touch events to the helper's current
                    // underlying popup.
                    return ActionPopupMenu.this.popup.getPopup();
                }

                @Override
                public boolean onForwardingStarted() {
                    ActionPopupMenu.this.show();
                    return true;
                }

                @Override
                public boolean onForwardingStopped() {
                    ActionPopupMenu.this.dismiss();
                    return true;
                }
            };

        }
        return dragListener;
    }

    public int getGravity() {
        return popup.getGravity();
    }

    @NonNull
    public Menu getMenu() {
        return menu;
    }

    @NonNull
    public MenuInflater getMenuInflater() {
        // A new inflater is created on every call.
        return new SupportMenuInflater(context);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public ListView getListView() {
        // Returns null whenever popup.isShowing() is false, so callers must handle null.
        if (!popup.isShowing()) {
            return null;
        }
        return popup.getListView();
    }

    public void inflateMenu(@MenuRes int menuRes) {
        // Inflated items are appended to the existing menu, so inflating the same resource twice
        // adds its items twice.
        getMenuInflater().inflate(menuRes, menu);
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        popup.setForceShowIcon(forceShowIcon);
    }

    public void setGravity(int gravity) {
        popup.setGravity(gravity);
    }

    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnMenuItemClickListener(@Nullable OnMenuItemClickListener listener) {
        menuItemListener = listener;
    }

    /**
     * Delegates to the helper, which displays the menu against the anchor with the configured
     * gravity.
     */
    public void show() {
        popup.show();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    public interface OnDismissListener {
        void onDismiss(ActionPopupMenu menu);
    }
}
