/*
 * Runs a help walkthrough in which each press of the next button moves one step through six steps.
 * Each step changes which layout frames or texts are visible and broadcasts one of the frame
 * actions so that any registered receiver can react. FRAME0 is broadcast once when the screen is
 * built. The sixth press broadcasts FRAME6 and closes the screen. The count field holds the
 * progress, and onConfigurationChanged reads it to decide which later frame actions to send again.
 */
package com.app.rtt.helps;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;

public class UpdateHelpActivity extends AppCompatActivity {
    /**
     * Action strings for the walkthrough broadcasts: FRAME0 goes out in onCreate, and FRAME1 to
     * FRAME6 go out on presses one to six.
     */
    public static final String FRAME0 = "com.app.rtt.frame0";
    public static final String FRAME1 = "com.app.rtt.frame1";
    public static final String FRAME2 = "com.app.rtt.frame2";
    public static final String FRAME3 = "com.app.rtt.frame3";
    public static final String FRAME4 = "com.app.rtt.frame4";
    public static final String FRAME5 = "com.app.rtt.frame5";
    public static final String FRAME6 = "com.app.rtt.frame6";

    private RelativeLayout frame1;
    private RelativeLayout frame2;
    private RelativeLayout frame3;
    private Button nextButton;
    private TextView frame1Text;
    private TextView menuText;

    /**
     * The number of the press about to be handled. After the press that sent FRAME n it holds n +
     * 1, which is what onConfigurationChanged relies on.
     */
    private int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.update_help_layout);

        //Задаём ориентацию окна
        final int orientation = getResources().getConfiguration().orientation;
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } catch (Exception e) {
            // A failure here is only printed, so the layout setup below still runs.
            e.printStackTrace();
        }

        frame1 = findViewById(R.id.frame1);
        frame2 = findViewById(R.id.frame2);
        frame3 = findViewById(R.id.frame3);
        frame1Text = findViewById(R.id.frame1_text);
        menuText = findViewById(R.id.left_text);
        nextButton = findViewById(R.id.next_button);

        // The if blocks are independent, but count equals one value per click, so at most one
        // runs; once count passes 6 no block matches and the click only increments it.
        nextButton.setOnClickListener(view -> {
            if(count == 1) {
                frame1.setVisibility(View.VISIBLE);
                frame2.setVisibility(View.GONE);
                Intent intent = new Intent(UpdateHelpActivity.FRAME1);
                sendBroadcast(intent);
            }
            if(count == 2) {
                frame1Text.setText(getString(R.string.help_3_1_frame1_stat));
                Intent intent = new Intent(UpdateHelpActivity.FRAME2);
                sendBroadcast(intent);
            }
            if(count == 3) {
                frame1Text.setText(getString(R.string.help_3_1_frame1_param));
                Intent intent = new Intent(UpdateHelpActivity.FRAME3);
                sendBroadcast(intent);
            }
            if(count == 4) {
                // From step 4 on, frame3 replaces frame1; the frame1 text changes at steps 2 and 3
                // are no longer visible.
                frame1.setVisibility(View.GONE);
                frame3.setVisibility(View.VISIBLE);
                Intent intent = new Intent(UpdateHelpActivity.FRAME4);
                sendBroadcast(intent);
            }
            if(count == 5) {
                menuText.setText(getString(R.string.help_3_1_frame4));
                // The button shows the agree text because the next press (step 6) ends the
                // walkthrough.
                nextButton.setText(getString(R.string.agree_button));
                Intent intent = new Intent(UpdateHelpActivity.FRAME5);
                sendBroadcast(intent);
            }
            if(count == 6) {
                //заканчиваем активити
                Intent intent = new Intent(UpdateHelpActivity.FRAME6);
                sendBroadcast(intent);
                // finish() comes after the broadcast so FRAME6 is always sent before the screen
                // closes.
                finish();
            }
            // The increment comes after the checks so each click runs the block for the value it
            // started with; incrementing first would skip step 1.
            count++;
        });

        //Выставляем фрейм 0
        final Intent intent = new Intent(UpdateHelpActivity.FRAME0);
        sendBroadcast(intent);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resends the frame broadcasts after a configuration change, for frames already shown:
        // count >= 5 once FRAME4 has been sent. FRAME4 goes out before FRAME5 when both apply.
        if(count >= 5) {
            final Intent intent = new Intent(UpdateHelpActivity.FRAME4);
            sendBroadcast(intent);
        }
        if(count >= 6) {
            final Intent intent = new Intent(UpdateHelpActivity.FRAME5);
            sendBroadcast(intent);
        }

    }
}
