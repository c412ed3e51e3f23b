/*
 * Checks ActionPopupMenu on a launched activity, anchored to the tab bar. A shown menu lists its
 * added item, passes a clicked item's id to the click listener and then reports itself to the
 * dismiss listener. A second test feeds the menu's own touch listener a press followed by an
 * upward move, and expects that alone to open the popup.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.popup.ActionPopupMenu;

public class PopupMenuTest extends AppHarness {

    @Test
    public void menuShowsAtItsAnchorAndReportsClicksAndDismissal() {
        launch();
        View anchor = activity.findViewById(R.id.tab_bar);
        ActionPopupMenu menu = new ActionPopupMenu(activity, anchor);
        menu.getMenu().add(0, 7, 0, "Compartilhar");
        List<Object> events = new ArrayList<>();
        menu.setOnMenuItemClickListener(item -> events.add(item.getItemId()));
        menu.setOnDismissListener(events::add);
        // getListView() returns null until show(), so the list only exists once the popup is
        // showing.
        assertNull(menu.getListView());

        menu.show();
        idle();
        ListView list = menu.getListView();
        assertSame(anchor, menu.anchor);
        assertTrue(menu.popup.isShowing());
        assertEquals("Compartilhar", texts(list).get(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // The click reports item id 7 first and then dismisses the menu, so the dismiss listener's
        // argument, the menu itself, comes second.
        assertEquals(List.of(7, menu), events);
    }

    @Test
    public void dragListenerOpensTheMenu() {
        launch();
        View anchor = activity.findViewById(R.id.tab_bar);
        ActionPopupMenu menu = new ActionPopupMenu(activity, anchor);
        menu.getMenu().add("Compartilhar");
        View.OnTouchListener drag = menu.getDragListener();
        // getDragListener() returns the same instance on every call, so it can be attached once
        // and compared.
        assertSame(drag, menu.getDragListener());
        long now = SystemClock.uptimeMillis();
        drag.onTouch(anchor, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The move goes from y=10 to y=-200, an upward drag of 210 pixels, 50 ms after the press.
        drag.onTouch(anchor, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, -200, 0));
        idle();
        assertTrue(menu.popup.isShowing());
    }
}
