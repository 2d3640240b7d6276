/*
 * Shows the about screen with the app version and the configured server, plus a row for writing to
 * support. onCreate reads the "m_platform" preference once. An empty value or the default host
 * picks the about_text string and keeps the support row. Any other server picks about_text_other,
 * hides the support row and shows the about_empty frame. The support click builds a send intent
 * from the version and the saved login and IMEI preferences, so those values are read at click
 * time, not at creation.
 */
package com.app.realtimetracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

public class Activity_About extends AppCompatActivity {
    private static final String Tag = "RTT_About";
    private SharedPreferences settings;
    private Toolbar toolbar;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the front and relies on the toolbar field set in onCreate, which
        // always runs first.
        toolbar.setTitle(getString(R.string.pref_category_about));

    }

    @Override
    public void onCreate(Bundle save){
        super.onCreate(save);
        // Called before the layout is inflated and any string is read.
        Commons.initLocale(this);
        
        setContentView(R.layout.about);

    	
    	toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});


        TextView serverText = findViewById(R.id.text_about_server);
        FrameLayout empty = findViewById(R.id.about_empty);
        LinearLayout suppHref = findViewById(R.id.text_about_support);

        // Kept as a field because the click listener below reads it again later.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        String m_platform = settings.getString("m_platform","");

        // Nothing saved (empty string) counts as the default server; the host comparison ignores
        // case.
        if(m_platform.equals("") || m_platform.equalsIgnoreCase("tracker-service.example")){
            try {
                // versionName and the platform fill the two format arguments; if the package
                // lookup fails the error is logged and the text view keeps whatever the layout
                // gave it.
                serverText.setText(getString(R.string.about_text, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, m_platform));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(Tag,"",e, true);
            } catch (NullPointerException e){
                Logger.e(Tag,"",e,true);
            } 
        	empty.setVisibility(View.GONE);
        }
        
        else{
        	try{
        		serverText.setText(getString(R.string.about_text_other, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, m_platform));
        	} catch (PackageManager.NameNotFoundException e) {
        		Logger.e(Tag,"", e, true);
        	} catch (NullPointerException e){
        		Logger.e(Tag,"", e, true);
            }
        	// The listener is still attached below, but the row is hidden, so it cannot be clicked
        	// for other servers.
        	suppHref.setVisibility(View.GONE);
        	empty.setVisibility(View.VISIBLE);
        }

        suppHref.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 
            	 // Stays empty if the lookup fails, so the subject then ends with "ver. " and no
            	 // number.
            	 String ver = "";
            	 try {
					ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Logger.e(Tag, "", e, true);
					}
             	// Missing keys give empty strings, so the body still has both labels.
             	String login = settings.getString("pref_lgt_login", "");
                String imei = settings.getString("pref_imei", "");

                Intent message = new Intent(Intent.ACTION_SEND);
                message.setType("plain/text");
                message.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@tracker-service.example" });
                message.putExtra(Intent.EXTRA_SUBJECT, "RealTimeTracker ver. " + ver);
                message.putExtra(Intent.EXTRA_TEXT, "login - " + login + "\r\n" + "imei - " + imei + "\r\n\r\n" + getString(R.string.about_message_title) + "\r\n");
             
                // The chooser lets the user pick which installed app sends the message.
                startActivity(Intent.createChooser(message, getString(R.string.about_write_to_support)));

            }
        }); 
    
     
    }


}
