/*
 * Turns hub JSON objects into AISVessel, AISNavigationAid and Vessel models. Each builder first
 * requires an MMSI from mmsiString. It then reads position and motion through the opt helpers,
 * which look inside a nested "dynamic" object when one exists, try several key names in a fixed
 * order, and report a missing value as NaN. Only values that are present get written, so merging
 * into an existing Vessel leaves absent fields unchanged. Every builder ends in
 * applyTimestampFromJson, which converts a server epoch with whatever offset HubTimeSync holds at
 * that moment; with no offset, the server time is used as is.
 */
package com.alvenex.aismap.ble.hub;

import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;

public final class AisHubJsonMapper {

    private AisHubJsonMapper() {}

    /**
     * A numeric MMSI goes through longValue, so 211234567.0 yields "211234567" rather than
     * "2.11234567E8", and any fraction is dropped. Other values are read as text, and an empty
     * string counts as missing.
     */
    public static String mmsiString(JSONObject o) {
        if (o == null) {
            return null;
        }
        if (!o.has("mmsi")) {
            return null;
        }
        Object v = o.opt("mmsi");
        if (v instanceof Number) {
            return String.valueOf(((Number) v).longValue());
        }
        String s = o.optString("mmsi", null);
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * When "dynamic" is present, all position and motion lookups use only that nested object, and
     * top-level keys with the same names are ignored rather than merged.
     */
    private static JSONObject dyn(JSONObject o) {
        if (o == null) {
            return null;
        }
        JSONObject d = o.optJSONObject("dynamic");
        return d != null ? d : o;
    }

    /**
     * If the "latitude" key exists but is not numeric, the result is NaN; it does not fall through
     * to "lat". optLon behaves the same way.
     */
    public static double optLat(JSONObject o) {
        if (o == null) {
            return Double.NaN;
        }
        JSONObject src = dyn(o);
        if (src.has("latitude")) {
            return src.optDouble("latitude", Double.NaN);
        }
        if (src.has("lat")) {
            return src.optDouble("lat", Double.NaN);
        }
        return Double.NaN;
    }

    public static double optLon(JSONObject o) {
        if (o == null) {
            return Double.NaN;
        }
        JSONObject src = dyn(o);
        if (src.has("longitude")) {
            return src.optDouble("longitude", Double.NaN);
        }
        if (src.has("lon")) {
            return src.optDouble("lon", Double.NaN);
        }
        return Double.NaN;
    }

    /**
     * The fallbacks run in order: cog, course, true_course, then heading. optDouble gives NaN for
     * an absent or non-numeric key, which moves on to the next one. A message with only "heading"
     * therefore produces a course equal to that heading.
     */
    public static double optCourse(JSONObject o) {
        if (o == null) {
            return Double.NaN;
        }
        JSONObject src = dyn(o);
        double v = src.optDouble("cog", Double.NaN);
        if (!Double.isNaN(v)) {
            return v;
        }
        v = src.optDouble("course", Double.NaN);
        if (!Double.isNaN(v)) {
            return v;
        }
        v = src.optDouble("true_course", Double.NaN);
        if (!Double.isNaN(v)) {
            return v;
        }
        return src.optDouble("heading", Double.NaN);
    }

    /**
     * The order is sog, then speed, then stw; NaN from a missing or non-numeric key moves on to
     * the next.
     */
    public static double optSpeed(JSONObject o) {
        if (o == null) {
            return Double.NaN;
        }
        JSONObject src = dyn(o);
        double v = src.optDouble("sog", Double.NaN);
        if (!Double.isNaN(v)) {
            return v;
        }
        v = src.optDouble("speed", Double.NaN);
        if (!Double.isNaN(v)) {
            return v;
        }
        return src.optDouble("stw", Double.NaN);
    }

    /**
     * "heading" wins over "hdg"; NaN means neither key has a usable number.
     */
    public static double optHeading(JSONObject o) {
        if (o == null) {
            return Double.NaN;
        }
        JSONObject src = dyn(o);
        double v = src.optDouble("heading", Double.NaN);
        if (!Double.isNaN(v)) {
            return v;
        }
        return src.optDouble("hdg", Double.NaN);
    }

    /**
     * Pick a server-epoch timestamp (seconds) from a JSON object, if any.
     * Returns NaN when no usable timestamp field exists.
     */
    private static double pickEpochSeconds(JSONObject o) {
        if (o == null) {
            return Double.NaN;
        }
        // The keys are tried in order and the first usable one wins. A key that is zero, negative,
        // non-numeric or below the threshold is skipped rather than ending the search.
        String[] keys = {"ts", "last_dynamic_ts", "last_seen", "last_static_ts"};
        for (String k : keys) {
            if (o.has(k)) {
                double ts = o.optDouble(k, Double.NaN);
                if (Double.isNaN(ts) || ts <= 0) {
                    continue;
                }
                // For example, 1.7e12 is read as milliseconds and becomes 1.7e9 seconds.
                if (ts > 1e12) {
                    ts = ts / 1000.0; // tolerate ms
                }
                // Sanity: must look like a post-2000 epoch.
                if (ts > 946684800d) {
                    return ts;
                }
            }
        }
        return Double.NaN;
    }

    /**
     * Convert a server epoch (seconds) to a device-local LocalDateTime via HubTimeSync.
     */
    private static LocalDateTime deviceLocalFromServerEpoch(double serverSec) {
        double deviceSec = HubTimeSync.toDeviceEpochSeconds(serverSec);
        long secs = (long) deviceSec;
        // The double is split into whole seconds and nanoseconds. A cast truncates toward zero, so
        // a negative value such as -1.25 first gives secs -1 and nanos -250000000, and the
        // adjustment below turns that into secs -2 and nanos 750000000.
        int nanos = (int) ((deviceSec - secs) * 1e9);
        if (nanos < 0) {
            secs -= 1;
            nanos += 1_000_000_000;
        }
        return LocalDateTime.ofInstant(
                Instant.ofEpochSecond(secs, nanos), ZoneId.systemDefault());
    }

    /**
     * Apply the JSON-derived timestamp to an AISVessel.
     * Tries ts/last_* keys, falls back to last_update ISO string, then now.
     */
    public static void applyTimestampFromJson(JSONObject o, AISVessel vessel) {
        // Without an epoch key, "last_update" is parsed as an ISO local date-time with no zone, so
        // it is not shifted by the hub offset. A parse failure is swallowed and falls through to
        // the device's current time.
        double ts = pickEpochSeconds(o);
        if (!Double.isNaN(ts)) {
            vessel.setLastUpdate(deviceLocalFromServerEpoch(ts));
            return;
        }
        if (o != null && o.has("last_update")) {
            try {
                String s = o.optString("last_update", "");
                if (!s.isEmpty()) {
                    vessel.setLastUpdate(LocalDateTime.parse(s));
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        vessel.setLastUpdate(LocalDateTime.now());
    }

    /**
     * Unlike the AISVessel overload, this one has no "last_update" fallback: it uses the epoch
     * keys or the current time.
     */
    public static void applyTimestampFromJson(JSONObject o, AISNavigationAid aid) {
        double ts = pickEpochSeconds(o);
        if (!Double.isNaN(ts)) {
            aid.setLastUpdate(deviceLocalFromServerEpoch(ts));
            return;
        }
        aid.setLastUpdate(LocalDateTime.now());
    }

    /**
     * Uses the same epoch-or-now logic as the navigation aid overload, for the own-ship Vessel.
     */
    public static void applyTimestampFromJson(JSONObject o, Vessel vessel) {
        double ts = pickEpochSeconds(o);
        if (!Double.isNaN(ts)) {
            vessel.setLastUpdate(deviceLocalFromServerEpoch(ts));
            return;
        }
        vessel.setLastUpdate(LocalDateTime.now());
    }

    /**
     * Builds a new AISVessel. It returns null if the object is null or lacks an MMSI.
     */
    public static AISVessel aisVesselFromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        String mmsi = mmsiString(o);
        if (mmsi == null) {
            return null;
        }
        AISVessel v = new AISVessel(mmsi);
        // Each fallback applies only when its key is absent. A "name" present as an empty string
        // returns "" and blocks vessel_name and shipname, and the empty result is then not
        // written.
        String name = o.optString("name", o.optString("vessel_name", o.optString("shipname", "")));
        if (!name.isEmpty()) {
            v.setVesselName(name);
        }
        // Unlike the name, the call sign is always written, even as an empty string.
        v.setCallSign(o.optString("call_sign", o.optString("callsign", "")));

        double lat = optLat(o);
        double lon = optLon(o);
        double cog = optCourse(o);
        double sog = optSpeed(o);

        // updatePosition is used only when all four values exist. Otherwise the setters below
        // write whichever parts are present.
        if (!Double.isNaN(lat) && !Double.isNaN(lon) && !Double.isNaN(cog) && !Double.isNaN(sog)) {
            v.updatePosition(lat, lon, cog, sog);
        } else {
            // Latitude and longitude are only written as a pair, so a lone coordinate is dropped.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                v.setLatitude(lat);
                v.setLongitude(lon);
            }
            if (!Double.isNaN(cog)) {
                v.setCourse(cog);
            }
            if (!Double.isNaN(sog)) {
                v.setSpeed(sog);
            }
        }
        double hdg = optHeading(o);
        if (!Double.isNaN(hdg)) {
            v.setHeading(hdg);
        }
        String cls = o.optString("class", o.optString("vessel_class",
                o.optString("ship_class", "")));
        if (!cls.isEmpty()) {
            v.setVesselClass(cls);
        }

        // A missing or zero IMO is left unset.
        int imo = o.optInt("imo", 0);
        if (imo > 0) {
            v.setImo(imo);
        }

        // -1 stands for an absent key. A present code of 0 maps to "Other".
        int shipType = o.optInt("ship_type", -1);
        if (shipType >= 0) {
            v.setVesselType(shipTypeName(shipType));
        }

        JSONObject dims = o.optJSONObject("dims");
        if (dims != null) {
            // Length is bow plus stern and width is the two side offsets, with missing parts
            // counting as 0. For example, a=100 and b=20 give a length of 120.
            double a = dims.optDouble("a", 0);
            double b = dims.optDouble("b", 0);
            double c = dims.optDouble("c", 0);
            double d = dims.optDouble("d", 0);
            if (a + b > 0) {
                v.setLength(a + b);
            }
            if (c + d > 0) {
                v.setWidth(c + d);
            }
        }

        JSONObject voyage = o.optJSONObject("voyage");
        if (voyage != null) {
            double draft = voyage.optDouble("draught", Double.NaN);
            if (!Double.isNaN(draft) && draft > 0) {
                v.setDraft(draft);
            }
            String destination = voyage.optString("destination", "");
            if (!destination.isEmpty()) {
                v.setDestination(destination);
            }
        }

        // Navigational status and rate of turn are read only from the nested "dynamic" object,
        // never from the top level.
        JSONObject dynamic = o.optJSONObject("dynamic");
        if (dynamic != null) {
            if (dynamic.has("nav_status")) {
                // The status is stored as its integer code in text form. A non-numeric value
                // becomes "0" through optInt's default.
                v.setNavigationalStatus(String.valueOf(dynamic.optInt("nav_status")));
            }
            double rot = dynamic.optDouble("rot", Double.NaN);
            if (!Double.isNaN(rot)) {
                v.setRateOfTurn(rot);
            }
        }

        JSONObject signal = o.optJSONObject("signal");
        if (signal != null) {
            double db = signal.optDouble("last_db", Double.NaN);
            if (!Double.isNaN(db)) {
                // The level is rounded to the nearest integer, so -87.6 becomes -88.
                v.setSignalStrength((int) Math.round(db));
            }
        }

        if (o.has("position_accuracy")) {
            v.setPositionAccuracy(o.optBoolean("position_accuracy", false));
        }

        applyTimestampFromJson(o, v);
        return v;
    }

    /**
     * Builds an AISVessel with fixed class, type and name labels. Position is written only when
     * both coordinates are present, and the EPFD code is stored in the destination field as "EPFD:
     * n".
     */
    public static AISVessel baseStationFromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        String mmsi = mmsiString(o);
        if (mmsi == null) {
            return null;
        }
        AISVessel v = new AISVessel(mmsi);
        v.setVesselClass("Base Station");
        v.setVesselType("Base Station");
        v.setVesselName("Base Station " + mmsi);
        double lat = optLat(o);
        double lon = optLon(o);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            v.setLatitude(lat);
            v.setLongitude(lon);
        }
        if (o.has("accuracy")) {
            v.setPositionAccuracy(o.optBoolean("accuracy", false));
        }
        if (o.has("epfd")) {
            v.setDestination("EPFD: " + o.optInt("epfd"));
        }
        applyTimestampFromJson(o, v);
        return v;
    }

    /**
     * The default name "AtoN <mmsi>" applies only when "name" is absent, and the type defaults to
     * 0.
     */
    public static AISNavigationAid navigationAidFromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        String mmsi = mmsiString(o);
        if (mmsi == null) {
            return null;
        }
        AISNavigationAid aid = new AISNavigationAid(mmsi);
        aid.setAidName(o.optString("name", "AtoN " + mmsi));
        aid.setAidType(o.optInt("type", 0));

        double lat = optLat(o);
        double lon = optLon(o);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            aid.setLatitude(lat);
            aid.setLongitude(lon);
        }
        if (o.has("accuracy")) {
            aid.setPositionAccuracy(o.optBoolean("accuracy", false));
        }
        if (o.has("virtual")) {
            // The "virtual" flag is stored as the off-position indicator.
            aid.setOffPositionIndicator(o.optBoolean("virtual", false));
        }
        applyTimestampFromJson(o, aid);
        return aid;
    }

    /**
     * Updates an existing Vessel in place, overwriting only the fields the JSON supplies. Null
     * input is a no-op.
     */
    public static void mergeVesselOwnship(JSONObject o, Vessel v) {
        if (o == null || v == null) {
            return;
        }
        String mmsi = mmsiString(o);
        if (mmsi != null) {
            v.setMmsi(mmsi);
        }
        String name = o.optString("name", o.optString("vessel_name", ""));
        if (!name.isEmpty()) {
            v.setVesselName(name);
        }
        String cs = o.optString("call_sign", o.optString("callsign", ""));
        if (!cs.isEmpty()) {
            v.setCallSign(cs);
        }
        double lat = optLat(o);
        double lon = optLon(o);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            v.setLatitude(lat);
            v.setLongitude(lon);
        }
        double cog = optCourse(o);
        if (!Double.isNaN(cog)) {
            v.setCourse(cog);
        }
        double sog = optSpeed(o);
        if (!Double.isNaN(sog)) {
            v.setSpeed(sog);
        }
        double hdg = optHeading(o);
        if (!Double.isNaN(hdg)) {
            v.setHeading(hdg);
        }
        // The fix time is always the device's current time in milliseconds, regardless of any
        // timestamp in the JSON.
        v.setFixTime(System.currentTimeMillis());
        v.setFixQuality("HUB");
        if (o.has("accuracy") || o.has("h_acc")) {
            // "accuracy" is preferred over "h_acc". The -1 default rejects a value when neither
            // key holds a number.
            float acc = (float) o.optDouble("accuracy", o.optDouble("h_acc", -1));
            if (acc >= 0) {
                v.setAccuracy(acc);
            }
        }
        applyTimestampFromJson(o, v);
    }

    /**
     * Codes are checked against fixed ranges and single values, and anything else is "Other": for
     * example, 75 gives "Cargo" and 33 gives "Other".
     */
    private static String shipTypeName(int code) {
        if (code >= 70 && code <= 79) return "Cargo";
        if (code >= 80 && code <= 89) return "Tanker";
        if (code == 30) return "Fishing";
        if (code >= 60 && code <= 69) return "Passenger";
        if (code == 36 || code == 37) return "Sailing/Pleasure";
        if (code == 31 || code == 32 || code == 52) return "Tug";
        if (code == 35) return "Military";
        return "Other";
    }
}
