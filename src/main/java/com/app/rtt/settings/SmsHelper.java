/*
 * Builds the SOS text message from the SMS settings and sends it by SMS, either to the saved SOS
 * numbers or to one number set through setLocalMaster. createMessage joins an alert text, optional
 * coordinates, an optional map link and an optional custom text, in an order taken from settings.
 * The static overload does the same from a SharedPreferences and hosting flag passed in, and uses
 * the static link helpers. sendMessage checks for telephony and permission, then hands each number
 * to smsSendMessage and, when enabled, records the message through addMessageToSent. The link
 * builders turn a stored map index from "0" to "2" into a service-specific code.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class SmsHelper {

    private static final String Tag = "RTT_SmsHelper";
    /**
     * Default shared preferences, read by the instance methods.
     */
    private SharedPreferences settings;
    /**
     * Empty means the message goes to the three SOS numbers; any other value makes sendMessage
     * send only to this number.
     */
    private String local_master = "";
    private Context context;
    /**
     * Selects createMMapsLink when true and createLGTLink when false.
     */
    private boolean isHosting = false;

	/**
	 * Logs the sending result for the number carried in the "sms_number" extra; result codes not
	 * listed are ignored.
	 */
	BroadcastReceiver smsSent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String sms_number = intent.getStringExtra("sms_number");
			switch (getResultCode()) 
			{
				case Activity.RESULT_OK:
					Logger.i(Tag, sms_number+" SMS sent", false);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Logger.i(Tag, sms_number+" Generic failure", false);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Logger.i(Tag, sms_number+" No service", false);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Logger.i(Tag, sms_number+" Null PDU", false);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Logger.i(Tag, sms_number+" Radio off", false);
					break;
			}
		}
	};

	/**
	 * Logs whether the message to the "sms_number" extra was delivered, judged by RESULT_OK or
	 * RESULT_CANCELED.
	 */
	BroadcastReceiver smsDelivered = new BroadcastReceiver() 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String sms_number = intent.getStringExtra("sms_number");
			switch (getResultCode()) 
			{
				case Activity.RESULT_OK:
					Logger.i(Tag, sms_number+" SMS delivered", false);
					break;

				case Activity.RESULT_CANCELED:
					Logger.i(Tag, sms_number+" SMS not delivered", false);
					break;
			}
		}
	};

    public SmsHelper(Context context, boolean isHosted){
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        isHosting = isHosted;
        local_master = "";
    }

    public String createMessage(String lat, String lng, String alert_text) {

        // Coordinates are rounded to six decimals away from zero (RoundingMode.UP), so
        // "10.1234561" becomes 10.123457 and "-20.1234561" becomes -20.123457. A non-numeric
        // string throws NumberFormatException from BigDecimal.
        BigDecimal bdLat = new BigDecimal(lat).setScale(6, RoundingMode.UP);
        // Converting to double drops trailing zeros from the text, so "20.250000" prints as 20.25.
        double latitude = bdLat.doubleValue();

        BigDecimal bdLng = new BigDecimal(lng).setScale(6, RoundingMode.UP);
        double longitude = bdLng.doubleValue();

        boolean enableGeo = settings.getBoolean("pref_smsedit_coordinates", false);

        String geo_block = "";
        String link_block = "";
        String text_block = "";
        String message_body = "";


        if (enableGeo) {
            geo_block = " " + String.valueOf(latitude) + "," + String.valueOf(longitude);
        }

        boolean enableMapLink = settings.getBoolean("pref_smsedit_maplink", false);

        if (enableMapLink) {

			String mmaps = settings.getString("pref_smsedit_mapslist", "2");

			try
			{
				int mapIndex = Integer.valueOf(mmaps);
				// An index above 2 is replaced by "2". A non-numeric value is only logged and
				// passed on as it is, and the map code helpers then use their default code.
				if(mapIndex>2){

					mmaps = "2";
				}

			}catch(NumberFormatException e)
			{
                Logger.e(Tag , "", e , false);
			}
			catch(NullPointerException e)
			{
                Logger.e(Tag , "", e , false);
			}

            // The link always carries the rounded coordinates, even when the coordinate block is
            // turned off.
            String mapAddress = String.valueOf(latitude) + "," + String.valueOf(longitude);
            if(isHosting)
            {
                link_block = " " + createMMapsLink(mapAddress, mmaps) ;
            }else
            {
                link_block = " " + createLGTLink(mapAddress, mmaps);
            }
           
        }

        // With custom text off, addTextAlert stays false and the position setting is ignored. Any
        // position other than "1", including an unset one, puts the text right after the alert.
        boolean addTextAlert = false;
        boolean textPlaceEnd = false;
        if (settings.getBoolean("pref_smsedit_text", false)) {
            text_block = settings.getString("pref_editsmstext", "");
            if (!text_block.equals("")) {
                text_block = " " + text_block;
            }
            addTextAlert = true;
            String textPosition = settings.getString("pref_smsedit_textplace", "");
            if (textPosition.equals("0")) {
                textPlaceEnd = false;
            } else if (textPosition.equals("1")) {
                textPlaceEnd = true;
            }
        }

        // For example, alert "SOS", custom text "help", coordinates on, link off and position "0"
        // give "SOS help 10.5,20.25", while position "1" gives "SOS 10.5,20.25 help". Each block
        // starts with its own space, so empty blocks add nothing.
        if (!textPlaceEnd) {
            if (addTextAlert) {

                message_body = alert_text + text_block + geo_block + link_block;

            } else if (!addTextAlert) {

                message_body = alert_text + geo_block + link_block;
            }
        } else if (textPlaceEnd) {
            if (addTextAlert) {

                message_body = alert_text + geo_block + link_block + text_block;

            } else if (!addTextAlert) {

                message_body = alert_text + geo_block + link_block;
            }
        }
        Logger.i(Tag, message_body, false);
        return message_body;
    }

    /**
     * Applies the same message rules as the instance method, but reads the given settings and
     * hosting flag and calls the static createMapsLink and createLgtLink, so it needs no instance.
     * The two copies must be changed together to keep their output identical.
     */
    public static String createMessage(String lat, String lng, String alert_text , SharedPreferences settings , boolean isHosting) {
        BigDecimal bdLat = new BigDecimal(lat).setScale(6, RoundingMode.UP);
        double latitude = bdLat.doubleValue();

        BigDecimal bdLng = new BigDecimal(lng).setScale(6, RoundingMode.UP);
        double longitude = bdLng.doubleValue();

        boolean enableGeo = settings.getBoolean("pref_smsedit_coordinates", false);

        String geo_block = "";
        String link_block = "";
        String text_block = "";
        String message_body = "";


        if (enableGeo) {
            geo_block = " " + String.valueOf(latitude) + "," + String.valueOf(longitude);
        }

        boolean enableMapLink = settings.getBoolean("pref_smsedit_maplink", false);

        if (enableMapLink) {

            String mmaps = settings.getString("pref_smsedit_mapslist", "2");

            try
            {
                int mapIndex = Integer.valueOf(mmaps);
                if(mapIndex>2){

                    mmaps = "2";
                }

            }catch(NumberFormatException e)
            {
                Logger.e(Tag , "", e , false);
            }
            catch(NullPointerException e)
            {
                Logger.e(Tag , "", e , false);
            }

            String mapAddress = String.valueOf(latitude) + "," + String.valueOf(longitude);
            if(isHosting)
            {
                link_block = " " + createMapsLink(mapAddress, mmaps) ;
            }else
            {
                link_block = " " + createLgtLink(mapAddress, mmaps);
            }

        }

        boolean addTextAlert = false;
        boolean textPlaceEnd = false;
        if (settings.getBoolean("pref_smsedit_text", false)) {
            text_block = settings.getString("pref_editsmstext", "");
            if (!text_block.equals("")) {
                text_block = " " + text_block;
            }
            addTextAlert = true;
            String textPosition = settings.getString("pref_smsedit_textplace", "");
            if (textPosition.equals("0")) {
                textPlaceEnd = false;
            } else if (textPosition.equals("1")) {
                textPlaceEnd = true;
            }
        }

        if (!textPlaceEnd) {
            if (addTextAlert) {

                message_body = alert_text + text_block + geo_block + link_block;

            } else if (!addTextAlert) {

                message_body = alert_text + geo_block + link_block;
            }
        } else if (textPlaceEnd) {
            if (addTextAlert) {

                message_body = alert_text + geo_block + link_block + text_block;

            } else if (!addTextAlert) {

                message_body = alert_text + geo_block + link_block;
            }
        }
        Logger.i(Tag, message_body, false);
        return message_body;
    }

	/**
	 * Sends nothing and logs once when the device lacks telephony or SEND_SMS is not granted.
	 */
	public void sendMessage(String message_text) {

		boolean not_sms_permission = false;
		if (context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			if (!CustomTools.check_permission(context, "android.permission.SEND_SMS")) {
				not_sms_permission = true;
			}
		} else {
			not_sms_permission = true;
		}

		if (!not_sms_permission) {

			boolean saveOutbox = settings.getBoolean("pref_smsedit_saveoutbox", false);

			// Each non-empty SOS number gets a "+" prefix when it contains none anywhere, so "123"
			// becomes "+123". Numbers are sent in the order 1, 2, 3, and an empty one is only
			// logged.
			if (local_master.equals("")) {
				String number1 = settings.getString("sos_number1", "");
				String number2 = settings.getString("sos_number2", "");
				String number3 = settings.getString("sos_number3", "");

				if (!number1.equals("")) {
					if (!number1.contains("+")) {
						number1 = "+" + number1;
					}
				}
				if (!number2.equals("")) {
					if (!number2.contains("+")) {
						number2 = "+" + number2;
					}
				}
				if (!number3.equals("")) {
					if (!number3.contains("+")) {
						number3 = "+" + number3;
					}
				}

				if (!number1.equals("")) {
					smsSendMessage(context, number1, message_text);
					// An outbox copy is written after each send only when pref_smsedit_saveoutbox
					// is on.
					if (saveOutbox) {
						addMessageToSent(context, number1, message_text);
					}
				} else {
					Logger.i(Tag, "SMS phone 1 is empty", true);
				}

				if (!number2.equals("")) {
					smsSendMessage(context, number2, message_text);
					if (saveOutbox) {
						addMessageToSent(context, number2, message_text);
					}
				} else {
					Logger.i(Tag, "SMS phone 2 is empty", true);
				}

				if (!number3.equals("")) {
					smsSendMessage(context, number3, message_text);
					if (saveOutbox) {
						addMessageToSent(context, number3, message_text);
					}
				} else {
					Logger.i(Tag, "SMS phone 3 is empty", true);
				}

			} else {

				if (!local_master.equals("")) {

					smsSendMessage(context, local_master, message_text);
					if (saveOutbox) {
						addMessageToSent(context, local_master, message_text);
					}
				}
			}

		} else {
			Logger.i(Tag, "Not GSM module or not SMS permissions", true);
		}
	}

	/**
	 * Sends only when RECEIVE_SMS, SEND_SMS and READ_SMS are all granted; otherwise it returns
	 * after the log line. No sent or delivery PendingIntents are passed, so results are not
	 * reported back to this class.
	 */
	public static void smsSendMessage(Context c, String address, String message) {

		Logger.i(Tag, "SMS sending on " + address, true);

		boolean not_sms_permission = false;
		if ( ContextCompat.checkSelfPermission(c, Manifest.permission.RECEIVE_SMS) != 
				PackageManager.PERMISSION_GRANTED 
				|| ContextCompat.checkSelfPermission(c, Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(c, Manifest.permission.READ_SMS) != 
				PackageManager.PERMISSION_GRANTED) {
			not_sms_permission = true;
		}
		if (!not_sms_permission) 
		{
			SmsManager sm = SmsManager.getDefault();

			// if message length is too long messages are divided
			ArrayList<String> messages = sm.divideMessage(message);
			// A null or empty address sends nothing.
			if (address != null && address.length() != 0) 
			{
				// divideMessage returns several parts when the text exceeds one SMS. Those parts
				// go out as one multipart message so the recipient sees them joined.
				if (messages.size() > 1) 
				{
					sm.sendMultipartTextMessage(address, null, messages, null,
							null);
				} 
				else 
				{
					sm.sendTextMessage(address, null, message, null,
							null);
				}
			}
		}
	}

	public static void addMessageToSent(Context context,String telNumber, String messageBody)
	{
		// Inserts a row with address and body into the sent-SMS content provider; other columns
		// are left to the provider.
		ContentValues sentSms = new ContentValues();
		sentSms.put("address", telNumber);
		sentSms.put("body", messageBody);

		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.insert(Uri.parse("content://sms/sent"), sentSms);
	}

	public void setLocalMaster(String number)
	{
		local_master = number;
	}

	/**
	 * Builds the link from the coordinates string, a fixed zoom of 16 and the code from
	 * GetLGTMapCode.
	 */
	public String createLGTLink(String mapAddress, String map)
	{
		return "https://livegpstracks.com/default.php?ch=maps&coo="+mapAddress
				+"&z=16&t="+GetLGTMapCode(map);
	}
	public static String createLgtLink(String mapAddress, String map)
	{
		return "https://livegpstracks.com/default.php?ch=maps&coo="+mapAddress
				+"&z=16&t="+getLGTMapCode(map);
	}
	/**
	 * "0", "1" and "2" each select a code. Any other string keeps the default, which equals the
	 * code for "0".
	 */
	private String GetLGTMapCode(String map)
	{
		String code = "yndx";
		if(map.equals("0"))
		{
			code = "yndx";
		}
		if(map.equals("1"))
		{
			code = "ggl";
		}
		if(map.equals("2"))
		{
			code = "osm";
		}
		return code;
	}
	private static String getLGTMapCode(String map)
	{
		String code = "yndx";
		if(map.equals("0"))
		{
			code = "yndx";
		}
		if(map.equals("1"))
		{
			code = "ggl";
		}
		if(map.equals("2"))
		{
			code = "osm";
		}
		return code;
	}
	public String createMMapsLink(String mapAddress, String map)
	{
		String mMaps = "http://mmaps.net/";
		mMaps = mMaps + GetMapCode(map) + "16r";

		// Encodes the coordinates for the path: "," becomes "c", "." becomes "d" and "-" becomes
		// "m", so "10.5,-20.25" becomes "10d5cm20d25". replaceAll takes a regex, so the dot is
		// escaped.
		String addr = mapAddress.replace(",", "c").replaceAll("\\.", "d").replaceAll("-", "m");

		// The encoded coordinates appear twice, on either side of "~". With map "2", the part
		// after the host is "o16r10d5cm20d25~10d5cm20d25.html".
		return mMaps + addr + "~" + addr + ".html";
	}
	/**
	 * Static twin of createMMapsLink, used by the static createMessage.
	 */
	public static String createMapsLink(String mapAddress, String map)
	{
		String mMaps = "http://mmaps.net/";
		mMaps = mMaps + getMapCode(map) + "16r";

		String addr = mapAddress.replace(",", "c").replaceAll("\\.", "d").replaceAll("-", "m");

		return mMaps + addr + "~" + addr + ".html";
	}
	/**
	 * Same selection scheme as GetLGTMapCode with this service's codes; unknown values get the
	 * code for "0".
	 */
	private String GetMapCode(String map)
	{
		String code = "ya";
		if(map.equals("0"))
		{
			code = "ya";
		}
		if(map.equals("1"))
		{
			code = "g";
		}
		if(map.equals("2"))
		{
			code = "o";
		}
		return code;
	}
	/**
	 * Static twin of GetMapCode, used by createMapsLink.
	 */
	public static String getMapCode(String map)
	{
		String code = "ya";
		if(map.equals("0"))
		{
			code = "ya";
		}
		if(map.equals("1"))
		{
			code = "g";
		}
		if(map.equals("2"))
		{
			code = "o";
		}
		return code;
	}
}
