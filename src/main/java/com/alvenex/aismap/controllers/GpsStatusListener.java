package com.alvenex.aismap.controllers;

import android.location.GpsStatus;

/**
 * Listener of old onGpsStatusChanged api
 */
class GpsStatusListener implements GpsStatus.Listener {
    final AndroidNMEAListener owner;

    /**
     * Bridges the old GpsStatus API. It forwards raw event codes through the same callback and
     * asks for location updates on first fix.
     */
    GpsStatusListener(final AndroidNMEAListener owner) {
        this.owner = owner;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        owner.getGpsEventName(event);
        if (owner.callback != null) {
            owner.callback.onGPSStatusChanged(event);
        }
        if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            owner.requestLocationUpdates();
        }
    }
}
