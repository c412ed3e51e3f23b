/*
 * Shows the terms screen as a themed pager of terms pages under the splash image. Its accept
 * button opens the configured main activity with an accepted_terms flag and closes this screen.
 * The pager is kept in a static field so that back handling can step between its pages.
 */
package br.com.renlavex.core.terms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.R;

import adapters.TermsPagerAdapter;
import theme.ThemeManager;

public class TermsActivity extends AppCompatActivity {

	public static ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so that the layout inflates with it.
		ThemeManager.applyTheme(this);

		setContentView(R.layout.activity_term);

		TermsPagerAdapter adapter = new TermsPagerAdapter(getSupportFragmentManager(),getApplicationContext());
		pager = findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(1);

		Button btn = findViewById(R.id.btnTermAccept);
		ImageView image = findViewById(R.id.ivTermHeader);
		image.setImageResource(AppConfig.splashDrawable);
		btn.setOnClickListener(this::acceptTerms);
	}

	private void acceptTerms(View view) {
		Intent intent = new Intent(this, AppConfig.mainActivityClass);
		intent.putExtra("accepted_terms",true);
		startActivity(intent);
		// Finishing here keeps back from the main activity from returning to the terms.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back on the second page returns to the first page instead of leaving; on any other page
		// the default back handling runs.
		if (pager.getCurrentItem() == 1) {
			pager.setCurrentItem(0);
		} else {
			super.onBackPressed();
		}
	}
}
