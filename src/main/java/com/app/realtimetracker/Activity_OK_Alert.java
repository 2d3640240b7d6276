/*
 * Shows the text from the "message_text" extra in a custom dialog and closes itself when the
 * dialog's close button is pressed. When the extra is missing, null or empty, onCreate finishes at
 * once and no dialog is built.
 */
package com.app.realtimetracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Activity_OK_Alert extends Activity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Commons.initLocale(this);
	}
	
	@Override
	public void onCreate(Bundle save){
		super.onCreate(save);
		
		Commons.initLocale(this);

		Bundle extras = null;
		
		try{
			extras = getIntent().getExtras();
		} catch(NullPointerException e){
			
		}
		
		String message_text = "";
		
		try{
			// With null extras this throws, the catch leaves the text empty, and the check below
			// finishes the activity.
			message_text = extras.getString("message_text");
		} catch(NullPointerException e){
			
		}
		
		if(message_text == null || message_text.equals("")){
			finish();
		} else {
			show_alert(this, message_text);
		}
	}

	private void show_alert(Context ctx, String message_text){
		// ctx is cast to Activity, so this needs an Activity context; onCreate passes this.
		final Dialog dlg = Commons.init_alert(ctx, (Activity) ctx, R.layout.alert_message_ok);
		TextView message = dlg.findViewById(R.id.textview_message);
		Button close = dlg.findViewById(R.id.btn_alert_close);
		
		message.setText(message_text);
		
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog is dismissed before finish so it is gone when the activity closes.
				dlg.dismiss();
				finish();
			}
		});
		
		dlg.show();
		
	}
}
