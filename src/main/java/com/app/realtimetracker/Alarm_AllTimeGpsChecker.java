/*
 * Receives a repeating alarm that keeps the all-time GPS service running and now and then starts a
 * fake-location check. When "restart_service" is true it does one of two things. If the service is
 * not running, it schedules it to start in 10 seconds. Otherwise it compares the service's
 * "live_timestamp" preference with the previous check time carried in the intent, then either
 * broadcasts to the service or restarts the tracker. It then counts runs in the "fake_counter"
 * extra, starts Service_FakeChecker every fifth run, and re-arms itself with the counter and
 * current time only when the next send is at most 120 away. When "restart_service" is false
 * nothing runs and no new alarm is set.
 */
package com.app.realtimetracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Calendar;

public class Alarm_AllTimeGpsChecker extends BroadcastReceiver {
	private static final String Tag = "RTT_FullTimeGpsChecker";
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.i(Tag, "FullTimeGpsChecker start", true);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean mTrackingService = settings.getBoolean("restart_service", false);
        long check_time = System.currentTimeMillis();
        long checker_timestamp = 0;
        // Default 4: a run whose intent has no extras reaches 5 below and starts the check at
        // once.
        int fake_counter = 4;
    	if(mTrackingService){
    		Logger.i(Tag, "Check service state", true);
        	if(!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_AllTimeGps")){
        		Logger.i(Tag, "Service was not running. Start.", true);
        		//если сервис не запущен - стартуем его
        		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent, so
    			// repeated runs replace the alarm instead of adding one.
    			PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, Service_AllTimeGps.class), PendingIntent.FLAG_UPDATE_CURRENT);
    			Calendar c = Calendar.getInstance();
    			c.setTimeInMillis(System.currentTimeMillis());
    	    	c.add(Calendar.SECOND, 10); //через 10 сек стартуем сервис
    			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        	} else {
        		Logger.i(Tag, "Service is running.", true);
        		try{
					// Stays 0 when the extras are null, and getLong also gives 0 when the key is
					// missing.
					checker_timestamp = intent.getExtras().getLong("checker_timestamp");
				} catch(NullPointerException e){
					Logger.e(Tag, "", e, true);
				} catch(NumberFormatException  e){
					Logger.e(Tag, "", e, true);
				}
        		
        		// Both sides subtract from check_time, so this holds exactly when live_timestamp
        		// is later than checker_timestamp. Example: previous check 1000, service alive at
        		// 1500, now 2000 gives 500 < 1000, so the service counts as alive; with
        		// checker_timestamp 0, any positive live_timestamp passes.
        		if(check_time - settings.getLong("live_timestamp", 0) < check_time - checker_timestamp){ //последнее время активности сервиса больше последней проверки
        			//сервис все еще работает
        			Logger.i(Tag, "Service still alive. Send message", true);
        			Intent mIntent = new Intent();
    				mIntent.setAction("live_timestamp_intent");
    				context.sendBroadcast(mIntent);
        		} else {
        			Logger.i(Tag, "Service was dead. Restart", true);
        			//сервис был убит системой. Стартуем снова
        			Commons.StopTracker(context, true, Tag, "0");
        			
        			// The restart goes through StartSettings with event parameter "6" and a pause
        			// time of 2.
        			StartSettings ss = new StartSettings(context, Tag); //стартуем с pause timer
    				ss.setEventParam("6");
    				ss.setPauseTime(2);
    				Commons.StartTracker(ss);
        		}
        	}
        	
        	try{
        		fake_counter = intent.getExtras().getInt("fake_counter");
        	} catch(NullPointerException e){
        		Logger.e(Tag, "", e, true);
        	} catch(NumberFormatException e){
        		Logger.e(Tag, "", e, true);
        	}
        	
			// A counter passed back by a previous alarm goes 0 to 4 between checks, so the check
			// runs on every fifth chained run.
			fake_counter++;
			
			if(fake_counter >= 5){
				Logger.i(Tag, "start additional checks", true);
				//проверка на фейковый gps
				if(!settings.getBoolean("pref_job", false)){
					CustomTools.start_service(context, new Intent(context, Service_FakeChecker.class), 1);
				} else {
					CustomTools.start_service(context, "Service_FakeChecker", null, StartJobService.class, 1);
				}
				fake_counter = 0;
			}
			
			Logger.i(Tag, "Set restart myself", true);
    		Intent alarm = new Intent(context, Alarm_AllTimeGpsChecker.class);
    		alarm.putExtra("fake_counter", fake_counter);
    		alarm.putExtra("checker_timestamp", check_time);
    		
    		int alarm_time = 0;
    		
    		// GetSendTime's value is compared with 2*60 and replaced by 60, the interval passed to
    		// start_alarm.
    		alarm_time = Commons.GetSendTime(context, settings, "10");
    		
    		// Values above 120 set no new alarm, so this chain stops until something else starts
    		// it again.
    		if(alarm_time <= 2*60){ //если время до следующей отпраки меньше двух минут ставим будильник
    			alarm_time = 60; //каждую минуту проверяем

				Logger.i(Tag, "alarm_time = " + String.valueOf(alarm_time), true);

    			// Request code 13 identifies this alarm in start_alarm; the intent carries the
    			// counter and this run's time for the next run.
    			CustomTools.start_alarm(context, alarm, Tag, 13, alarm_time);

            }
    	}
        
    	
    }
}
