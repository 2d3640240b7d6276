/*
 * Activity with no layout of its own: it shows a dialog where the user types a custom text and
 * sends it as a broadcast to ExControl. OK with a non-empty text sends an explicit broadcast with
 * action "rtt_custom_param" and the text in the "customtext#event" extra, then closes the dialog
 * and the activity. OK with empty text only shows a toast and leaves the dialog open. Cancel
 * closes both without sending.
 */
package com.app.rtt.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.ExControl;
import com.app.realtimetracker.R;
import com.lib.customtools.CustomTools;

public class Activity_CastomText extends Activity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Commons.initLocale(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        String m_text = "";
        try {
            getIntent().getExtras();
        } catch (NullPointerException e) {

        }
        // The dialog always opens with the empty m_text set above.
        show_alert(this, m_text);
    }

    private void show_alert(Context context, String message_text){
        // Casts context to Activity, so callers must pass an Activity; onCreate passes this.
        final Dialog dlg = Commons.init_alert(context, (Activity) context, R.layout.dlg_edittext);
        TextView txt_header = dlg.findViewById(R.id.dlg_header);
        txt_header.setText(getString(R.string.widget_customtext_header));
        final EditText message = dlg.findViewById(R.id.edittext);
        TextView btn_ok = dlg.findViewById(R.id.btn_apply);
        btn_ok.setText(getString(R.string.widget_customtext_send));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String m_text = message.getText().toString();
                if (m_text.equals(""))
                    CustomTools.ShowToast(Activity_CastomText.this,getString(R.string.widget_customtext_empty));
                else {
                    // Explicit intent addressed to the ExControl class, so only that receiver gets
                    // the broadcast.
                    Intent intent = new Intent(Activity_CastomText.this,ExControl.class);
                    intent.setAction("rtt_custom_param");
                    intent.putExtra("customtext#event",m_text);
                    Activity_CastomText.this.sendBroadcast(intent);
                    dlg.dismiss();
                    // The activity exists only to host the dialog, so it ends together with it.
                    finish();
                }
            }
        });
        TextView btn_cancel = dlg.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                finish();
            }
        });
        dlg.show();
    }
}
