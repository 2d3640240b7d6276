/*
 * Edits the settings that shape the outgoing SOS SMS and shows a live preview of the resulting
 * message with its character length and SMS part count. Preference summaries are set from stored
 * values at creation and updated in onPreferenceChange. A SharedPreferences listener rebuilds the
 * preview through SmsHelper after any of the message keys is saved. The listener is registered in
 * onCreatePreferences and onResume and unregistered in onPause and onDestroy.
 */
package com.app.rtt.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Adapter_MapsList;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.settings.views.Preference_SMSPreview;
import com.lib.logger.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsEditFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

	protected static final String Tag = "SmsEditFragment";

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	/**
	 * Rebuilds the preview. It reacts after values are saved, unlike onPreferenceChange, which
	 * runs before the save.
	 */
	private SharedPreferecnceChangeListener pref_change_listener;

	private Preference_SMSPreview sms_preview;
	private Adapter_MapsList adapter;


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Commons.initLocale(getContext());
		setPreferencesFromResource(R.xml.smsedit, rootKey);

		settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		pref_change_listener = new SharedPreferecnceChangeListener();
		settings.registerOnSharedPreferenceChangeListener(pref_change_listener);

		// Separate editor used to rewrite an invalid map choice.
		settings_editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

		EditTextPreference pref_edit = findPreference("pref_editsmstext");
		// A preference missing from the layout makes findPreference return null. The
		// NullPointerException is swallowed, and that preference is left without a summary or
		// listener.
		try
		{
			pref_edit.setSummary(pref_edit.getText());
			pref_edit.setOnPreferenceChangeListener(this);

		}catch(NullPointerException e)
		{

		}

		ListPreference pref_maps = findPreference("pref_smsedit_mapslist");
		try
		{
			// The stored map index is clamped to 2. For example, "5" is rewritten as "2" and the
			// summary shows the third entry of R.array.mmaps.
			int selectedItem = Integer.valueOf(settings.getString("pref_smsedit_mapslist", "0"));
			if(selectedItem>2){
				settings_editor.putString("pref_smsedit_mapslist", "2");
				settings_editor.commit();
				selectedItem=2;
			}
			pref_maps.setSummary(getResources().getStringArray(R.array.mmaps)[selectedItem]);
			pref_maps.setOnPreferenceChangeListener(this);
		}catch(NullPointerException e)
		{
			// A missing setting, non-numeric text, or a negative index that falls outside the
			// array all fall back to the stored value "2".
			settings_editor.putString("pref_smsedit_mapslist", "2");
			settings_editor.commit();
			pref_maps.setSummary(getResources().getStringArray(R.array.mmaps)[2]);
			pref_maps.setOnPreferenceChangeListener(this);
		}catch(NumberFormatException e)
		{
			settings_editor.putString("pref_smsedit_mapslist", "2");
			settings_editor.commit();

			pref_maps.setSummary(getResources().getStringArray(R.array.mmaps)[2]);
			pref_maps.setOnPreferenceChangeListener(this);
		}catch(ArrayIndexOutOfBoundsException e)
		{
			settings_editor.putString("pref_smsedit_mapslist", "2");
			settings_editor.commit();

			pref_maps.setSummary(getResources().getStringArray(R.array.mmaps)[2]);
			pref_maps.setOnPreferenceChangeListener(this);
		}

		ListPreference pref_text_place = findPreference("pref_smsedit_textplace");
		try
		{
			// The stored text position is used directly as an index into R.array.text_place, and a
			// non-numeric value leaves the summary unset.
			pref_text_place.setSummary(getResources().getStringArray(R.array.text_place)[
					Integer.valueOf(settings.getString("pref_smsedit_textplace", "0"))]);
			pref_text_place.setOnPreferenceChangeListener(this);
		}catch(NullPointerException | NumberFormatException e)
		{

		}

		sms_preview = findPreference("pref_sms_preview");
		try
		{
			// Builds the initial preview once; later updates come from pref_change_listener.
			String sms_text = CreatePreviewSMS();
			sms_preview.setMessageText(sms_text);
			sms_preview.setLengthText(String.valueOf(GetTextLength(sms_text)));
			sms_preview.setCountText(String.valueOf(GetSMSCount(sms_text)));

		}catch(NullPointerException e)
		{

		}

		CheckBoxPreference pref_coordinates = findPreference("pref_smsedit_coordinates");
		try
		{
			pref_coordinates.setOnPreferenceChangeListener(this);
		}catch(NullPointerException e)
		{

		}

		CheckBoxPreference pref_maplink = findPreference("pref_smsedit_maplink");
		try
		{
			pref_maplink.setOnPreferenceChangeListener(this);
		}catch(NullPointerException e)
		{

		}

		CheckBoxPreference pref_text = findPreference("pref_smsedit_text");
		try
		{
			pref_text.setOnPreferenceChangeListener(this);
		}catch(NullPointerException e)
		{

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings.unregisterOnSharedPreferenceChangeListener(pref_change_listener);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Of the preferences given this listener, only the free-text one passes this test, so its
		// summary becomes the typed text. The checkboxes deliver Boolean values, which the
		// CharSequence cast could not take.
		if (!preference.getKey().equals("pref_sms_preview")
		   && !preference.getKey().equals("pref_smsedit_coordinates")
		   && !preference.getKey().equals("pref_smsedit_maplink")
		   && !preference.getKey().equals("pref_smsedit_text")
		   && !preference.getKey().equals("pref_smsedit_textplace") 
		   && !preference.getKey().equals("pref_smsedit_mapslist")) {
			preference.setSummary((CharSequence) newValue);
		}

		if (preference.getKey().equals("pref_smsedit_textplace")) {
			try
			{
				// newValue is the selected entry value as a string and is turned into an index. A
				// non-numeric value keeps the previous summary.
				preference.setSummary(getResources().getStringArray(R.array.text_place)[Integer.valueOf(newValue.toString())]);
			}catch(NumberFormatException e)
			{

			}
		}

		if(preference.getKey().equals("pref_smsedit_mapslist")) 
		{
			String maps[] = getResources().getStringArray(R.array.mmaps);
			try
			{
				// Same clamping as in onCreatePreferences: an index above 2, a non-numeric value
				// or a negative value all show entry 2. The stored value itself is not rewritten
				// here.
				int mapNum = Integer.valueOf(newValue.toString());
				if(mapNum>2){
					mapNum=2;
				}
				preference.setSummary(maps[mapNum]);
			}catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
			{
				preference.setSummary(maps[2]);
			}
		}

		// Returning true lets every change be saved.
		return true;
	}

	public class SharedPreferecnceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			Logger.i(Tag, "onSharedPreferenceChanged", false);
			// Only keys that affect the message text rebuild the preview.
			if (key.equals("pref_smsedit_coordinates") 
					|| key.equals("pref_smsedit_maplink") 
					|| key.equals("pref_smsedit_text") 
					|| key.equals("pref_smsedit_textplace")
					|| key.equals("pref_editsmstext")
					|| key.equals("pref_smsedit_mapslist")) {
				String sms_text = CreatePreviewSMS();
				sms_preview.setMessageText(sms_text);
				int textLength = GetTextLength(sms_text);
				int sms_count = GetSMSCount(sms_text);
				sms_preview.setCountText(String.valueOf(sms_count));
				sms_preview.setLengthText(String.valueOf(textLength));
			}
		}

	}

	/**
	 * Builds the message with fixed sample coordinates and alert text, but with the current saved
	 * settings, so the preview follows the same rules SmsHelper applies when sending.
	 */
	private String CreatePreviewSMS() {
		SmsHelper smshelp = new SmsHelper(getContext(), Commons.isHostingUser(getContext()));
		return smshelp.createMessage("55.754", "37.620", "SOS");
	}

	/**
	 * Returns 0 when the text contains at least one Cyrillic letter, otherwise 1. GetSMSCount uses
	 * this to pick the part size.
	 */
	private int CheckLang(String text) {
		Pattern pattern = Pattern.compile("[а-яА-Я]");
		Matcher matcher = pattern.matcher(text);
		if (!matcher.find()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Each character matched by CheckExceptionChars counts twice, since those characters take an
	 * escape plus a code in the GSM 7-bit alphabet. For example, "SOS [1]" has 7 characters plus
	 * 2, giving 9.
	 */
	private int GetTextLength(String text) {

		int exception = CheckExceptionChars(text);
		return text.length() + exception;
	}

	/**
	 * Rounds up with integer division, at 70 characters per part for Cyrillic text (UCS-2) and 160
	 * otherwise. For example, 161 Latin characters give (161+159)/160 = 2 parts, 70 Cyrillic
	 * characters give 139/70 = 1, and an empty text gives 0.
	 */
	private int GetSMSCount(String text) {

		int lang = CheckLang(text);
		int SMS_CNT = 1;
		if (lang == 0) 
		{
			int len = GetTextLength(text);
			len = len + 69;
			SMS_CNT = len / 70;
		} else if (lang == 1) 
		{
			int len = GetTextLength(text);
			len = len + 159;
			SMS_CNT = len / 160;
		}

		return SMS_CNT;
	}

	/**
	 * Counts the occurrences of [ ] { } | ~ ^ in the text.
	 */
	public int CheckExceptionChars(String txt) {
		int count = 0;
		Pattern p = Pattern.compile("[\\[\\]\\{\\}\\|\\~\\^]");
		Matcher m = p.matcher(txt);
		while (m.find()) {
			count += 1;
		}
		return count;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers again after onPause so the preview keeps following changes while the screen is
		// visible.
		settings.registerOnSharedPreferenceChangeListener(pref_change_listener);
	}

	@Override
	public void onPause() {
		super.onPause();
		settings.unregisterOnSharedPreferenceChangeListener(pref_change_listener);
	}

}
