/*
 * Supplies a ViewPager with two fixed pages. Position 0 builds a TitledWebFragment for the terms
 * path, and any other position builds one for the privacy path, each with its back button hidden.
 */
package adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.web.TitledWebFragment;

/**
 * The two pages of the terms screen: the terms of use, then the privacy policy.
 */
public class TermsPagerAdapter extends FragmentPagerAdapter {

    public TermsPagerAdapter(FragmentManager manager, Context context) {
        // With this behaviour only the page in view reaches the resumed state, and the other page
        // is held at started.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        TitledWebFragment page = position == 0
                ? new TitledWebFragment("Termos de Uso", "termos")
                : new TitledWebFragment("Política de Privacidade", "privacidade");
        page.hideBackButton = true;
        return page;
    }

    @Override
    public int getCount() {
        // Limits the pager to positions 0 and 1, so getItem's else branch only ever builds the
        // privacy page.
        return 2;
    }
}
