/*
 * Shows instruction content in a WebView, either from a bundled asset page or from HTML built out
 * of string resources. The locale gives a default page, a "page" extra can override it, and the
 * final value picks the branch. The two instr_a6 assets load by URL. The instr_a7 and instr_a8
 * names are not loaded as files; they are replaced by formatted strings filled with the app name
 * and a support or service line taken from "m_platform", and may show an Android version warning.
 * Any other page value leaves the WebView empty.
 */
package com.app.realtimetracker;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

public class Activity_Instructions extends AppCompatActivity {
    private static final String Tag = "RTT_About";
	private SharedPreferences settings;
	private Toolbar toolbar;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Commons.initLocale(this);
	}

	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);

		Commons.initLocale(this);

		setContentView(R.layout.instruction);

		String page = "file:///android_asset/instr_a6.html";

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView web = findViewById(R.id.webview_instr);

		// Fully transparent, so the layout's own background shows behind the page.
		web.setBackgroundColor(0x00000000);

		// "ru" and every locale other than "en" get the same asset, so only "en" changes the
		// default.
		if (Commons.getCurrentLocale(getApplicationContext()).equals("ru")) {
			page = "file:///android_asset/instr_a6.html";
		} else {
			if (Commons.getCurrentLocale(getApplicationContext()).equals("en")) {
				page = "file:///android_asset/instr_a6_en.html";
			} else {
				page = "file:///android_asset/instr_a6.html";
			}
		}

		// a page passed by the caller overrides the locale default
		if (getIntent() != null && getIntent().getExtras() != null) {
			// The default argument keeps the locale choice when the extras exist but have no
			// "page" key.
			page = getIntent().getExtras().getString("page", page);
		}

		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		String m_platform = settings.getString("m_platform", "");

		String service = "";
		// An empty platform counts as the default server, so the support address is used; other
		// servers get service_text followed by the platform name.
		if (m_platform.equals("") || m_platform.equalsIgnoreCase("tracker-service.example")) {
			service = " support@tracker-service.example";
		} else {
			service = getString(R.string.service_text) + " " + m_platform;
		}

		if (page.equals("file:///android_asset/instr_a6.html") || page.equals("file:///android_asset/instr_a6_en.html")) {
			web.loadUrl(page);
		} else if (page.equals("file:///android_asset/instr_a7.html")) {
			// The a7 string takes the app name and the service line as its two format arguments.
			web.loadDataWithBaseURL(null, getString(R.string.instr_a7_text, getString(R.string.app_name), service), "text/html; charset=utf-8", "UTF-8", null);
			// Warns everywhere except API 24 and 25: below N (24) or from O (26) up.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
					|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Commons.showAlertDialog(
						this, getString(R.string.api_warinig, Build.VERSION.RELEASE));
			}
		} else if (page.equals("file:///android_asset/instr_a8.html")) {
			web.loadDataWithBaseURL(null, getString(R.string.instr_a8_text, getString(R.string.app_name), service), "text/html; charset=utf-8", "UTF-8", null);
			// The a8 page warns only below O, that is API 25 and lower.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Commons.showAlertDialog(
						this, getString(R.string.api_warinig, Build.VERSION.RELEASE));
			}
		}


	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set on each resume, after onCreate has installed the toolbar as the action bar.
		toolbar.setTitle(getString(R.string.first_run_dialog_instr_button));
	}

	@Override
	public void onPause() {
		super.onPause();
	}


}
