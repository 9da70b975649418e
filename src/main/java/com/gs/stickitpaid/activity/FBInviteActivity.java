package com.gs.stickitpaid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.gs.stickitpaid.R;

/**
 * Offers the same invite as AboutActivity's e-mail and SMS invites to the Facebook app, says so
 * when that app is absent, and finishes.
 */
public class FBInviteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.facebook.katana");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message) + getString(R.string.web_link));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.fb_not_installed, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
