/*
 * Keeps one process-wide estimate of the difference between the hub server's clock and the device
 * clock, in static volatile fields. updateFromServerSeconds measures the offset and folds it in,
 * toDeviceEpochSeconds subtracts it from server times, and reset clears it. Until a first valid
 * update, conversions pass server times through unchanged.
 */
package com.alvenex.aismap.ble.hub;

import android.os.SystemClock;
import android.util.Log;

public final class HubTimeSync {
    private static final String TAG = "HubTimeSync";

    // Reject obviously bogus server timestamps (e.g., zeros, garbage).
    private static final double MIN_EPOCH = 1_262_304_000.0;   // 2010-01-01
    // Reject any computed offset > 1 year.
    private static final double MAX_ABS_OFFSET_SEC = 365.0 * 86_400.0;

    /**
     * A positive value means the server clock is ahead of the device clock.
     */
    private static volatile double offsetSec = 0.0;            // server - device
    private static volatile boolean hasOffset = false;
    @SuppressWarnings("unused")
    private static volatile long lastUpdateElapsedRealtimeMs = 0L;

    private HubTimeSync() {}

    /**
     * Update offset using a fresh server-epoch timestamp (seconds).
     * Sanity-checked; the first sync is accepted whole, subsequent syncs are blended.
     */
    public static void updateFromServerSeconds(double serverEpochSec) {
        if (Double.isNaN(serverEpochSec) || Double.isInfinite(serverEpochSec)) {
            return;
        }
        // Values above 1e12 are treated as milliseconds, so 1.7e12 becomes 1.7e9 seconds.
        if (serverEpochSec > 1e12) {
            serverEpochSec = serverEpochSec / 1000.0; // tolerate ms
        }
        if (serverEpochSec < MIN_EPOCH) {
            return;
        }
        double deviceNowSec = System.currentTimeMillis() / 1000.0;
        double newOffset = serverEpochSec - deviceNowSec;
        if (Math.abs(newOffset) > MAX_ABS_OFFSET_SEC) {
            Log.w(TAG, "Ignoring implausible offset " + newOffset + "s (server=" + serverEpochSec + ")");
            return;
        }
        if (hasOffset) {
            // This is exponential smoothing. With an old offset of 10s and a new one of 20s, the
            // result is 0.8*10 + 0.2*20 = 12s, so a single outlier moves the estimate by only a
            // fifth.
            offsetSec = 0.8 * offsetSec + 0.2 * newOffset;
        } else {
            offsetSec = newOffset;
        }
        hasOffset = true;
        lastUpdateElapsedRealtimeMs = SystemClock.elapsedRealtime();
    }

    public static boolean hasOffset() {
        return hasOffset;
    }

    public static double getOffsetSec() {
        return offsetSec;
    }

    public static double toDeviceEpochSeconds(double serverEpochSec) {
        // NaN and non-positive values are returned unchanged so that callers can detect them.
        if (Double.isNaN(serverEpochSec) || serverEpochSec <= 0) {
            return serverEpochSec;
        }
        if (serverEpochSec > 1e12) {
            serverEpochSec = serverEpochSec / 1000.0;
        }
        if (!hasOffset) {
            return serverEpochSec;
        }
        // For example, a server time of 1000s with a 30s offset gives a device time of 970s.
        return serverEpochSec - offsetSec;
    }

    /**
     * After a reset, the next valid update is accepted whole instead of being blended.
     */
    public static void reset() {
        hasOffset = false;
        offsetSec = 0.0;
        lastUpdateElapsedRealtimeMs = 0L;
    }
}
