package com.app.realtimetracker;

import android.content.Context;

/**
 * What Commons.StartTracker needs: who starts the tracker, the event parameter it records and the
 * pause in seconds before the start.
 */
public class StartSettings {
    private final Context context;
    private final String tag;
    private String eventParam = "0";
    private int pauseTime = 0;

    public StartSettings(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    public void setEventParam(String eventParam) {
        this.eventParam = eventParam;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public Context getContext() {
        return context;
    }

    public String getTag() {
        return tag;
    }

    public String getEventParam() {
        return eventParam;
    }

    public int getPauseTime() {
        return pauseTime;
    }
}
