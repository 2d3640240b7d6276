package com.app.realtimetracker;

/**
 * The type of a field of SmsEditFragment that is never assigned.
 */
public class Adapter_MapsList {
}
