package com.alvenex.aismap.controllers;

import android.location.GpsStatus;

/**
 * Слушатель статуса GPS для Legacy GpsStatus API
 *
 * Implements {@link GpsStatus.Listener} and supplies {@code onGpsStatusChanged()}.
 */
class GpsStatusListener implements GpsStatus.Listener {
    final GPSLocationListener outer;

    GpsStatusListener(final GPSLocationListener outer) {
        this.outer = outer;
    }

    @Override
    public void onGpsStatusChanged(int event) {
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
