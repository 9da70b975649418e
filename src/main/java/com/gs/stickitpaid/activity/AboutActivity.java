/*
 * Shows an about screen. It applies the theme stored under "theme" in the "sticky_prefs"
 * preferences and fills in the installed version name. It underlines the feedback, rate and
 * developer links, and hides the SMS invite when no app handles an sms: view intent. Every tap
 * goes through onClick, which dispatches on the view id to helpers that start intents. The
 * implicit ones catch ActivityNotFoundException, so a missing handler gives a toast or a log line
 * instead of a crash.
 */
package com.gs.stickitpaid.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

import java.util.List;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so the layout is
		// inflated with it.
		setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		init();

	}

	/**
	 * Reads the stored theme index, defaulting to 0 when none was saved, and applies the matching
	 * styles before the window is built.
	 */
	private void setTheme() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		int theme = prefs.getInt("theme", 0);
		if(theme ==3 ) setTheme(R.style.NewAppTheme4);
		if(theme ==0 ) setTheme(R.style.NewAppTheme1);
		if(theme ==1 ) setTheme(R.style.NewAppTheme2);
		if (theme == 2) setTheme(R.style.NewAppTheme3);
		if (theme == 4) setTheme(R.style.NewAppTheme5);
		setTheme(Utils.getTheme(theme));
	}

	void init() {
		try {
			// A NameNotFoundException for the app's own package leaves the layout's version text
			// as it was and is only logged.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView tv = (TextView)findViewById(R.id.version);

			tv.setText(getString(R.string.version) + " "  + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Wraps each link's existing layout text in <u> tags so it renders underlined, and routes
		// its taps to onClick.
		TextView link = ((TextView)findViewById(R.id.feedback));
		link.setText(Html.fromHtml("<u>" + link.getText().toString() + "</u>"));
		link.setOnClickListener(this);
		link = ((TextView)findViewById(R.id.rate_us));
        link.setText(Html.fromHtml("<u> " + link.getText().toString() + " </u>"));
		link.setOnClickListener(this);
		link = ((TextView)findViewById(R.id.company));
        link.setText(Html.fromHtml("<u>" + link.getText().toString() + "</u>"));
		link.setOnClickListener(this);

		// Asks the package manager whether any activity resolves an sms: view intent. Resolution
		// matches on action and data, not on the sms_body extra. With no match the SMS invite
		// button is hidden.
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:"));
       smsIntent.putExtra("sms_body", "sfgjshfg");
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(smsIntent, 0);

		boolean isIntentSafe = activities.size() > 0;
	    if(!isIntentSafe) findViewById(R.id.invite_sms).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; ids with no case fall to default and do nothing.
		switch (v.getId()) {
		case R.id.feedback:
			sendEmail();
			break;
		case R.id.invite_email:
			inviteUsingEmail();
			break;
		case R.id.invite_sms:
			sendSMS();
			break;
		case R.id.rate_us:
			launchMarket();
			break;
		case R.id.invite_fb:
			launchFBInvite();
			break;
		case R.id.company:
			// Opens the developer_site string as a URI in whatever app handles it; with no handler
			// the failure is only logged.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_site)));
			try {

				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;

		}

	}


	/**
	 * Builds the store page URI by appending the running package name to the market_link prefix,
	 * so it follows whichever package this build is installed as.
	 */
	private void launchMarket() {
		Uri uri = Uri.parse(getString(R.string.market_link)
				+ getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market",
					Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Same flow as launchMarket, but with the market_link_upgrade prefix and a fixed package name
     * instead of getPackageName().
     */
    private void launchMarketForUpgrade() {
        Uri uri = Uri.parse(getString(R.string.market_link_upgrade)
                + "com.gs.stickitpaid");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market",
                    Toast.LENGTH_LONG).show();
        }
    }

	private void launchFBInvite() {
		Intent intent = new Intent(this, FBInviteActivity.class);
		startActivity(intent);
	}

	private void inviteUsingEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		// message/rfc822 narrows the chooser to apps that accept email. The body is the invite
		// text followed directly by web_link, with no separator between them.
		emailIntent.setType("message/rfc822"); 
		String msg = getString(R.string.invite_message) + 

		getString(R.string.web_link);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg); 

		try
		{              
		     startActivity(Intent.createChooser(emailIntent, getString(R.string.invite_using_email)));
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			Toast.makeText(AboutActivity.this, "Could not launch email composer", 
					Toast.LENGTH_SHORT).show(); 
		}  
	}

	private void sendEmail() {
		// ACTION_SENDTO with a mailto: URI opens a composer addressed to sticky_app_email,
		// prefilled with version and device details.
		Uri uri = Uri.parse("mailto:" + getString(R.string.sticky_app_email));
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(uri);	
		// Stays empty if the version lookup fails. Example: with the version string "v" and
		// versionName "2.1", version is " v 2.1" and the subject reads app_name + " v 2.1 : " +
		// store_name. Without a version it is app_name + " : " + store_name.
		String version = "";	
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);	
			final TextView tv = (TextView)findViewById(R.id.version);		

			version=" " + getString(R.string.version) + " "  + pi.versionName;
			tv.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();	
		} 
		String subject = getString(R.string.app_name) + version + " : " + getString(R.string.store_name); 

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The body starts with model/brand and release/SDK level on two lines, then a blank line
		// where the user writes.
		intent.putExtra(Intent.EXTRA_TEXT, "Model: " + Build.MODEL + "/" + Build.BRAND + " \nAndroid Version: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n\n"); 
		try {
			startActivity(Intent.createChooser(intent, getText(R.string.email)));	    
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(AboutActivity.this, "Could not launch email composer", 
					Toast.LENGTH_SHORT).show(); 	   
		} 
	}

	void sendSMS() {	
		// Prefills the invite text and web_link as sms_body for the messaging app; init hides the
		// button when no app handles sms:.
		String msg = getString(R.string.invite_sms) + " " + getString(R.string.web_link);	
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:"));
       smsIntent.putExtra("sms_body", msg);
		try {
			startActivity(smsIntent);
		} 
		catch (android.content.ActivityNotFoundException ex) { 
			Toast.makeText(AboutActivity.this, "Could not launch SMS composer", 
					Toast.LENGTH_SHORT).show(); 	   
		}	   
	}	  
	
}
