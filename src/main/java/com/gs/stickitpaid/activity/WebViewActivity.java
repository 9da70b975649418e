/*
 * Shows the page passed in the url extra in a WebView, with an optional title, and also serves as
 * the terms-of-service gate. When the tos extra is set and the terms are not yet accepted, an
 * accept button is shown. Pressing it stores "tos_accepted" in sticky_prefs, returns RESULT_OK
 * and, if "fromlaunch" is set, opens NoteItActivity. Leaving by back or the up arrow before
 * acceptance returns RESULT_CANCELED and sends a QUIT broadcast limited to this app's package.
 */
package com.gs.stickitpaid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gs.stickitpaid.NoteItActivity;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener 
{	
	
	
	/**
	 * This flag in sticky_prefs is read by isTOSAccepted.
	 */
	public static final String PREFS_TOS_ACCEPTED = "tos_accepted";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tos);
		init();
	}
	
	private void setTheme()
	{
		int theme = getSharedPreferences("sticky_prefs",Context.MODE_PRIVATE).getInt("theme",0);
		if(theme==3)
		{
			setTheme(R.style.NewAppTheme4);
		}
		if(theme==0)
		{
			setTheme(R.style.NewAppTheme1);
		}
		if(theme==1)
		{
			setTheme(R.style.NewAppTheme2);
		}
		if(theme==2)
		{
			setTheme(R.style.NewAppTheme3);
		}
		if(theme==4)
		{
			setTheme(R.style.NewAppTheme5);
		}
		
		setTheme(Utils.getTheme(theme));
		// Theme 2 also gets PreferenceScreen, applied after all the others.
		if(theme == 2)
		{
			setTheme(R.style.PreferenceScreen);			
		}
	}
	
	void init()
	{
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		WebView webView = (WebView)findViewById(R.id.tos_web_view);
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("url");
		String title = extras.getString("title");
		extras.getBoolean("loadad", false);
		
		if(!TextUtils.isEmpty(title))
		{
			setTitle(title);
		}
		boolean showTOS = extras.getBoolean("tos", false);
		// The WebView is made transparent so the theme's background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl(path);
		// The button is hidden for plain pages and once the terms are accepted, so it listens for
		// clicks only while acceptance is pending.
		if(!showTOS || isTOSAccepted(this))
		{
			findViewById(R.id.i_accept).setVisibility(View.GONE);
		}
		else
		{	
			findViewById(R.id.i_accept).setOnClickListener(this);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		if (id == android.R.id.home) 
		{
			// Leaving with the up arrow before acceptance works like back: it cancels the result
			// and sends the QUIT broadcast.
			if(!isTOSAccepted(this))
			{
				setResult(RESULT_CANCELED);
				final Intent intent = new Intent("com.gs.stickitpaid.QUIT");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The broadcast is sent before super handles back, which then closes the activity; once
		// the terms are accepted, back acts normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isTOSAccepted(this)) 
		{
			setResult(RESULT_CANCELED);
			final Intent intent = new Intent("com.gs.stickitpaid.QUIT");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.i_accept:
				getSharedPreferences("sticky_prefs",Context.MODE_PRIVATE).edit().putBoolean(PREFS_TOS_ACCEPTED,true).commit();
				setResult(RESULT_OK);
				boolean fromLaunch = getIntent().getBooleanExtra("fromlaunch", false);
				if(fromLaunch)
				{
					launchCardsActivty();
				}
				finish();
				break;
		}
	}
	
	public static boolean isTOSAccepted(Context context)
	{
		// Returns false until the accept button has been pressed.
		return context.getSharedPreferences("sticky_prefs",Context.MODE_PRIVATE).getBoolean(PREFS_TOS_ACCEPTED, false);
	}
	
	private void launchCardsActivty() 
	{
		Intent intent = new Intent(this, NoteItActivity.class);
		startActivity(intent);
	}
}
