/*
 * Estimates whether the device's location is being spoofed, then stores and reports a status from
 * 0 to 3. On start the service runs in the foreground and adds points to a score for the
 * mock-location setting or root and for a running package from a fixed list. It then registers GPS
 * status, NMEA and location listeners on the GPS provider. The check ends on whichever comes
 * first: the first scoreable fix, which adds mock-provider, permission, NMEA and satellite points,
 * or a scheduled STOP_FAKE_CHECK broadcast, which keeps only the points gathered so far. Both
 * paths save the status through save_fake_status and stop the service, and onDestroy unregisters
 * everything.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.app.rtt.jobs.JobSendBroadcast;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.RootChecker;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Bound clients get nothing (onBind returns null); the service works only through start intents,
 * its own receiver and the location callbacks it registers on itself.
 */
public class Service_FakeChecker extends Service implements LocationListener{

    private static final String Tag = "RTT_FakeChecker";
    private static final String STOP_FAKE_CHECK = "stop_fake_check";
    /**
     * Passed to every Logger call; it is false and never changed here.
     */
    private boolean write_log = false;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private LocationManager lm;

    private long time_start;
    private boolean nmea_state = false;
    /**
     * Spoofing score built up from weighted signals; save_fake_status turns it into the stored
     * status.
     */
    private int fake_checksumm = 0;
    /**
     * -2 means no satellite status has been counted yet in this instance; the first status or
     * first-fix event sets it to the number of satellites used in the fix, which can be 0.
     */
    private int Satellites = -2;
    /**
     * These two flags are set by GPS status events and are not reset between starts.
     */
    private boolean is_first_fix = false;
    private boolean is_event_started = false;
    private String apps_list = "";
    /**
     * Makes onLocationChanged score only one fix per start, however many updates arrive before the
     * service stops.
     */
    private boolean read_one = false;

    /**
     * Package names compared exactly against running process names in check_apps.
     */
    private static String fake_apps[] = {"com.lexa.fakegps","com.incorporateapps.fakegps.fre", "com.fakegps.mock", "com.lexa.fakegpsdonate",
            "com.kristo.fakegpspro","ru.gavrikov.mocklocations","com.incorporateapps.fakegps","ait.com.locationfaker",
            "com.tistory.maxxgreen.app.virtuallocation","fr.dvilleneuve.lockito","com.polliapps.fakelocation","sinhhuynh.map.fakelocation",
            "com.gpssatellitemapnavigationmz.livemaps","com.my.fake.location","kr.woot0pia.gps","tinder.location.everywhere",
            "com.tim.apps.mockgps","com.yuwei.gps","com.ocd.dev.gpsforger","de.russcity.movemygpstb","br.com.tupinikimtecnologia.fakegpslocation",
            "com.mjhdev.fakelocationfree","de.russcity.movemygps","com.shankarlabs.teleport","com.mobileteam14.changegpslocation",
            "de.appsmadeingermany.gpsfakelocation","com.mjhdev.fakelocation","com.trinus.faketrack", "com.iapplize.locationmockup",
            "com.evezzon.fakegps","com.blogspot.newapphorizons.fakegps","a1brains.com.fakegps","com.rosteam.fakegps",
            "com.yedapps.fakelocation.app.app.fakelocation","mappstreet.com.fakegpslocation","com.appsstartup.fakegps","com.cxdeberry.geotag",
            "com.snapgps.fakegps","com.marlon.floating.fake.location","com.forgottenprojects.mocklocations","com.locationchanger",
            "com.yedapps.fakelocationplus","org.ajeje.locationspooferpro","vn.dwork.fakegps","com.al.fakegps.app"};

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(Tag,"onCreate",write_log);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.v(Tag,"onStartCommand",write_log);

        // From API 26 the service runs in the foreground, with an ongoing low-importance
        // notification on its own channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = getString(R.string.notification_send_service_channel_id);
            String channelName = getString(R.string.notification_send_service_channel);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName,NotificationManager.IMPORTANCE_LOW);
            String descriptionText = getString(R.string.notification_send_service_channel_desc);
            mChannel.setDescription(descriptionText);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(getApplicationContext(),channelId)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(getString(R.string.bckg_fakechecker))
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getApplicationContext().getText(R.string.app_name))
                    .setOngoing(true)
                    .build();

            startForeground(13378, notification);
        }

        // Only the score, NMEA flag and read_one are reset here, so each start scores from 0 on
        // these signals and scores its own fix.
        fake_checksumm = 0;
        nmea_state = false;
        read_one = false;

        // Both fields use the default shared preferences; save_fake_status and Fake_Apps_Task read
        // and write through them.
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        IntentFilter intFilt = new IntentFilter(STOP_FAKE_CHECK);
        // Only this app may end the check: not exported from API 33, a signature permission below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(serviceReceiver, intFilt, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(serviceReceiver, intFilt, getPackageName() + ".permission.STOP_FAKE_CHECK", null);

        // The mock-location secure setting and root are weighed as alternatives: 35 points if the
        // setting reads "1", otherwise 25 if the device is rooted.
        if("1".equals(Settings.Secure.getString(getContentResolver(), "mock_location"))){
            fake_checksumm += 35;
            Logger.e(Tag,"Fake setting++",write_log);
        }else{
            if(RootChecker.isDeviceRooted(this)){
                fake_checksumm += 25;
                Logger.e(Tag,"Fake setting off, but root ++",write_log);
            }
        }

        // Runs before any listener is registered, so a matching package adds its 70 points even
        // when the location permission is missing.
        check_apps();

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if(CustomTools.check_permission(this,Manifest.permission.ACCESS_FINE_LOCATION)){

            // A second start reuses the listeners, so onDestroy removes every one registered.
            if (gpsStatusListener == null) gpsStatusListener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {

                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            Logger.e(Tag, "Event Started", write_log);
                            is_event_started = true;
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            Logger.e(Tag, "Event Stopped", write_log);
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Logger.e(Tag, "First Fix", write_log);
                            is_first_fix = true;
                            // falls through to count the satellites used in the fix
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            // Counting happens inside the callback, so Satellites stays at -2
                            // until at least one status or first-fix event arrives.
                            GpsStatus gs = lm.getGpsStatus(null);
                            Iterable<GpsSatellite> sats = gs.getSatellites();
                            Satellites = 0;
                            for (GpsSatellite n : sats) {
                                if(n.usedInFix()){
                                    Satellites++;
                                }
                            }
                            break;
                    }
                }
            };

            // Both status and NMEA listeners are registered before location updates are requested,
            // so they can report before the first fix is scored.
            lm.addGpsStatusListener(gpsStatusListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (nmea == null) nmea = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String message, long timestamp) {
                        nmea_state = true;
                        Logger.i(Tag, "nmea = " + message, write_log);
                    }
                };

                // Any NMEA sentence sets nmea_state; check_nmea_and_fix adds 35 points if none
                // arrived before scoring.
                lm.addNmeaListener(nmea);
            }else{
                if (oldNmea == null) oldNmea = new GpsStatus.NmeaListener() {
                    @Override
                    public void onNmeaReceived(long timestamp, String nmea) {
                        nmea_state = true;
                        Logger.i(Tag,"nmea = " + nmea,write_log);
                    }
                };

                // Below API 24 the older NMEA listener is attached by reflection; if that fails,
                // nmea_state stays false and the check scores as if no NMEA was seen.
                try {
                    LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class).invoke(lm, oldNmea);
                } catch (Exception ex) {
                    Logger.i(Tag,"nmea not detected. Method  addNmeaListener not supported on this version.",write_log);
                }
            }

            try{
                if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Logger.i(Tag,"GPS provider is enabled",write_log);
                }
            }catch (RuntimeException e){
                Logger.e(Tag,"",e,write_log);
            }

            // Reference point for the 200 ms gate in onLocationChanged.
            time_start = System.currentTimeMillis();

            try{
                // Asks for GPS updates with no minimum interval and a 1 m minimum distance.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, this);
            }catch (IllegalArgumentException e){
                Logger.e(Tag,"",e,write_log);
            }
        }

        // Scheduled broadcast that ends the check through serviceReceiver when no fix is scored
        // first.
        Intent intent_alarm = new Intent();
        intent_alarm.setAction(STOP_FAKE_CHECK);

        // The pref_job preference chooses between an alarm and a job; the job variant fires after
        // 5 seconds and hands JobSendBroadcast the action to broadcast.
        if(!settings.getBoolean("pref_job",false)) {
            CustomTools.start_alarm(this, intent_alarm, Tag, 13, 5);
        }else{
            PersistableBundle pb = new PersistableBundle();
            pb.putString("intent",STOP_FAKE_CHECK);
            CustomTools.start_job(this,JobSendBroadcast.class,pb,TimeUnit.SECONDS.toMillis(5),STOP_FAKE_CHECK);
        }

        // Not restarted by the system if killed, so a check that is killed is simply lost.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(Tag,"Destroy",write_log);

        // Removes the foreground notification.
        stopForeground(true);

        try {
            unregisterReceiver(serviceReceiver);
        }catch (RuntimeException e){
            Logger.e(Tag,"",e,write_log);
        }

        // Listener removal is guarded like registration; each removal catches its own exceptions,
        // so a listener that is missing or null does not stop the others from being removed.
        if(CustomTools.check_permission(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                lm.removeUpdates(this);
            } catch (IllegalArgumentException e) {
                Logger.e(Tag,"",e,write_log);
            } catch (NullPointerException e) {
                Logger.e(Tag,"",e,write_log);
            }

            try {
                lm.removeGpsStatusListener(gpsStatusListener);
            } catch (IllegalArgumentException e) {
                Logger.e(Tag,"",e,write_log);
            } catch (NullPointerException e) {
                Logger.e(Tag,"",e,write_log);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    lm.removeNmeaListener(nmea);
                } catch (IllegalArgumentException e) {
                    Logger.e(Tag, "", e, write_log);
                } catch (NullPointerException e) {
                    Logger.e(Tag, "", e, write_log);
                }
            }else{
                try {
                    // Mirrors the reflective registration in onStartCommand for versions below API
                    // 24.
                    LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class).invoke(lm, oldNmea);
                } catch (Exception ex) {
                    Logger.i(Tag,"nmea not detected. Method  removeNmeaListener not supported on this version.",write_log);
                }
            }
        }
    }

    private GpsStatus.NmeaListener oldNmea;
    private OnNmeaMessageListener nmea;
    private GpsStatus.Listener gpsStatusListener;

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.i(Tag,"onLocationChanged",write_log);
        if(location != null){
            // Milliseconds since updates were requested; for example, a fix 150 ms in is skipped
            // and a later one at 900 ms is scored.
            long diff = System.currentTimeMillis() - time_start;
            Logger.i(Tag,"diff = " + String.valueOf(diff),write_log);
            // Only the first fix after 200 ms is scored; read_one blocks later calls until the
            // service stops.
            if(diff > 200 && !read_one) {
                read_one = true;
                // A fix from a mock provider adds 100 points, which alone gives status 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (is_fake(location)) {
                        fake_checksumm += 100;
                        Logger.e(Tag, "Android 4.3+ Mock++", write_log);
                    }
                }

                // Missing fine-location permission also adds 100 points.
                if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    fake_checksumm += 100;
                }

                // Satellite, first-fix and NMEA checks run only on this path; the timeout receiver
                // saves without them.
                check_nmea_and_fix();

                Logger.i(Tag, "checksumm = " + String.valueOf(fake_checksumm), write_log);
                save_fake_status();

                // Cancels whichever timeout onStartCommand scheduled so it doesn't fire after this
                // check has already saved.
                if(!settings.getBoolean("pref_job",false)) {
                    CustomTools.stop_alarm(this, new Intent(STOP_FAKE_CHECK), Tag);
                }else{
                    CustomTools.stop_job(this, JobSendBroadcast.class, Tag);
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    stopForeground(true);
                    this.stopSelf();
                }else {
                    this.stopSelf();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean is_fake(Location location){
        return location.isFromMockProvider();
    }

    /**
     * Collects process names from getRunningAppProcesses and adds 70 points once if any of them
     * equals a listed package.
     */
    private void check_apps(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ArrayList<String> runningTaskInfo = new ArrayList<>();

        if (manager != null) {
            runningTaskInfo.clear();
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            if(procList != null) {
                for (ActivityManager.RunningAppProcessInfo appInfo : procList) {
                    runningTaskInfo.add(appInfo.processName);
                    // apps_list is never reset, so each start appends its process names to those
                    // from earlier starts.
                    if(apps_list.equals("")){
                        apps_list = appInfo.processName;
                    }else{
                        apps_list += "," + appInfo.processName;
                    }
                }
            }
        }

        // An empty or null process list adds nothing.
        if(runningTaskInfo.size() > 0){
            for(String app : fake_apps){
                if(runningTaskInfo.contains(app)){
                    fake_checksumm += 70;
                    break;
                }
            }
        }
    }

    /**
     * Adds 1 if no satellite status was counted, 1 if neither a first fix nor a GPS start event
     * was seen, and 35 if no NMEA sentence arrived.
     */
    private void check_nmea_and_fix(){
        if(Satellites == -2){
            fake_checksumm++;
            Logger.e(Tag,"Satellites++",write_log);
        }
        if(!is_first_fix && !is_event_started){
            fake_checksumm++;
            Logger.e(Tag,"First fix++",write_log);
        }
        if(!nmea_state){
            fake_checksumm += 35;
            Logger.e(Tag,"NMEA++",write_log);
        }
    }

    /**
     * Handles the timeout broadcast: it saves the score gathered so far and stops the service.
     */
    BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only STOP_FAKE_CHECK, so this check just guards the single action.
            if(intent.getAction().equals(STOP_FAKE_CHECK)) {
                Logger.i(Tag, "checksumm = " + String.valueOf(fake_checksumm), write_log);
                save_fake_status();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    stopForeground(true);
                    Service_FakeChecker.this.stopSelf();
                }else {
                    Service_FakeChecker.this.stopSelf();
                }
            }
        }
    };

    /**
     * Maps the score to a status: below 30 gives 0, 30 to 50 gives 1, 51 to 90 gives 2, above 90
     * gives 3. For example, the setting (35) plus no NMEA (35) gives 70, so status 2; root (25)
     * plus one missing first fix (1) gives 26, so status 0.
     */
    private void save_fake_status(){
        int fake_status = 0;
        if(fake_checksumm >= 30 && fake_checksumm <= 50) {
            fake_status = 1;
        }else if(fake_checksumm > 50 && fake_checksumm <= 90){
            fake_status = 2;
        }else if(fake_checksumm > 90){
            fake_status = 3;
        }

        long time = System.currentTimeMillis();
        // Only a nonzero status is reported, and only if the current date string plus the status
        // differs from date_app and a network is available.
        if(fake_status > 0) {
            Logger.i(Tag,"saved date & status = " + settings.getString("date_app",""),write_log);

            String jdate = CustomTools.get_current_date(":",0);
            // date_app is written only after the server accepts a report, so the same status is
            // sent at most once per date once it has been accepted.
            if (!(jdate + fake_status).equals(settings.getString("date_app", ""))) {
                if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                    new Fake_Apps_Task().execute(String.valueOf(fake_status));
                }
            }
        }

        // Stored on every call, status 0 included, as "<millis>|<status>", such as "...|2".
        settings_editor.putString("fake_status", String.valueOf(time) + "|" + String.valueOf(fake_status));
        settings_editor.commit();
    }

    /**
     * Posts the device code and status to the server in the background; status is kept in a field
     * so onPostExecute can record it.
     */
    private class Fake_Apps_Task extends AsyncTask<String,Void,String> {
        private String status = "";

        @Override
        protected String doInBackground(String... params) {
            // Device code from the pref_imei preference, or empty if it is not set.
            String device_code = settings.getString("pref_imei","");

            // With no parameter, status stays empty and an empty "fg" value is sent.
            if(params.length > 0){
                try {
                    status = params[0];
                }catch (NullPointerException e){
                    Logger.e(Tag,"",e,write_log);
                } catch (IndexOutOfBoundsException e) {
                    Logger.e(Tag,"",e,write_log);
                }
            }

            Map<String, String> commands = new HashMap<>();
            commands.put("imei", device_code);
            commands.put("fg", status);

            // Result is the server's response text and is passed to onPostExecute.
            return HttpTools.get_https_post_response(getApplicationContext(), "https://tracker-service.example/rtt_fg.php", commands);
        }

        @Override
        protected void onPostExecute(String server_answer) {
            super.onPostExecute(server_answer);
            if(server_answer != null && !server_answer.equals("")){
                Logger.i(Tag,server_answer,write_log);
                // Only the answer "1000" records the date and status, which suppresses repeat
                // reports of that status for the rest of that date; any other answer leaves
                // date_app unchanged, so the next check retries.
                if(server_answer.equalsIgnoreCase("1000")){
                    String jdate = CustomTools.get_current_date(":",0);
                    settings_editor.putString("date_app",jdate + status);
                    settings_editor.commit();
                }
            }
        }
    }
}
