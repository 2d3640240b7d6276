/*
 * Holds three display strings set from outside and copies them into the sms_preview layout each
 * time the row is bound; every setter calls notifyChanged so the list rebinds and shows the new
 * text.
 */
package com.app.rtt.settings.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.app.realtimetracker.R;

/**
 * Shows the alert SMS as it will be sent, with its length and the number of SMS it takes.
 */
public class Preference_SMSPreview extends Preference {

    private String message_text = "";
    private String length_text = "";
    private String count_text = "";

    public Preference_SMSPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.sms_preview);
        // Not selectable, so the row cannot be clicked and only shows text.
        setSelectable(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The layout must contain sms_preview_text, sms_preview_length and sms_preview_count as
        // TextViews, or the casts and setText calls fail.
        super.onBindViewHolder(holder);
        ((TextView) holder.findViewById(R.id.sms_preview_text)).setText(message_text);
        ((TextView) holder.findViewById(R.id.sms_preview_length)).setText(length_text);
        ((TextView) holder.findViewById(R.id.sms_preview_count)).setText(count_text);
    }

    public void setMessageText(String text) {
        message_text = text;
        notifyChanged();
    }

    public void setLengthText(String text) {
        length_text = text;
        notifyChanged();
    }

    public void setCountText(String text) {
        count_text = text;
        notifyChanged();
    }
}
