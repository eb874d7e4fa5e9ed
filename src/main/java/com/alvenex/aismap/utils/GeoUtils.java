package com.alvenex.aismap.utils;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

public class GeoUtils {

    // Радиус Земли в метрах
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * Вычисление расстояния между двумя точками (формула гаверсинуса)
     * @param lat1 широта первой точки
     * @param lon1 долгота первой точки
     * @param lat2 широта второй точки
     * @param lon2 долгота второй точки
     * @return расстояние в метрах
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Inputs are in degrees and converted to radians, so the result is in metres on a
        // spherical Earth.
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                        Math.sin(deltaLon/2) * Math.sin(deltaLon/2);

        // The atan2 form keeps c in [0, π] and stays accurate for very short distances. Example:
        // 1° of latitude gives c = π/180, about 111195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return EARTH_RADIUS * c;
    }

    /**
     * Вычисление расстояния от нашего судна до AIS-объекта
     */
    public static double calculateDistance(Vessel ourVessel, AISVessel aisVessel) {
        // Both vessels must be non-null.
        return calculateDistance(
                ourVessel.getLatitude(), ourVessel.getLongitude(),
                aisVessel.getLatitude(), aisVessel.getLongitude()
        );
    }

    /**
     * Вычисление курса (истинного азимута) от первой точки ко второй
     * @param lat1 широта первой точки
     * @param lon1 долгота первой точки
     * @param lat2 широта второй точки
     * @param lon2 долгота второй точки
     * @return курс в градусах (0-360)
     */
    public static double calculateBearing(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLon = Math.toRadians(lon2 - lon1);

        // This is the initial bearing at the first point. Along a great circle the course changes,
        // so it holds only at the start.
        double y = Math.sin(deltaLon) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) -
                Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLon);

        // atan2 gives -180..180 after conversion. For example -90 becomes (270) % 360 = 270, which
        // is due west.
        double bearing = Math.atan2(y, x);
        bearing = Math.toDegrees(bearing);

        // Нормализуем к диапазону 0-360
        return (bearing + 360) % 360;
    }

    /**
     * Вычисление курса от нашего судна до AIS-объекта
     */
    public static double calculateBearing(Vessel ourVessel, AISVessel aisVessel) {
        return calculateBearing(
                ourVessel.getLatitude(), ourVessel.getLongitude(),
                aisVessel.getLatitude(), aisVessel.getLongitude()
        );
    }

    /**
     * Вычисление относительного пеленга (курс до объекта относительно нашего курса)
     * @param ourCourse наш курс (истинный)
     * @param targetBearing курс до объекта (истинный)
     * @return относительный пеленг (-180 до 180 градусов)
     */
    public static double calculateRelativeBearing(double ourCourse, double targetBearing) {
        // A negative course or bearing means it is unknown, and NaN is returned.
        if (ourCourse < 0 || targetBearing < 0) return Double.NaN;

        // Example: target 10, own course 350 gives -340, which the loops turn into +20, i.e. 20°
        // to starboard.
        double relative = targetBearing - ourCourse;

        // Нормализуем к диапазону -180 до 180
        while (relative > 180) relative -= 360;
        while (relative < -180) relative += 360;

        return relative;
    }

    /**
     * Проверка валидности координат
     */
    public static boolean isValidCoordinates(double latitude, double longitude) {
        // Проверка на начальные значения
        if (latitude == 0.0 && longitude == 0.0) {
            return false;
        }

        // Проверка на значения «нет данных» (91°, 181° - часто используются для неизвестных в AIS)
        if (latitude == 91.0 && longitude == 181.0) {
            return false;
        }

        // Проверка на невозможные значения
        if (latitude < -90.0 || latitude > 90.0 ||
                longitude < -180.0 || longitude > 180.0) {
            return false;
        }

        return true;
    }

    /**
     * Форматирование расстояния для отображения
     */
    public static String formatDistance(double distanceMeters) {
        if (distanceMeters < 0) return "--";

        if (distanceMeters < 1000) {
            // String.format uses the default locale, so the decimal separator may be a comma. %.0f
            // rounds, so 999.6 prints as "1000 м".
            return String.format("%.0f м", distanceMeters);
        } else if (distanceMeters < 10000) {
            return String.format("%.1f км", distanceMeters / 1000);
        } else {
            return String.format("%.1f км", distanceMeters / 1000);
        }
    }

    /**
     * Форматирование относительного пеленга
     */
    public static String formatRelativeBearing(double relativeBearing) {
        if (Double.isNaN(relativeBearing) || relativeBearing < -180 || relativeBearing > 180) return "--";

        String direction = "";
        // Anything within ±1° is shown as straight ahead. For example -35.4 prints as "35° влево".
        if (Math.abs(relativeBearing) < 1) return "прямо";
        if (relativeBearing > 0) direction = "вправо";
        else direction = "влево";

        return String.format("%.0f° %s", Math.abs(relativeBearing), direction);
    }

    /**
     * Нормализация угла к диапазону 0-360
     */
    public static double normalizeAngle(double angle) {
        // NaN and infinities map to 0 rather than propagating.
        if (Double.isNaN(angle) || Double.isInfinite(angle)) return 0.0;

        // Java's % keeps the sign of the dividend. -30 % 360 is -30, which the next line turns
        // into 330. 720 gives 0.
        double normalized = angle % 360;
        if (normalized < 0) normalized += 360;

        return normalized;
    }

    /**
     * Получение статуса навигации из строки
     */
    public static int getNavigationStatusCode(String navigationalStatus) {
        if (navigationalStatus == null) return -1;

        // Matching ignores case but not extra whitespace. Unrecognised or null text gives -1.
        // Plain "under way" maps to 0, the same as "under way using engine".
        switch (navigationalStatus.toLowerCase()) {
            case "under way using engine":
            case "under way":
                return 0;
            case "at anchor":
            case "anchored":
                return 1;
            case "not under command":
                return 2;
            case "restricted manoeuvrability":
                return 3;
            case "constrained by her draught":
                return 4;
            case "moored":
                return 5;
            case "aground":
                return 6;
            case "engaged in fishing":
                return 7;
            case "under way sailing":
                return 8;
            default:
                return -1;
        }
    }

}
