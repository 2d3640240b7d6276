/*
 * Shows a full-screen, title-less window at lowered brightness and then lets the display switch
 * off soon after. onCreate saves the window brightness and the system screen-off timeout, then
 * applies "pref_brightness" (default 0.1). It also schedules a runnable after "pref_time_screenon"
 * seconds that drops the keep-screen-on flag and sets the system timeout to 100 ms. When the
 * screen turns off, the receiver restores the saved brightness and timeout and closes the
 * activity; onDestroy then cancels the pending runnable and unregisters the receiver. Both restore
 * paths read the saved fields, so those must be captured before anything is overwritten.
 */
package com.app.realtimetracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

public class Activity_EmptyScreen extends Activity {
    private static final String Tag = "RTT_EmptyScreen";
	/**
	 * Window brightness from before this screen changed it; written back on screen off or when the
	 * timeout cannot be changed.
	 */
	private float base_screenBrightness;
	/**
	 * System screen-off timeout in milliseconds from before this screen; 120000 if the setting
	 * cannot be read.
	 */
	private int base_screen_lock_timeout;
	private SharedPreferences settings;
	private Handler handler;
	

	/**
	 * Registered in onCreate for screen-off only, which is what ends this activity once the short
	 * timeout takes effect.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { //на скрин офф возвращаем прежнюю яркость и таймаут экрана
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	Logger.i(Tag, "Screen is off", true);
            	WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = base_screenBrightness;
                getWindow().setAttributes(params);
                try {
                    // Puts back the user's timeout that the delayed runnable replaced with 100 ms.
                    Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, base_screen_lock_timeout);
                } catch (SecurityException e) { // no right to change the setting, so nothing was changed
                    Logger.e(Tag, "", e, true);
                }
                // Finishing leads to onDestroy, which removes the receiver and any runnable not
                // yet run.
                finish();
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            	//ничего не делаем
            }

        }
    };

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Commons.initLocale(this);
	}

	@Override
	public void onCreate(Bundle save){
		super.onCreate(save);
		Commons.initLocale(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                 WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        double time_delay_before_screen_off;
        int delay;
        
        Logger.i(Tag, "EmptyScreen starts", true);

        final IntentFilter sFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        // Registered before any setting is touched, so a screen-off at any later point still
        // triggers the restore.
        registerReceiver(mReceiver, sFilter);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Saved before the preference value replaces it on the next line.
        base_screenBrightness = params.screenBrightness;
        params.screenBrightness = settings.getFloat("pref_brightness", 0.1f);
        // Keep-on holds the display until the runnable clears it; the other two flags let the
        // window appear over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setAttributes(params);
        // Read before the runnable overwrites the system value, so the restore gets the user's
        // setting.
        base_screen_lock_timeout = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        
        try {
			// The preference is a string of seconds and may have a fraction: "1.5" gives 1500 ms
			// below. A non-numeric value falls back to 2 seconds.
			time_delay_before_screen_off = Double.valueOf(settings.getString("pref_time_screenon", "2"));
		} catch (NumberFormatException e) {
			Logger.e(Tag, "", e, true);
			time_delay_before_screen_off = 2;
		}
        // Example: the default "2" gives 2000 ms; the cast truncates any part below a millisecond.
        delay = (int) (time_delay_before_screen_off * 1000);
       
        handler = new Handler();
        handler.postDelayed(new Runnable() { //после delay без подсветки экран выключится
            @Override
            public void run() {
            	Logger.i(Tag, "Set screen off", true);
            	// With keep-on cleared and the system timeout at 100 ms, the display goes off
            	// almost at once, which fires the screen-off receiver.
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	
                try {
                    Settings.System.putInt(
                    		getContentResolver(),
                    		android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
                            100);
				} catch (SecurityException e) { //нет прав на изменение настройки. Возвращаем яркость в старое состояние и закрываем активити
					// The system timeout was never changed on this path, so only the brightness
					// needs to be put back.
					WindowManager.LayoutParams params = getWindow().getAttributes();
		            params.screenBrightness = base_screenBrightness;
		            getWindow().setAttributes(params);
                	finish();
				}
            }
        }, delay);
        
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

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.i(Tag, "stop self", true);
		// A screen closed before the delay must not shorten the system timeout afterwards.
		handler.removeCallbacksAndMessages(null);
		
		try {
			// Unregistering a receiver that is not registered throws; that is caught and ignored
			// here.
			unregisterReceiver(mReceiver);
		} catch (RuntimeException e) {
			//ignore	
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

	

	



}
