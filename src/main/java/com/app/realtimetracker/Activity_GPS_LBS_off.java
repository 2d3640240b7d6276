/*
 * Shows a dialog that cannot be cancelled, saying a location source is off and offering to open
 * the system location settings. The "who" extra picks the message: 0 gives the nogps_lbs_dlg_gps
 * text and 1 the nogps_lbs_dlg_lbs text. Any other value, or no extras, leaves the message empty.
 * For type 0, both buttons stop the tracker before the activity finishes; the positive button also
 * opens the location source settings screen.
 */
package com.app.realtimetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class Activity_GPS_LBS_off extends Activity {
    private static final String Tag = "Activity_GPS_LBS_off";

    /**
     * Stays -1 when the intent has no extras, and then neither button stops the tracker.
     */
    private int type = -1;
    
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

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) { 

	}

	@Override
	public void onCreate(Bundle save){
		super.onCreate(save);

		Commons.initLocale(this);
		
		String message = "";
		
		try{
			Bundle extras = getIntent().getExtras();
			// A bundle without the "who" key returns 0 here, which selects the GPS case.
			type = extras.getInt("who");
			if(type == 0){
				message = getText(R.string.nogps_lbs_dlg_gps).toString();
			}
			else if(type == 1){
				message = getText(R.string.nogps_lbs_dlg_lbs).toString();
			}
			
		}catch(NullPointerException e){
			
		}
		
		// Because back cannot dismiss the dialog, the activity ends only through one of the two
		// buttons, each of which calls finish.
		new AlertDialog.Builder(this).setCancelable(false).setTitle(getText(R.string.nogps_lbs_dlg_title)).setMessage(message)
        .setPositiveButton(getText(R.string.nogps_lbs_dlg_go), new DialogInterface.OnClickListener() { 
        	@Override
					 public void onClick( DialogInterface dialog, int id) {
							if(type == 0){
								Commons.StopTracker(getApplicationContext(), true, Tag, "0");
							}
        					// For type 0 the tracker is already stopped by the time the settings
        					// screen opens.
        					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        					dialog.cancel();
        					finish();
						}
                   })
        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() { 
        	@Override
					 public void onClick( DialogInterface dialog, int id) {
        			dialog.cancel();
        			if(type == 0){
        				Commons.StopTracker(getApplicationContext(), true, Tag, "0");
					}
        			finish();
					}
                 }).show();
	}


}
