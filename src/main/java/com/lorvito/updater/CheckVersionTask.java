/*
 * Runs in two steps. doInBackground, off the main thread, fetches and parses the version JSON,
 * compares its build with app_version_build and downloads the newer file. onPostExecute, on the
 * main thread, posts a notification whose tap opens that file through the app's ".updater"
 * FileProvider. Any exception in the background step is logged and yields null. A null result, or
 * notifications set off, ends the task without showing anything. The get helper serves both
 * fetches: it returns the JSON as bytes and streams the download straight into a file.
 */
package com.lorvito.updater;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.app.realtimetracker.R;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the version file at the given address ({"build", "url", "beta_build", "beta_url"}) and,
 * when its build (the beta pair with the beta flag) is newer than the app's, downloads the file
 * into the temp folder and, with notifications on, offers it for install.
 */
public class CheckVersionTask extends AsyncTask<String, Void, File> {

    private static final String Tag = "RTT_CheckVersion";
    private final Context context;
    private final int app_version_build;
    private final int notification_icon;
    private final boolean beta;
    private final String temp_file_folder;
    private final boolean notifications;
    private final int notification_id;

    /** notification_icon 0 uses the app's icon. */
    public CheckVersionTask(Context context, int app_version_build, int notification_icon, boolean beta,
                            String temp_file_folder, boolean notifications, int notification_id) {
        // The application context outlives any Activity, so the task holds no screen while it runs
        // in the background.
        this.context = context.getApplicationContext();
        this.app_version_build = app_version_build;
        this.notification_icon = notification_icon;
        this.beta = beta;
        this.temp_file_folder = temp_file_folder;
        this.notifications = notifications;
        this.notification_id = notification_id;
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            // Only urls[0] is read, and the JSON is decoded as UTF-8. getInt and getString throw
            // when their key is missing, which ends in the catch with null.
            JSONObject version = new JSONObject(new String(get(urls[0], null), "UTF-8"));
            int build = version.getInt(beta ? "beta_build" : "build");
            Logger.i(Tag, "Build on server: " + build + ", app: " + app_version_build, true);
            // Only a strictly higher build downloads: server 42 against app 41 fetches the file,
            // while 41 against 41 returns null without a download.
            if (build <= app_version_build)
                return null;
            String url = version.getString(beta ? "beta_url" : "url");
            File folder = new File(temp_file_folder);
            folder.mkdirs();
            // The file is named after the address's last path segment, so ".../files/rtt.apk" is
            // saved as rtt.apk in temp_file_folder, overwriting an older copy of that name. If the
            // folder cannot be made, the write throws and the task returns null.
            File file = new File(folder, Uri.parse(url).getLastPathSegment());
            get(url, file);
            return file;
        } catch (Exception e) {
            Logger.e(Tag, "Update check failed", e, true);
            return null;
        }
    }

    /** GET of url: the body, or with file set, written into that file. */
    private byte[] get(String url, File file) throws Exception {
        // The address goes through HttpTools.resolveUrl, so the "server_url" preference redirects
        // the version check and the download as it does the app's POSTs. The timeouts are 15 s
        // each.
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpTools.resolveUrl(context, url)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            // A non-200 status throws, so doInBackground's catch turns it into null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
            InputStream is = conn.getInputStream();
            // Without a file the body stays in memory and its bytes are returned; with one it goes
            // to disk and null is returned.
            OutputStream out = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1)
                out.write(buf, 0, n);
            out.close();
            is.close();
            return file == null ? ((ByteArrayOutputStream) out).toByteArray() : null;
        } finally {
            conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null || !notifications)
            return;
        Logger.i(Tag, "Downloaded " + file, true);
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".updater", which must name a declared
        // FileProvider whose paths cover temp_file_folder. Otherwise getUriForFile throws
        // IllegalArgumentException.
        install.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".updater", file),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed because the activity starts from an application context. The read
        // grant lets the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pi = PendingIntent.getActivity(context, 0, install,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "rtt_update";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating an existing channel id again does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.upd_channel), NotificationManager.IMPORTANCE_DEFAULT));
        // A fixed notification_id makes a later notice replace an earlier one, and setAutoCancel
        // removes it when tapped.
        nm.notify(notification_id, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification_icon != 0 ? notification_icon : R.drawable.ic_launcher)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(context.getString(R.string.upd_ready))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
