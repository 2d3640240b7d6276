/*
 * A preference row whose slider picks a screen brightness level in tenths and saves it with
 * persistFloat as the user moves it. A "test" view applies the chosen level to base_activity's
 * window for one second, then restores the earlier level. The text and brightness fields are set
 * through the setters and are updated on each slider change. Each bind therefore shows and
 * positions the slider from them. set_activity must be called before the test view is tapped.
 */
package com.app.rtt.settings.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.app.realtimetracker.R;
import com.lib.logger.Logger;

import java.math.BigDecimal;

public class SeekbarPreference extends Preference {

    private String text;
    private float brightness_val;
    /**
     * Defaults to 0.1 so the test view has a level before the slider first moves.
     */
    private float new_value = 0.1f;
    private Activity base_activity;
    private TextView brightness_test_val;
    private SeekBar seekBar;

    public SeekbarPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.text = "0.1";
        this.brightness_val = 0.1f;
        setWidgetLayoutResource(R.layout.seekbar);
    }

    public SeekbarPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public void onBindViewHolder (PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        // Reset before the listener is attached, so this call persists nothing, also on a view
        // bound before.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.i("", "progress " + String.valueOf(progress), false);
                // Each seekbar step is a tenth of full brightness; zero is replaced by a minimal non-zero level
                new_value = new BigDecimal(progress * 0.1F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                if (new_value == 0)
                    new_value = 0.01f;
                brightness_test_val.setText(String.valueOf(new_value));
                Logger.i("", "seekbar " + String.valueOf(new_value), false);
                // Saved on every step while dragging, not only when the touch ends.
                persistFloat(new_value);
                // The next bind shows the chosen value.
                brightness_val = new_value;
                text = String.valueOf(new_value);

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Must be looked up before the setProgress call at the end of this method: that call fires
        // the listener, which writes into this view.
        brightness_test_val = (TextView)holder.findViewById(R.id.brightness_val);

        TextView check = (TextView)holder.findViewById(R.id.brightness_test);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                WindowManager.LayoutParams params = base_activity.getWindow().getAttributes();
                // Captured before the change so the delayed task can restore it.
                final float base_screenBrightness = params.screenBrightness;
                params.screenBrightness = new_value;
                base_activity.getWindow().setAttributes(params);
                // A Handler with no looper argument posts to the current thread's looper, here the
                // UI thread, so the restore runs on the thread that owns the window.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        params.screenBrightness = base_screenBrightness;
                        base_activity.getWindow().setAttributes(params);
                    }}, 1000);
            }
        });
        brightness_test_val.setText(text);
        // Maps the stored level back to a slider step, e.g. 0.5 gives 5. The replacement value
        // 0.01 gives 0.1 and truncates to 0. A non-zero step differs from the reset 0 above, so
        // the listener fires and persists the same value again.
        float progress = brightness_val * 10;
        seekBar.setProgress((int)progress);
    }

    public void setText (String text){
        this.text = text;
    }

    public void setBrightness (float br){
        this.brightness_val = br;
    }

    public void set_activity (Activity act){
        this.base_activity = act;
    }
}
