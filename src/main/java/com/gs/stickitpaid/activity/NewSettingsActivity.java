/*
 * Sets up the toolbar with Up, then places SettingsFragment in R.id.settings_container, but only
 * on first creation.
 */
package com.gs.stickitpaid.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.gs.stickitpaid.R;
import com.gs.stickitpaid.SettingsFragment;

/**
 * The settings screen: hosts SettingsFragment under a toolbar with Up.
 */
public class NewSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_settings);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// After recreation the fragment manager restores the existing fragment, so replacing it
		// again would rebuild it needlessly.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
		}
	}
}
