/*
 * Static helpers for a scheduler that sends broadcasts to Alarm_Sheduler at set times on chosen
 * weekdays. Action names and codes come from a JSON array saved under the default preference key
 * "actions". State labels come from the status string array. Time rows in the times table and
 * their day masks in the shedulers table are read through SQL_DataBaseManager. SetAlarmUpdate and
 * getStartTime turn an HH:MM time and a seven-character day mask into the next matching moment,
 * and SetAlarm registers it with AlarmManager under the time row's _id, while RestartAllAlarms
 * re-arms each state-0 time row under a state-0 scheduler.
 */
package com.lorvito.sheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commons {

	/**
	 * Holder pairing a day label with a checked flag; the fields start as null and false until the
	 * setters run.
	 */
	static public class DayInfo {
		private String day;
		private boolean checked;
		
		public void setDay(String day) {
			this.day = day;
		}
		
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		public String getDay() {
			return day;
		}
		
		public boolean getChecked() {
			return checked;
		}
	}
	
	/**
	 * Long-duration toast placed at the centre of the screen with no offset.
	 */
	public static void ShowToast(Context context, String text)
	{
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Scans the saved JSON array in order and returns the name of the first entry whose
	 * action_code equals action; returns "" when the preference is absent, cannot be parsed or has
	 * no match.
	 */
	public static String getTextAction( Context context, int action ) {
		String result = "";

		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray jArray = null;
		try {
			// An absent preference yields "", which org.json rejects, so jArray stays null and the
			// method returns "".
			jArray = new JSONArray( mSettings.getString( "actions", "" ) );
		} catch (JSONException e) {
		}

		if ( jArray != null ) {			
			for ( int i = 0; i < jArray.length(); i++ ) { 
				
				JSONObject oneObject = new JSONObject();
				String action_name = "";
				int action_code = -1;
				
				try {
					// Пытаемся получить объект
					oneObject = jArray.getJSONObject(i);
					// Пытаемся получить значения
					action_name = oneObject.getString( "action_name" );
					action_code = oneObject.getInt( "action_code" );
				} catch (JSONException e) {}
				// An entry without a readable action_code keeps -1, so a lookup for -1 can return
				// that entry's name, or "" if action_name was unreadable too.
				if ( action_code == action ) {
					result = action_name;
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Maps 0 and 1 to the first two entries of R.array.status; any other value gives "".
	 */
	public static String getTextState( Context context, int status ) {
		
		String[] status_array = context.getResources().getStringArray(R.array.status);
		
		if ( status == 0 ) {
			return status_array[0];
		} else if ( status == 1 )
		return status_array[1];
		else return "";
	}
	/**
	 * Reverse of getTextAction: returns the code of the first entry whose name equals action_name
	 * ignoring case, or -1 when nothing matches or the array cannot be parsed.
	 */
	public static int getIntAction( Context context, String action_name ) {
		
		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray jArray = null;
		try {
			jArray = new JSONArray( mSettings.getString( "actions", "" ) );
		} catch (JSONException e) {
		}

		if ( jArray != null ) {			
			for ( int i = 0; i < jArray.length(); i++ ) { 
				
				JSONObject oneObject = new JSONObject();
				String action_name_one = "";
				int action_code = -1;
				
				try {
					// Пытаемся получить объект
					oneObject = jArray.getJSONObject(i);
					// Пытаемся получить значения
					action_name_one = oneObject.getString( "action_name" );
					action_code = oneObject.getInt( "action_code" );
				} catch (JSONException e) {}
				// An entry whose action_name could not be read keeps "", so an empty argument
				// matches it and returns its code, which may be -1.
				if ( action_name_one.equalsIgnoreCase( action_name ) )
					return action_code;
			}	
		}
		return -1;		
	}
	/**
	 * Only an exact, case-sensitive match with the first status label gives 0; every other string,
	 * including unknown ones, gives 1.
	 */
	public static int getIntState( Context context, String status_name ) {
		
		String[] status_array = context.getResources().getStringArray(R.array.status);
		if ( status_name.equals( status_array[0] ) ) return 0;
		return 1;	
	}
	public static String[] getActions(JSONArray jArray)
	{
		
		return null;
	}

	/**
	 * Arms a one-shot wake-up broadcast at c's time. alarm_id is both an extra and the
	 * PendingIntent request code, so each time row has its own slot and re-arming an id replaces
	 * its earlier alarm. A negative action, such as the -1 left when no row was found, is left out
	 * of the extras.
	 */
	public static void SetAlarm(Context context, int alarm_id, Calendar c, int action )
	{
		Intent intent = new Intent(context, Alarm_Sheduler.class);
		Bundle args = new Bundle();
		args.putInt("alarm_id", alarm_id );
		if ( action >= 0) args.putInt( "action", action );
		intent.putExtras(args);
		// FLAG_CANCEL_CURRENT drops any existing PendingIntent for this id and component, so the
		// new extras are the ones delivered.
		PendingIntent pi = PendingIntent.getBroadcast(context, alarm_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // API 23 and up uses setExactAndAllowWhileIdle so the alarm can fire in Doze; API 19 to 22
        // uses setExact because plain set may be deferred there; older versions use set, which is
        // exact on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        	am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        else
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
       			am.setExact( AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        	else 
       			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
	}

	/**
	 * PendingIntent matching ignores extras, so an intent with the same component and request code
	 * finds the alarm SetAlarm armed.
	 */
	public static void RemoveAlarm(Context context, int alarm_id)
	{
		Intent intent = new Intent(context, Alarm_Sheduler.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, alarm_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	/**
	 * alarm and sheduler are _id values as strings; alarm must parse as an int because it becomes
	 * the alarm id. Nothing is armed when the time is not HH:MM, or when today is unusable and no
	 * day in the mask is set.
	 */
	public static void SetAlarmUpdate(Context context, String alarm, String sheduler )
	{
		SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

		Cursor cursor = db.rawQuery("SELECT tm_time,tm_action FROM times WHERE _id = ?", new String[] { String.valueOf( alarm ) });
		String 	time = ""; 
		int 	action = -1;
		
		if (cursor.moveToFirst()) {
			time = cursor.getString(0); 	
			action = cursor.getInt(1);
		}
		cursor.close();
		
		// A missing row leaves time as "", which fails this pattern and reaches the log branch.
		if( time.matches("\\d\\d:\\d\\d") ) {
			
			String[] time_parts = time.split(":");

			Date current_date = new Date();
        	
			Calendar now = Calendar.getInstance();
			now.setTime(current_date);
			
			Calendar c = Calendar.getInstance();
			c.setTime(current_date);
			// Calendar is lenient by default, so an hour such as 24 rolls into the next day
			// instead of failing.
			c.set(Calendar.HOUR_OF_DAY, Integer.valueOf( time_parts[0] ) );
			c.set(Calendar.MINUTE, Integer.valueOf( time_parts[1] ) );
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			Cursor cursor_days = db.rawQuery("SELECT sc_days FROM shedulers WHERE _id = ?", new String[] { String.valueOf( sheduler ) });
			String days_string = "";
			if (cursor_days.moveToFirst()) {
				days_string = cursor_days.getString(0);
			}
			cursor_days.close();
			
        	// The mask runs Monday first; after the rotation, index DAY_OF_WEEK - 1 picks that
        	// day's flag. For example "0010000" (Wednesday) becomes "0001000", and Wednesday's
        	// DAY_OF_WEEK 4 reads charAt(3) = '1'.
        	if ( ( days_string != null) && (!days_string.equals("") ) && days_string.length() == 7) {
        		// сдвигаем строку дней: последний день (воскресенье) ставим первым
        		String newString = String.valueOf( days_string.charAt(6) );
        		newString += days_string.substring( 0, 6);
        		days_string = newString;
        	}
        	
        	int day = c.get(Calendar.DAY_OF_WEEK);  		// SUNDAY 1 ... SUN 1 ... FRIDAY 6 (не совпадает с моей индексацией)
        	// A missing or too short day list has no flag for this day.
        	String valid_day = ( days_string != null && days_string.length() >= day ) ? String.valueOf( days_string.charAt( day - 1 ) ) : "";
        	
			// Today is used only if the time is still ahead; now keeps its seconds while c has
			// them zeroed, so a time in the current minute counts as passed.
			if ( c.after(now) && valid_day.equals("1") ) {
				
				Logger.i( "Set alarm", "next start: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format( c.getTime() ) , true );
				SetAlarm( context, Integer.valueOf( alarm ), c, action );	
			} else {
				
	        	// The search starts from tomorrow, wraps from 7 to 1 and checks at most seven
	        	// days, so today is the last candidate, one week ahead.
	        	if ( ( days_string != null) && (!days_string.equals("") ) && days_string.length() == 7) {

	        		boolean find = false;
	        		int next_day = day + 1;
	        		if ( next_day > 7 ) next_day = 1;
	        		
	        		for (int i = 0; i < 7; i++) {
	        			valid_day = String.valueOf( days_string.charAt( next_day - 1 ) );
	        			if ( valid_day.equals("1") ) { find = true; break; }
	            		next_day++;
	        			if ( next_day > 7 ) next_day = 1;
	        		}
	        		if (find) {
	        			int add_day = 0;
	        			// Example: day 4 (Wednesday) and next_day 2 (Monday) give 7 - 4 + 2 = 5
	        			// days. If only today is set, the loop ends with next_day equal to day,
	        			// which adds 7.
	        			if ( day < next_day ) add_day = next_day - day;
	        			else add_day = 7 - day + next_day;
	        			
	    				c.add( Calendar.DAY_OF_MONTH, add_day );
	    				
	    				Logger.i( "Set alarm", "next start: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format( c.getTime() ) , true );
	    				SetAlarm( context, Integer.valueOf( alarm ), c, action );	
	        		}
	        	}
			}
        	
		} else {
			Logger.i( "RTT_Schedule", "Wrong time format. Ignore", true);
		}
		// Pairs with the openDatabase call at the top of the method.
		SQL_DataBaseManager.getInstance().closeDatabase();
	}
	
	
	/**
	 * Same calculation as SetAlarmUpdate, but with no database or AlarmManager: from a reference
	 * date, an HH:MM time and a Monday-first mask, it returns the next start, or null when the
	 * time is malformed or no usable day is found.
	 */
	public static Calendar getStartTime(Date current_date, String time, String days_string) {
		
		if( time.matches("\\d\\d:\\d\\d") ) {
			
			String[] time_parts = time.split(":");
        	
			Calendar now = Calendar.getInstance();
			now.setTime(current_date);
			
			Calendar c = Calendar.getInstance();
			c.setTime(current_date);
			c.set(Calendar.HOUR_OF_DAY, Integer.valueOf( time_parts[0] ) );
			c.set(Calendar.MINUTE, Integer.valueOf( time_parts[1] ) );
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
        	if ( ( days_string != null) && (!days_string.equals("") ) && days_string.length() == 7) {
        		// сдвигаем строку дней: последний день (воскресенье) ставим первым
        		String newString = String.valueOf( days_string.charAt(6) );
        		newString += days_string.substring( 0, 6);
        		days_string = newString;
        	}
        	
        	int day = c.get(Calendar.DAY_OF_WEEK);  		// SUNDAY 1 ... SUN 1 ... FRIDAY 6 (не совпадает с моей индексацией)
        	// A missing or too short day list has no flag for this day.
        	String valid_day = ( days_string != null && days_string.length() >= day ) ? String.valueOf( days_string.charAt( day - 1 ) ) : "";
        	
			// When the mask is not seven characters long, only today can match; otherwise the
			// method falls through to null.
			if ( c.after(now) && valid_day.equals("1") ) {
				
				Logger.i( "Set alarm", "next start: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format( c.getTime() ) , true );
				return c;	
			} else {
				
	        	if ( ( days_string != null) && (!days_string.equals("") ) && days_string.length() == 7) {

	        		boolean find = false;
	        		int next_day = day + 1;
	        		if ( next_day > 7 ) next_day = 1;
	        		
	        		for (int i = 0; i < 7; i++) {
	        			valid_day = String.valueOf( days_string.charAt( next_day - 1 ) );
	        			if ( valid_day.equals("1") ) { find = true; break; }
	            		next_day++;
	        			if ( next_day > 7 ) next_day = 1;
	        		}
	        		if (find) {
	        			int add_day = 0;
	        			if ( day < next_day ) add_day = next_day - day;
	        			else add_day = 7 - day + next_day;
	        			
	    				c.add( Calendar.DAY_OF_MONTH, add_day );
	    				Logger.i( "Set alarm", "next start: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format( c.getTime() ) , true );
	    				return c;	
	        		}
	        	}
			}
		}
		return null;
	}
	
	public static void RestartAllAlarms( Context context ) {
	
		SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
		
		Cursor cursor_sheduler = db.rawQuery("SELECT _id FROM shedulers WHERE sc_state = '0'", null);
		
		while (cursor_sheduler.moveToNext()) {

			int sc_id = cursor_sheduler.getInt(0);
			
			Cursor cursor_time = db.rawQuery("SELECT _id FROM times WHERE tm_state = '0' AND tm_sc_id='" + String.valueOf( sc_id ) + "'", null);
			
			while (cursor_time.moveToNext()) {
				
				int _id = cursor_time.getInt(0);
				
				// Each SetAlarmUpdate call opens and closes the database through the same manager
				// while both cursors here are still open, so the manager's open/close pairing has
				// to keep the connection usable until the closeDatabase after the loop.
				SetAlarmUpdate( context, String.valueOf( _id ), String.valueOf( sc_id ) );
			}
			cursor_time.close();
		}	
		cursor_sheduler.close();
		SQL_DataBaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * table and field are placed into the SQL as text, so they must be real table and column
	 * names. Only _id is bound. Returns -1 when the query fails or no row has that _id.
	 */
	public static int getStateCode(String table, String _id, String field) {
		
		int code = -1;
		SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + field + " FROM " + table + " WHERE _id = ?", new String[] { String.valueOf( _id ) });
		} catch (SQLiteException e) {
			Logger.e( "getStateCode", "", e, false );
		}
		if ( cursor != null ) {
			if (cursor.moveToFirst()) {
				 // getColumnIndexOrThrow needs field to be the exact column name the cursor
				 // reports; a mismatch throws IllegalArgumentException instead of returning -1.
				 code = cursor.getInt( cursor.getColumnIndexOrThrow( field ) );
			}
			cursor.close();
		}
		SQL_DataBaseManager.getInstance().closeDatabase();
		return code;
	}
}
