/*
 * Shared setup for app-level Robolectric tests. One BackendServer per test class serves
 * stubs/notifications.json. Before each test, the static app state the tests touch is reset and
 * AppConfig.apiUrl is pointed at that server; launch then builds MainActivity through its full
 * lifecycle. Later steps work on that activity: fragments are found by container or tag, the main
 * looper is run by hand or until a condition holds, and screens are read back as texts or drawn to
 * PNG. The fixed qualifiers and native graphics give every run the same screen size and real
 * pixels.
 */
package br.com.renlavex.moviemax;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.fragment.app.Fragment;

import app.fragments.MoreFragment;
import app.fragments.TabRegistry;
import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.user.UserData;
import stubs.BackendServer;
import tabs.TabIds;

/**
 * Starts the app as its launcher does, against the stub backend, with the terms already accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {

    /**
     * Static, so one server serves every test of the class; it starts before the first test and
     * stops after the last.
     */
    static BackendServer backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startBackend() throws IOException {
        // A relative path, resolved against the working directory of the run.
        backend = new BackendServer(Paths.get("stubs/notifications.json"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetApp() {
        // Set before launch so the app built in the test talks to this server.
        AppConfig.apiUrl = backend.url();
        // All tests share one JVM, so static fields keep values from the previous test; the user,
        // the push listeners, the observer, the popup and the pending More page are cleared here.
        UserData.userId = "";
        UserData.token = "";
        UserData.pushId = "";
        UserData.pushIdListeners.clear();
        UserData.observer = null;
        br.com.renlavex.core.MainActivity.popupFragment = null;
        MoreFragment.pendingPage = null;
        MoreFragment.pendingDetail = null;
    }

    @After
    public void closeApp() {
        // controller is null when a test never launched, and a test may already have destroyed the
        // activity.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    MainActivity launch() {
        // With accepted_terms set the main screen opens directly; without it MainActivity starts
        // the terms screen, which AppStart relies on.
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("accepted_terms", true));
    }

    MainActivity launch(Intent intent) {
        // setup runs create, start and resume and makes the window visible; idle then drains what
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return activity = controller.get();
    }

    /** The page on top of fragment_container, or null. */
    Fragment top() {
        // Keeps the last fragment in the manager's list that sits in fragment_container and is not
        // being removed, so a page that is closing is skipped and null means only the tabs are
        // showing.
        Fragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_container && !f.isRemoving()) {
                top = f;
            }
        }
        return top;
    }

    Fragment tab(String key) {
        // Uses the same tag convention as TabsPagerAdapter.
        return activity.getSupportFragmentManager().findFragmentByTag(key + "_FRAGMENT");
    }

    /** Opens the More page of that key, as a tap on its entry does. */
    Fragment openMore(String key) {
        // Selecting the More tab makes the adapter create and commit its fragment, which
        // tab("MORE") then finds.
        activity.viewPager.setCurrentItem(TabIds.positionOf("MORE"), false);
        // Uses TabRegistry's index for the key to pick the page, then calls its attacher with the
        // More fragment.
        MoreFragment.pages.get(TabRegistry.indexOf(key)).attacher.attach(tab("MORE"));
        idle();
        return top();
    }

    SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** Calls the bridge from another thread, as a page's script does, then lets the UI run. */
    static void js(Runnable call) throws InterruptedException {
        // join makes the call finish on its own thread before idle runs whatever it posted to the
        // main thread.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as answers of the backend arrive. */
    static void waitFor(BooleanSupplier condition) {
        // A 5000 ms wall-clock deadline, so a condition that never holds fails with "timed out"
        // instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // The short sleep leaves background threads time to deliver before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the TextViews on screen (buttons and switches too), in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view, or one entirely outside the visible area, contributes nothing, and
        // neither does its subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        // Empty texts are skipped; buttons and switches count because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which gives the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the view into target/screens/NAME.png. */
    static void screenshot(View view, String name) throws IOException {
        // Uses the laid-out size; a view that has not been measured has size 0, and createBitmap
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the folder if it is missing, relative to the working directory.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
