package com.app.rtt.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;

/**
 * SOS numbers and the SOS SMS text. The other settings screens use init_host for the same toolbar
 * and fragment container.
 */
public class SosSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        init_host(this, save, new SosSettingsFragment(), R.string.settings_title_sos);
    }

    /**
     * Shows the toolbar with a back arrow and puts the fragment in the container. After a
     * recreation the fragment manager restores the fragment itself, so it is not added again.
     */
    static void init_host(final AppCompatActivity act, Bundle save, Fragment fragment, int title) {
        Commons.initLocale(act);
        act.setContentView(R.layout.settings_host);
        Toolbar toolbar = act.findViewById(R.id.toolbar);
        act.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> act.finish());
        act.setTitle(title);
        if (save == null) {
            act.getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commit();
        }
    }
}
