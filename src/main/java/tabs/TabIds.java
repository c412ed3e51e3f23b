/*
 * Maps a tab key to its index, either among all of TabItems.items or among the tabs the pager
 * shows. The two differ when loyalty is off: with the five defaults, MORE is index 4 but position
 * 3.
 */
package tabs;

import java.util.List;

public final class TabIds {

    private TabIds() {
    }

    /**
     * The tab's index in TabItems.items, or -1.
     */
    public static int indexOf(String key) {
        return indexIn(TabItems.items, key);
    }

    /**
     * The tab's position in the pager, or -1 when it is not shown.
     */
    public static int positionOf(String key) {
        return indexIn(TabItems.shown(), key);
    }

    /**
     * A linear search by exact, case-sensitive key; the first match wins, and an empty list or an
     * unknown key gives -1.
     */
    private static int indexIn(List<TabItems.TabItem> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
