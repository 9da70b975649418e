/*
 * Shows a credits screen with one black TextView per entry in the credits_list string array, with
 * web addresses made clickable. A toolbar with Up navigation closes the screen. The theme comes
 * from the "theme" preference and is set before the activity's views are created.
 */
package com.gs.stickitpaid;

import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CreditsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView so the chosen theme styles the
		// inflated views.
		setTheme();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.credits);

		setupViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	void setupViews() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar is non-null only because setSupportActionBar was called on the line
		// before.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		LinearLayout holder = findViewById(R.id.credits_holder);
		String[] credits = getResources().getStringArray(R.array.credits_list);

		for (int i = 0; i < credits.length; i++) {
			TextView tv = new TextView(this);
			tv.setText(credits[i]);
			tv.setLinkTextColor(Color.BLACK);
			tv.setTextColor(Color.BLACK);
			// Runs after setText so that the URLs in the credit text become tappable links.
			Linkify.addLinks(tv, Linkify.WEB_URLS);
			holder.addView(tv);
		}
	}

	/**
	 * The calls run in order: a fixed NewAppTheme style for values 0 to 4, then Utils.getTheme's
	 * result, and for value 2 PreferenceScreen last. A stored value of 0 or a missing key gives
	 * NewAppTheme1 first.
	 */
	private void setTheme() {
		int theme =
				getSharedPreferences(
						Constants.PREFERENCE_FILE, MODE_PRIVATE).getInt("theme", 0);

		if (theme == 0) {
			setTheme(R.style.NewAppTheme1);
		}

		if (theme == 1) {
			setTheme(R.style.NewAppTheme2);
		}

		if (theme == 2) {
			setTheme(R.style.NewAppTheme3);
		}

		if (theme == 3) {
			setTheme(R.style.NewAppTheme4);
		}

		if (theme == 4) {
			setTheme(R.style.NewAppTheme5);
		}

		setTheme(Utils.getTheme(theme));

		if (theme == 2) {
			setTheme(R.style.PreferenceScreen);
		}
	}
}
