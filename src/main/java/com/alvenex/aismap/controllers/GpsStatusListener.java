package com.alvenex.aismap.controllers;

import android.location.GpsStatus;

/**
 * Listener of old onGpsStatusChanged api
 * Слушатель статуса GPS для Legacy GpsStatus API
 *
 * Implements {@link GpsStatus.Listener} and supplies {@code onGpsStatusChanged()}.
 * One of the two owners is set: AndroidNMEAListener or GPSLocationListener.
 */
class GpsStatusListener implements GpsStatus.Listener {
    final AndroidNMEAListener owner;
    final GPSLocationListener outer;

    /**
     * Bridges the old GpsStatus API. It forwards raw event codes through the same callback and
     * asks for location updates on first fix.
     */
    GpsStatusListener(final AndroidNMEAListener owner) {
        this.owner = owner;
        this.outer = null;
    }

    GpsStatusListener(final GPSLocationListener outer) {
        this.owner = null;
        this.outer = outer;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (owner != null) {
            owner.getGpsEventName(event);
            if (owner.callback != null) {
                owner.callback.onGPSStatusChanged(event);
            }
            if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                owner.requestLocationUpdates();
            }
            return;
        }
        // Satellite counts are refreshed only on satellite status events, but every event code is
        // forwarded to the callback.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            GpsStatus status = outer.locationManager.getGpsStatus(null);
            if (status != null) {
                outer.updateSatelliteInfoLegacy(status);
            }
        }
        if (outer.callback != null) {
            outer.callback.onGPSStatusChanged(event);
        }
    }
}
