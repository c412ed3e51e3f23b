/*
 * Builds a bare FrameLayout as the whole content view and puts one HomeWebFragment into it on
 * first creation; after recreation the fragment manager restores that fragment itself.
 */
package home;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.web.HomeWebFragment;
import br.com.renlavex.core.R;

/**
 * The home page alone, in a screen of its own.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id must be set before fragments are added, because both the transaction and later
        // state restore find the container by R.id.fragment_container.
        container.setId(R.id.fragment_container);
        setContentView(container);
        // Only on a fresh start: after recreation the saved fragment comes back on its own, and
        // adding another would stack two home pages.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new HomeWebFragment())
                    .commit();
        }
    }
}
