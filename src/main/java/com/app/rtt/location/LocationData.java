/*
 * Wraps a single Location unchanged; the reference is final and returned as is.
 */
package com.app.rtt.location;

import android.location.Location;

/** One position, as SmsUtils.sendSms takes it. */
public class LocationData {
    private final Location location;

    public LocationData(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
