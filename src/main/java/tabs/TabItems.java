/*
 * Holds the tab list as mutable static state. setupDefaults replaces the list with five tabs, and
 * shown filters whatever list is current each time it is called. A change to items or to
 * AppConfig.loyaltyEnabled therefore only reaches lists built after it.
 */
package tabs;

import java.util.ArrayList;
import java.util.List;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.R;

/**
 * The main screen's tabs, in order. The brand changes them in setupTabItems.
 */
public final class TabItems {

    /**
     * key is final because pages are looked up by it; title, icon and subtitle stay writable, so
     * they can be changed after creation.
     */
    public static class TabItem {
        public final String key;
        public String title;
        public int icon;
        public String subtitle;

        public TabItem(String key, String title, int icon, String subtitle) {
            this.key = key;
            this.title = title;
            this.icon = icon;
            this.subtitle = subtitle;
        }
    }

    public static List<TabItem> items = new ArrayList<>();

    private TabItems() {
    }

    public static void setupDefaults() {
        // A new list rather than a clear, so a list someone already holds keeps the old tabs.
        items = new ArrayList<>();
        items.add(new TabItem("HOME", "Início", R.drawable.inicio, ""));
        items.add(new TabItem("BUY", "Comprar", 0, ""));
        items.add(new TabItem("LOYALTY", "Fidelidade", 0, "Seus pontos"));
        items.add(new TabItem("ACCOUNT", "Conta", 0, ""));
        items.add(new TabItem("MORE", "Mais", R.drawable.mais, ""));
    }

    /**
     * The tabs the pager shows: the loyalty tab only when loyalty is enabled.
     */
    public static List<TabItem> shown() {
        List<TabItem> shown = new ArrayList<>();
        for (TabItem item : items) {
            // Order is kept, so every tab after LOYALTY moves down one position when LOYALTY is
            // dropped.
            if (AppConfig.loyaltyEnabled || !"LOYALTY".equals(item.key)) {
                shown.add(item);
            }
        }
        return shown;
    }
}
