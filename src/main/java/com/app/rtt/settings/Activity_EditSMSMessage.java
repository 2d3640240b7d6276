package com.app.rtt.settings;

/**
 * The SMS text editor as opened from the SOS settings: the same screen.
 */
public class Activity_EditSMSMessage extends Activity_Settings_SMS {
}
