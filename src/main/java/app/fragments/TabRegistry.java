/*
 * Fills MoreFragment.items and MoreFragment.pages in step, so each key has the same index in both
 * lists. setupDefaults replaces both lists, then appends the entries in menu order. Web entries
 * open a TitledWebFragment by path, other entries run their own attacher, and every page opens
 * through MoreFragment.showPage. indexOf is a linear search by key over items.
 */
package app.fragments;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.web.TitledWebFragment;
import br.com.renlavex.core.AppNavigator;
import events.FragmentAttacher;
import ui.notifications.NotificationNavigator;

/**
 * The entries of the More menu: MoreFragment.items and MoreFragment.pages share their indices, the
 * ones indexOf gives. The brand changes the items in setupMenuItems.
 */
public final class TabRegistry {

    public static class Item {
        public final String key;
        public String title;
        /**
         * Left at 0 by add, which MoreFragment passes as the row's drawable, so the row shows no
         * icon.
         */
        public int iconRes;

        public Item(String key, String title, int iconRes) {
            this.key = key;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public static class Page {
        /** Opens the page, from the More fragment it is given. */
        public final FragmentAttacher<Fragment> attacher;

        public Page(FragmentAttacher<Fragment> attacher) {
            this.attacher = attacher;
        }
    }

    private TabRegistry() {
    }

    public static int indexOf(String key) {
        for (int i = 0; i < MoreFragment.items.size(); i++) {
            // The stored key comes first in equals, so a null key passed in gives -1. The first
            // match wins if a key repeats.
            if (MoreFragment.items.get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public static void setupDefaults() {
        MoreFragment.items = new ArrayList<>();
        MoreFragment.pages = new ArrayList<>();
        addWebPage("MOVIES", "Filmes", "filmes");
        addWebPage("THEATERS", "Cinemas", "cinemas");
        addWebPage("LOYALTY", "Fidelidade", "fidelidade");
        add("NOTIFICATIONS", "Notificações", new NotificationNavigator());
        addWebPage("HALFTICKET", "Meia-Entrada", "meia-entrada");
        addWebPage("TERMS", "Termos de Uso", "termos");
        addWebPage("PRIVACY", "Política de Privacidade", "privacidade");
        addWebPage("CONTACT", "Fale Conosco", "contato");
        // Opens the app's own store listing through a market URI built from the package name.
        add("RATE", "Avalie o App", f -> AppNavigator.openUri(f.requireActivity(),
                Uri.parse("market://details?id=" + f.requireContext().getPackageName())));
        add("SETTINGS", "Configurações", f -> MoreFragment.showPage(f.getParentFragmentManager(), new SettingsFragment()));
        add("ABOUT", "Sobre", f -> MoreFragment.showPage(f.getParentFragmentManager(), new AboutFragment()));
    }

    private static void add(String key, String title, FragmentAttacher<Fragment> attacher) {
        MoreFragment.items.add(new Item(key, title, 0));
        MoreFragment.pages.add(new Page(attacher));
    }

    /**
     * The page's title is the item's when it opens, so a title the brand set is shown.
     */
    private static void addWebPage(String key, String title, String path) {
        // The title and the LOYALTY flag are looked up when the tap happens, not when the entry is
        // added.
        add(key, title, f -> MoreFragment.showPage(f.getParentFragmentManager(), new TitledWebFragment(
                MoreFragment.items.get(indexOf(key)).title, path, "LOYALTY".equals(key))));
    }
}
