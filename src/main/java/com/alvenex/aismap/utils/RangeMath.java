/*
 * Pure static helpers for an AIS map: converting ring radii to meters, checking ring order,
 * deciding whether a target lies within the distance filter, validating AIS speed, course and
 * heading, and computing and formatting CPA/TCPA. calculateCpa validates its inputs and picks a
 * course for each vessel through resolveMotionCourse. It then projects the two positions onto a
 * local north/east plane with relativePositionNeMeters, turns speed and course into velocity
 * vectors, and solves for the closest approach of the relative motion. The formatters turn the
 * resulting CpaResult into short text, and no state is shared between calls.
 */
package com.alvenex.aismap.utils;

import java.util.Locale;

/**
 * Чистые функции для расчёта фильтра и колец расстояний (без Android View).
 */
public final class RangeMath {

    public static final String UNIT_NM = "nm";
    public static final String UNIT_KM = "km";
    public static final double METERS_PER_NM = 1_852.0;
    public static final double METERS_PER_KM = 1_000.0;

    /** AIS SOG 102.3 кн. = не определено. Не считать скоростью. */
    public static final double AIS_SOG_NOT_AVAILABLE = 102.3;
    /** AIS COG 360 — не определено; допустимо значение меньше 360 градусов. */
    public static final double AIS_COG_NOT_AVAILABLE = 360.0;
    /** AIS True Heading 511 = не определено. */
    public static final double AIS_HDG_NOT_AVAILABLE = 511.0;

    private static final double MIN_REL_SPEED_MS = 0.02d;

    private RangeMath() {
    }

    /**
     * Any unit other than UNIT_KM, including null, is treated as nautical miles: 2 with "km" gives
     * 2000 m, 2 with "nm" gives 3704 m.
     */
    public static double toMeters(double value, String unit) {
        if (UNIT_KM.equals(unit)) return value * METERS_PER_KM;
        return value * METERS_PER_NM;
    }

    /**
     * Проверка колец: все радиусы &gt; 0 и идут по порядку
     * danger &lt; warning &lt; filter.
     */
    public static boolean isValidRingOrder(double danger, double warning,
            double filter) {
        // Strict comparisons reject equal radii, so danger 0.5, warning 1, filter 1 fails because
        // warning equals filter.
        if (danger <= 0 || warning <= 0 || filter <= 0) return false;
        return danger < warning && warning < filter;
    }

    /**
     * Внутри фильтра ли цель (или фильтр отключён / координаты неизвестны).
     */
    public static boolean isInsideFilter(boolean filterEnabled,
            double filterRadiusMeters, double ownLat, double ownLon,
            double targetLat, double targetLon) {
        if (!filterEnabled) return true;
        // Missing data lets the target through instead of hiding it; the negated comparison also
        // catches a NaN radius, since every comparison with NaN is false.
        if (!(filterRadiusMeters > 0)) return true;
        if (Double.isNaN(ownLat) || Double.isNaN(ownLon)) return true;
        if (Double.isNaN(targetLat) || Double.isNaN(targetLon)) return true;
        double d = haversineMeters(ownLat, ownLon, targetLat, targetLon);
        return d <= filterRadiusMeters;
    }

    public static double haversineMeters(double lat1, double lon1,
            double lat2, double lon2) {
        // Mean Earth radius in meters for a spherical model; c below is the central angle in
        // radians, so r * c is the arc length.
        final double r = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(rlat1) * Math.cos(rlat2)
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    public static boolean isValidAisSpeed(double sogKn) {
        if (Double.isNaN(sogKn) || Double.isInfinite(sogKn)) return false;
        // The upper bound is exclusive so the 102.3 sentinel is rejected, and negative speeds fail
        // too.
        return sogKn >= 0.0d && sogKn < AIS_SOG_NOT_AVAILABLE;
    }

    public static boolean isValidAisCourse(double cogDeg) {
        if (Double.isNaN(cogDeg) || Double.isInfinite(cogDeg)) return false;
        // 360 itself means unknown, so 359.9 is accepted and 360.0 is not.
        return cogDeg >= 0.0d && cogDeg < AIS_COG_NOT_AVAILABLE;
    }

    /** True Heading 0..359; целое 511 — не определено. */
    public static boolean isValidAisHeading(double hdgDeg) {
        if (Double.isNaN(hdgDeg) || Double.isInfinite(hdgDeg)) return false;
        // Rounding happens before both checks, so 510.6 counts as the 511 sentinel, 359.4 passes
        // as 359, and 359.6 rounds to 360 and is rejected.
        int h = (int) Math.round(hdgDeg);
        if (h == (int) AIS_HDG_NOT_AVAILABLE) return false;
        return h >= 0 && h <= 359;
    }

    /**
     * Курс движения для CPA: предпочитаем heading, иначе COG.
     */
    public static double resolveMotionCourse(double cogDeg, double headingDeg) {
        if (isValidAisHeading(headingDeg)) {
            return normalizeCourse360(headingDeg);
        }
        if (isValidAisCourse(cogDeg)) {
            return normalizeCourse360(cogDeg);
        }
        // Float.NaN widens to a double NaN; callers must test with Double.isNaN, because NaN never
        // equals itself.
        return Float.NaN;
    }

    public static double normalizeCourse360(double courseDeg) {
        if (Double.isNaN(courseDeg) || Double.isInfinite(courseDeg)) {
            return Float.NaN;
        }
        // Java % keeps the dividend's sign, so -30 gives -30 and is shifted to 330, while 725
        // gives 5.
        double c = courseDeg % 360.0d;
        if (c < 0.0d) c += 360.0d;
        return c;
    }

    public static double knotsToMetersPerSecond(double knots) {
        return knots * 1852.0d / 3600.0d;
    }

    /**
     * CPA/TCPA по линейной экстраполяции (N/E, метры, время из секунд).
     * Если |V_rel| &lt; {@value #MIN_REL_SPEED_MS} м/с — считаем сближение
     * вырожденным ({@link CpaResult#INVALID}).
     */
    public static CpaResult calculateCpa(
            double ownLat, double ownLon, double ownSogKn, double ownCogDeg, double ownHdgDeg,
            double tgtLat, double tgtLon, double tgtSogKn, double tgtCogDeg, double tgtHdgDeg) {
        if (Double.isNaN(ownLat) || Double.isNaN(ownLon)
                || Double.isNaN(tgtLat) || Double.isNaN(tgtLon)) {
            return CpaResult.INVALID;
        }
        // Speed is checked before course so the 102.3 sentinel never becomes a velocity vector.
        if (!isValidAisSpeed(ownSogKn) || !isValidAisSpeed(tgtSogKn)) {
            return CpaResult.INVALID;
        }
        double ownCourse = resolveMotionCourse(ownCogDeg, ownHdgDeg);
        double tgtCourse = resolveMotionCourse(tgtCogDeg, tgtHdgDeg);
        if (Double.isNaN(ownCourse) || Double.isNaN(tgtCourse)) {
            return CpaResult.INVALID;
        }

        double[] pr = relativePositionNeMeters(ownLat, ownLon, tgtLat, tgtLon);
        double[] v0 = velocityNeMetersPerSecond(ownSogKn, ownCourse);
        double[] vt = velocityNeMetersPerSecond(tgtSogKn, tgtCourse);

        // Relative velocity of target minus own ship, both in m/s on the north/east plane.
        double vrN = vt[0] - v0[0];
        double vrE = vt[1] - v0[1];
        double vr2 = vrN * vrN + vrE * vrE;
        // Квадрат MIN_REL_SPEED_MS
        if (vr2 < 0.0004) {
            return CpaResult.INVALID;
        }

        double dot = pr[0] * vrN + pr[1] * vrE;
        // Minimizing |pr + vr*t|² gives t = -(pr·vr)/|vr|². With the target 1000 m due north and
        // stopped while own ship makes 1 m/s north, vr = (-1, 0), dot = -1000, and tcpa = 1000 s
        // with CPA 0. A negative t means the closest point has already passed.
        double tcpaSec = -dot / vr2;

        double cpaN = pr[0] + vrN * tcpaSec;
        double cpaE = pr[1] + vrE * tcpaSec;
        // Relative position at tcpa; its length is the CPA distance.
        double cpaMeters = Math.hypot(cpaN, cpaE);

        double tcpaMinutes = tcpaSec / 60.0d;
        return new CpaResult(true, cpaMeters, tcpaMinutes);
    }

    static double[] relativePositionNeMeters(
            double ownLat, double ownLon, double tgtLat, double tgtLon) {
        // Equirectangular approximation at the mid latitude with 111 320 m per degree, adequate
        // only for short ranges.
        double latMid = Math.toRadians((ownLat + tgtLat) * 0.5d);
        double mPerDegLat = 111_320.0d;
        double mPerDegLon = 111_320.0d * Math.cos(latMid);
        double dn = (tgtLat - ownLat) * mPerDegLat;
        double dLon = tgtLon - ownLon;
        // Wraps across the antimeridian: own 179°, target -179° gives dLon -358, which becomes +2.
        if (dLon > 180.0d) dLon -= 360.0d;
        else if (dLon < -180.0d) dLon += 360.0d;
        double de = dLon * mPerDegLon;
        return new double[] { dn, de };
    }

    static double[] velocityNeMetersPerSecond(double sogKn, double cogDeg) {
        double v = knotsToMetersPerSecond(sogKn);
        double rad = Math.toRadians(cogDeg);
        // Course is measured clockwise from north, so cos gives the north part and sin the east
        // part; 90° at v m/s yields (0, v).
        return new double[] { v * Math.cos(rad), v * Math.sin(rad) };
    }

    /** Короткая строка CPA/TCPA: «1.42 nm +12 мин». */
    public static String formatCpaTcpaShort(CpaResult result, boolean useNm, String na, Locale locale) {
        if (result == null || !result.valid) return na;
        String dist = formatCpaDistance(result.cpaMeters, useNm, locale);
        String tcpa = formatTcpa(result.tcpaMinutes, locale);
        return dist + " " + tcpa;
    }

    public static String formatCpaDistance(double meters, boolean useNm, Locale locale) {
        if (useNm) {
            return String.format(locale, "%.2f nm", meters / METERS_PER_NM);
        }
        // Below one kilometre the value is shown in whole metres: 850 becomes "850 m" and 1500
        // becomes "1.50 km".
        if (meters >= METERS_PER_KM) {
            return String.format(locale, "%.2f km", meters / METERS_PER_KM);
        }
        return String.format(locale, "%.0f m", meters);
    }

    public static String formatTcpa(double tcpaMinutes, Locale locale) {
        // Zero and future times get an explicit plus; past times carry the minus from formatting.
        if (tcpaMinutes >= 0) {
            return String.format(locale, "+%.0f мин", tcpaMinutes);
        }
        return String.format(locale, "%.0f мин", tcpaMinutes);
    }

    /** Результат расчёта CPA/TCPA. */
    public static final class CpaResult {
        /**
         * Shared sentinel with NaN fields; read cpaMeters and tcpaMinutes only when valid is true.
         */
        public static final CpaResult INVALID = new CpaResult(false, Float.NaN, Float.NaN);

        public final boolean valid;
        /** Дистанция в точке наибольшего сближения, метры. */
        public final double cpaMeters;
        /** Время до CPA, минуты (отрицательное — CPA уже в прошлом). */
        public final double tcpaMinutes;

        public CpaResult(boolean valid, double cpaMeters, double tcpaMinutes) {
            this.valid = valid;
            this.cpaMeters = cpaMeters;
            this.tcpaMinutes = tcpaMinutes;
        }
    }
}
