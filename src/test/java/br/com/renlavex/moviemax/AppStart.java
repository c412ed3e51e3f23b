/*
 * Walks the real first-run path: a launch without accepted_terms, the terms screen and its accept
 * button, then the main screen and the More tab. Each screen's texts are printed and its image is
 * saved.
 */
package br.com.renlavex.moviemax;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.renlavex.core.terms.TermsActivity;
import tabs.TabIds;

/**
 * Not a test: the README's start command. Starts the app from its launcher against the stub backend,
 * accepts the terms, and prints each screen's texts and writes its PNG to target/screens.
 */
public class AppStart extends AppHarness {

    @Test
    public void run() throws Exception {
        // There is no accepted_terms extra, so this instance starts TermsActivity, and that intent
        // is read back here.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent termsIntent = shadowOf(first).getNextStartedActivity();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
        idle();
        show(terms.getWindow().getDecorView(), "terms");

        // Accepting starts MainActivity again; that intent goes through launch, so activity and
        // controller point at the new instance.
        terms.findViewById(R.id.btnTermAccept).performClick();
        launch(shadowOf(terms).getNextStartedActivity());
        show(activity.getWindow().getDecorView(), "main");

        // Switches without a smooth scroll, then idles so the More page is drawn before the
        // capture.
        activity.viewPager.setCurrentItem(TabIds.positionOf("MORE"), false);
        idle();
        show(activity.getWindow().getDecorView(), "more");
    }

    private static void show(View screen, String name) throws Exception {
        screenshot(screen, name);
        System.out.println("== " + name + " (target/screens/" + name + ".png)");
        for (String text : texts(screen)) {
            // Newlines are flattened so each text prints on one line.
            System.out.println(text.replace('\n', ' '));
        }
    }
}
