package com.gs.stickitpaid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gs.stickitpaid.R;

/**
 * Sets the PIN and the recovery e-mail as the String prefs "pin" and "email" in sticky_prefs.
 * AuthenticationActivity takes exactly four digits, so any other PIN is refused, and so is an
 * empty field.
 */
public class EmailSetupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_setup);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final EditText pin = (EditText) findViewById(R.id.pin);
		final EditText email = (EditText) findViewById(R.id.email);
		email.setText(mSP.getString("email", ""));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pinText = pin.getText().toString();
				String emailText = email.getText().toString().trim();
				if (!pinText.matches("[0-9]{4}")) {
					Toast.makeText(EmailSetupActivity.this, R.string.pin_must_be_4_digits, Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(emailText)) {
					Toast.makeText(EmailSetupActivity.this, R.string.email_required, Toast.LENGTH_SHORT).show();
				} else {
					mSP.edit().putString("pin", pinText).putString("email", emailText).commit();
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}
}
