package app.popup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.popup.p1_2;

/**
 * Pairs a menu with a popup tied to one anchor view. Listeners are read when each callback fires,
 * so they can be set or replaced at any time after construction.
 */
public class ActionPopupMenu {

    public final Context context;
    public final androidx.appcompat.view.menu.e_2 menu;
    public final androidx.appcompat.view.menu.i_2 popup;
    public final View anchor;
    public OnDismissListener dismissListener;
    public OnMenuItemClickListener menuItemListener;
    public View.OnTouchListener dragListener;

    public ActionPopupMenu(@g.m0_2 Context context, @g.m0_2 View anchor) {
        // With no gravity given, Menu.NONE (0) is passed on.
        this(context, anchor, Menu.NONE);
    }

    public ActionPopupMenu(@g.m0_2 Context context, @g.m0_2 View anchor, int gravity) {
        // Uses a fixed default style attribute and no default style resource (0).
        this(context, anchor, gravity, i.a_2.b_2.z2, 0);
    }

    public ActionPopupMenu(@g.m0_2 Context context, @g.m0_2 View anchor, int gravity,
                           @g.f_2 int defStyleAttr, @g.b1_2 int defStyleRes) {
        this.context = context;
        this.anchor = anchor;
        menu = new androidx.appcompat.view.menu.e_2(context);
        menu.X(new androidx.appcompat.view.menu.e_2.a_2() {
            @Override
            public void b(@g.m0_2 androidx.appcompat.view.menu.e_2 menu) {

            }

            @Override
            public boolean a(@g.m0_2 androidx.appcompat.view.menu.e_2 menu, @g.m0_2 MenuItem item) {
                // With no click listener set, every click reports false.
                if (menuItemListener != null) {
                    return menuItemListener.onMenuItemClick(item);
                }
                return false;
            }
        });
        popup = new androidx.appcompat.view.menu.i_2(context, menu, anchor, false, defStyleAttr, defStyleRes);
        popup.j(gravity);
        popup.k(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Both listeners are optional. This one receives the wrapper, not the underlying
                // popup window.
                if (dismissListener != null)
                    dismissListener.onDismiss(ActionPopupMenu.this);
            }
        });
    }

    public void dismiss() {
        popup.dismiss();
    }

    @g.m0_2
    public View.OnTouchListener getDragListener() {
        // Built on first call and cached, so every later call returns the same instance bound to
        // the same anchor.
        if (dragListener == null) {
            dragListener = new p1_2(anchor) {
                @Override
                public o.f_2 b() {
                    return ActionPopupMenu.this.popup.e();
                }

                @Override
                public boolean c() {
                    ActionPopupMenu.this.show();
                    return true;
                }

                @Override
                public boolean d() {
                    ActionPopupMenu.this.dismiss();
                    return true;
                }
            };

        }
        return dragListener;
    }

    public int getWidth() {
        return popup.c();
    }

    @g.m0_2
    public Menu getMenu() {
        return menu;
    }

    @g.m0_2
    public MenuInflater getMenuInflater() {
        // A new inflater is created on each call; nothing is cached.
        return new n.h_2(context);
    }

    @g.x0_2(g.x0_2.a_2.LIBRARY_GROUP_PREFIX)
    public ListView getListView() {
        // Returns null whenever popup.f() is false, so callers must handle null.
        if (!popup.f()) {
            return null;
        }
        return popup.d();
    }

    public void inflateMenu(@g.k0_2 int menuRes) {
        // Inflates into the same menu instance that getMenu() returns.
        getMenuInflater().inflate(menuRes, menu);
    }

    public void setModal(boolean modal) {
        popup.i(modal);
    }

    public void setGravity(int gravity) {
        popup.j(gravity);
    }

    public void setOnDismissListener(@g.o0_2 OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnMenuItemClickListener(@g.o0_2 OnMenuItemClickListener listener) {
        menuItemListener = listener;
    }

    public void show() {
        popup.l();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    public interface OnDismissListener {
        void onDismiss(ActionPopupMenu menu);
    }
}
