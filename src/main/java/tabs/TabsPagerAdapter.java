/*
 * Supplies the main pager's pages as fragments. Every add, attach and detach the pager asks for is
 * queued into one FragmentTransaction, which finishUpdate commits at once. A page leaving the
 * pager is detached, not removed, so its fragment and state stay in the manager, and
 * instantiateItem later finds it by tag and reattaches it. The tab list is fixed when the adapter
 * is built, so later changes to TabItems need a new adapter.
 */
package tabs;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.fragments.MoreFragment;
import app.web.HomeWebFragment;
import app.web.PaymentWebFragment;
import app.web.TitledWebFragment;

/**
 * The main pager's tabs. Each tab's fragment is added under the tag KEY_FRAGMENT ("MORE_FRAGMENT"
 * for the More tab), so it can be found again by its key.
 */
public class TabsPagerAdapter extends PagerAdapter {

    private final FragmentManager manager;
    /**
     * A snapshot of TabItems.shown() taken at construction; getCount and every position come from
     * it, even if loyalty or items change later.
     */
    private final List<TabItems.TabItem> tabs = TabItems.shown();
    /**
     * The pending transaction: begun lazily by transaction() and null between pager updates.
     */
    private FragmentTransaction transaction;

    public TabsPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Every key other than HOME, BUY and MORE gets a TitledWebFragment: LOYALTY opens on the
     * fidelidade path in loyalty mode, and any other key (ACCOUNT with the defaults) opens on
     * minha-conta.
     */
    private static Fragment createFragment(TabItems.TabItem tab) {
        switch (tab.key) {
            case "HOME":
                return new HomeWebFragment();
            case "BUY":
                return new PaymentWebFragment();
            case "MORE":
                return new MoreFragment();
            default:
                boolean loyalty = "LOYALTY".equals(tab.key);
                TitledWebFragment page = new TitledWebFragment(tab.title,
                        loyalty ? "fidelidade" : "minha-conta", loyalty);
                page.hideBackButton = true;
                return page;
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The tag is the key plus "_FRAGMENT", for example HOME_FRAGMENT, the same tag used for
        // lookups by key.
        String tag = tabs.get(position).key + "_FRAGMENT";
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragment(tabs.get(position));
            // Added into the pager's own container; the add only takes effect when finishUpdate
            // commits.
            transaction().add(container.getId(), fragment, tag);
        } else if (fragment.isDetached()) {
            // A fragment that is found but detached is reattached; one that is already attached is
            // returned as is.
            transaction().attach(fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Detach destroys the view but keeps the fragment under its tag for the next
        // instantiateItem.
        transaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            // Committed synchronously so the fragments' views exist when the pager calls
            // isViewFromObject; allowing state loss lets a page change that happens after
            // onSaveInstanceState still go through.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page matches when it is the view its fragment created; before the commit that view is
        // null and nothing matches.
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        return transaction;
    }
}
