/*
 * Turns single lines of GNSS NMEA text and AIS radio sentences into updates of one own-ship
 * Vessel, a list of AIS vessels and a list of navigation aids. parseNMEA takes each line, cleans
 * it, picks a handler from the last three letters of the first field, and sends !AIVDM lines down
 * the AIS path. That path checks the checksum, joins multi-part payloads and decodes bit fields by
 * message type. Own-ship latitude and longitude come from NMEA only when hybrid mode is off;
 * course, speed, altitude, time, DOP and satellite counts are stored in either mode. Each handler
 * changes the shared objects first and then calls the registered listener directly on the same
 * thread. None of the methods take a lock, and stale AIS entries leave the lists only when the
 * cleanup or count methods are called.
 */
package com.alvenex.aismap.controllers;

import android.util.Log;

import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.LogSender;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Парсер NMEA и AIS сообщений (GPS, GLONASS, Galileo, BeiDou)
 */
public class NMEAParser {
    private static final String TAG = "NMEAParser";
    
    /**
     * One Vessel instance lives for the whole life of the parser. Every NMEA handler changes it in
     * place and passes the same reference to the listener, so a listener that keeps the reference
     * also sees later changes.
     */
    private Vessel ownVessel;
    /**
     * Vessels are identified only by their MMSI string and found by a linear scan in
     * findOrCreateAISVessel. Entries stay until cleanupStaleAISVessels or getActiveAISVesselCount
     * removes them, and getAISVessels hands out a new list holding the same objects.
     */
    private List<AISVessel> aisVessels;
    /**
     * Aids from type 21 reports are kept and pruned the same way as aisVessels. The one difference
     * is that isDataStale is called with the argument 10.
     */
    private List<AISNavigationAid> navigationAids;
    /**
     * This may stay null. Every callback site checks it first, so parsing still works with no
     * listener, just without notifications.
     */
    private NMEAParserListener listener;
    /**
     * This is optional too. GGA, GSV, GNS and GSA hand it the own vessel after satellite or DOP
     * changes, and syncSatelliteData does so on demand.
     */
    private GPSLocationListener gpsLocationListener;

    // Гибридный режим: координаты берутся из Android GPS API, а не из NMEA
    private boolean hybridMode = true;

    // Время последнего отладочного лога NMEA
    private long lastNMEALogTime = 0;
    /**
     * parseNMEA prints a preview only when more than 10000 ms have passed since lastNMEALogTime.
     * Dropped lines are still logged through LogSender every time, whatever this throttle says.
     */
    private static final long NMEA_LOG_THROTTLE = 10000; // 10 секунд между логами
    
    // Минимальная длина NMEA сообщения
    private static final int MIN_NMEA_LENGTH = 6;
    
    // Счетчики спутников по системам
    private int gpsSatellites = 0;
    /**
     * Like gpsSatellites, these counts are set only from the last GSV sentence of a set and summed
     * into the own vessel's in-view total. BeiDou has no counter of its own and is folded into the
     * GPS count.
     */
    private int glonassSatellites = 0;
    private int galileoSatellites = 0;
    
    // Хранилище для фрагментов многочастных AIS сообщений
    private Map<String, Map<Integer, String>> aisFragments = new HashMap<>();
    /**
     * This map uses the same keys as aisFragments and records when the first fragment of a set
     * arrived. Later fragments do not refresh the time, so a set must complete within
     * AIS_FRAGMENT_TIMEOUT of its first part.
     */
    private Map<String, Long> aisFragmentTimestamps = new HashMap<>();
    /**
     * Purging happens only when another multi-part fragment arrives. An abandoned set therefore
     * stays in memory past 10 s if no further fragment comes in.
     */
    private static final long AIS_FRAGMENT_TIMEOUT = 10000; // 10 секунд таймаут для фрагментов

    /**
     * Callbacks run synchronously inside parseNMEA on the caller's thread, after the shared
     * objects have been updated. A slow listener therefore delays the handling of the next line.
     */
    public interface NMEAParserListener {
        /**
         * Fires after every handled GGA, RMC, VTG, GLL, GNS, ZDA and GSA, and after the last GSV
         * of a set, each time with the same ownVessel object.
         */
        void onVesselUpdated(Vessel vessel);
        /**
         * Fires from the decoders for types 1–5, 14, 18, 19 and 24. For type 14 it receives a
         * separate new object rather than the one stored in aisVessels.
         */
        void onAISVesselUpdated(AISVessel vessel);
        /**
         * Fired only from GSA. Any DOP field that is absent or cannot be parsed arrives as 0.
         */
        void onDOPUpdated(double pdop, double hdop, double vdop);
        /**
         * Reached when parseNMEA or parseAIS catches an exception. Lines dropped by the length,
         * preamble, checksum or type checks do not fire it, and neither do exceptions that the
         * decode methods catch themselves.
         */
        void onParseError(String error);
        /**
         * Fired for every accepted type 21 report, including reports too short to carry
         * dimensions.
         */
        void onNavigationAidUpdated(AISNavigationAid aid);
    }

    /**
     * Starts with empty lists and a blank own vessel. Satellite counters start at 0 and hybrid
     * mode is on, so NMEA coordinates are ignored until setHybridMode(false) is called.
     */
    public NMEAParser() {
        ownVessel = new Vessel();
        aisVessels = new ArrayList<>();
        navigationAids = new ArrayList<>();
    }

    /**
     * Replaces any earlier listener. Passing null silences the callbacks but leaves parsing
     * unchanged.
     */
    public void setListener(NMEAParserListener listener) {
        this.listener = listener;
    }

    /**
     * This is nullable as well; every call site checks for null before use.
     */
    public void setGPSLocationListener(GPSLocationListener listener) {
        this.gpsLocationListener = listener;
    }

    /**
     * Установить гибридный режим обработки координат
     */
    public void setHybridMode(boolean hybridMode) {
        // Takes effect with the next coordinate-bearing sentence. Coordinates already stored in
        // ownVessel are left as they are.
        this.hybridMode = hybridMode;
        Log.i(TAG, "🔄 Гибридный режим: " + (hybridMode ? "включен" : "отключен"));
        Log.i(TAG, "📍 В режиме " + (hybridMode ? "гибридном" : "только NMEA") + 
             " координаты будут " + (hybridMode ? "браться из Android GPS API" : "браться из NMEA сообщений"));
    }
    
    /**
     * Main entry point: each call handles one line. The steps run in order: null or blank check,
     * cleanup, throttled preview, raw log through LogSender, split, then dispatch. Exceptions from
     * the split or from any handler are caught at the end and reported, so one bad line does not
     * stop the caller's read loop.
     */
    public void parseNMEA(String nmeaLine) {
        if (nmeaLine == null || nmeaLine.trim().isEmpty()) {
            return;
        }

        // Очищаем NMEA сообщение от лишних данных
        String cleanNMEA = cleanNMEASentence(nmeaLine);
        // cleanNMEASentence returns null for blank input and for anything shorter than 6
        // characters after trimming.
        if (cleanNMEA == null) {
            Log.w(TAG, "NMEA сообщение не удалось очистить или слишком короткое: " + nmeaLine);
            LogSender.logDroppedNMEA("Очистка не удалась", nmeaLine, "Сообщение слишком короткое или некорректное");
            return;
        }

        // Отладочный лог не чаще одного раза в NMEA_LOG_THROTTLE
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastNMEALogTime > NMEA_LOG_THROTTLE) {
            // The preview is capped at 50 characters; for example, a 70-character line logs only
            // its first 50.
            String preview = cleanNMEA.substring(0, Math.min(50, cleanNMEA.length()));
            Log.d(TAG, "📡 NMEAParser: обрабатываем сообщение: " + preview);
            lastNMEALogTime = currentTime;
        }

        LogSender.logNMEA(cleanNMEA);

        try {
            // String.split drops trailing empty strings. For example, '$GPVTG,,,' yields a single
            // part and fails the check below, even though it has commas.
            String[] parts = cleanNMEA.split(",");
            if (parts.length < 2) {
                Log.w(TAG, "NMEA сообщение слишком короткое: " + cleanNMEA);
                LogSender.logDroppedNMEA("Слишком короткое", cleanNMEA, "Меньше 2 полей: " + parts.length);
                return;
            }

            String sentence = parts[0];
            // The first field must have at least 6 characters, such as '$GPGGA'. The type is its
            // last three letters, so '$GNRMC' and '$GPRMC' both reach parseRMC.
            if (sentence.length() < 6) {
                Log.w(TAG, "Некорректная преамбула: " + sentence);
                LogSender.logDroppedNMEA("Некорректная преамбула", cleanNMEA, "Длина преамбуды: " + sentence.length());
                return;
            }
            
            String messageType = sentence.substring(sentence.length() - 3);
            // Dispatch ignores the talker ID, so GPS, GLONASS and combined talkers share the same
            // handlers. Only parseGSV looks at the prefix.
            switch (messageType) {
                case "GGA": // Положение и спутники
                    parseGGA(parts);
                    break;
                case "RMC": // Рекомендуемый минимум (время/скорость/курс)
                    parseRMC(parts);
                    break;
                case "VTG": // Курс и скорость
                    parseVTG(parts);
                    break;
                case "GLL": // Географические координаты
                    parseGLL(parts);
                    break;
                case "GSA": // Активные спутники
                    parseGSA(parts);
                    break;
                case "GSV": // Видимые спутники
                    parseGSV(parts);
                    break;
                case "GNS": // Данные GNSS (высота, количество спутников)
                    parseGNS(parts);
                    break;
                case "ZDA": // Дата/время UTC
                    parseZDA(parts);
                    break;
                default:
                    // AIS lines have the type 'VDM', which has no case above, so they land here.
                    // Only the '!AIVDM' prefix is accepted; any other leftover type is logged as
                    // dropped.
                    if (cleanNMEA.startsWith("!AIVDM")) {
                        parseAIS(cleanNMEA);
                    } else {
                        long unsupportedCurrentTime = System.currentTimeMillis();
                        Log.d(TAG, "📡 NMEAParser: неподдерживаемый тип: " + messageType);
                        LogSender.logDroppedNMEA("Неподдерживаемый тип", cleanNMEA, "Тип: " + messageType);
                        // Moving the throttle clock here also suppresses the next debug preview
                        // for another 10 s.
                        lastNMEALogTime = unsupportedCurrentTime;
                    }
            }
        } catch (Exception e) {
            // Catches everything thrown by the handlers, including NumberFormatException and index
            // errors. Any partial changes a handler already made to ownVessel stay in place.
            Log.e(TAG, "Ошибка парсинга NMEA: " + e.getMessage(), e);
            LogSender.logError("NMEA_PARSE_EXCEPTION", "Ошибка парсинга NMEA", 
                String.format("Exception: %s | Message: %s", e.getMessage(), cleanNMEA));
            if (listener != null) {
                listener.onParseError("Ошибка парсинга NMEA: " + e.getMessage());
            }
        }
    }

    /**
     * Безопасно получает поле из массива parts; пустое или отсутствующее поле даёт null
     */
    private String getField(String[] parts, int idx) {
        // Returns null for an index past the end or a blank field; otherwise it returns the
        // trimmed text cut at '*'. A last field such as 'A*2C' gives 'A'. A field holding only
        // '*2C' gives an empty string, not null, and the numeric parsers then fall back to their
        // defaults.
        if (idx >= parts.length || parts[idx].trim().isEmpty()) {
            return null;
        }
        return sanitizeField(parts[idx].trim());
    }

    /**
     * Удалить контрольную сумму из строки поля (если есть)
     */
    private String sanitizeField(String field) {
        if (field == null) return null;
        // Everything from the first '*' onward is removed; for example, '12.5*3F' becomes '12.5'.
        int asterisk = field.indexOf('*');
        return asterisk >= 0 ? field.substring(0, asterisk) : field;
    }

    /**
     * Разбирает время UTC (hhmmss.sss); результат всегда 0
     */
    private long utcTimeToEpochMillis(String utcTime) {
        // Splits hhmmss[.fraction] the same way utcDateTimeToEpochMillis does and lets
        // LocalTime.of reject parts that are out of range. A short string, non-digit text and a
        // valid time all leave through the same return value.
        if (utcTime == null || utcTime.length() < 6) return 0L;
        try {
            String hhmmss = utcTime.substring(0,2);
            String mm = utcTime.substring(2,4);
            String ss = utcTime.substring(4);
            
            // Парсим десятичные секунды, если есть
            int hours = Integer.parseInt(hhmmss);
            int minutes = Integer.parseInt(mm);
            int seconds;
            int nanos = 0;
            
            if (ss.contains(".")) {
                String[] secParts = ss.split("\\.", 2);
                seconds = Integer.parseInt(secParts[0]);
                String fraction = secParts[1];
                
                if (fraction.length() > 9) {
                    fraction = fraction.substring(0, 9);
                }
                
                // Добиваем нулями до 9 разрядов для наносекунд
                while (fraction.length() < 9) {
                    fraction += "0";
                }
                
                nanos = Integer.parseInt(fraction);
            } else {
                seconds = Integer.parseInt(ss);
            }
            
            LocalTime localTime = LocalTime.of(hours, minutes, seconds, nanos);
            return 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Преобразовать дату и время UTC в epochMillis с точностью до долей секунды
     *
     * @param date дата в формате ddMMyy
     * @param time время в формате hhmmss.ss
     * @return время в миллисекундах с Unix epoch или 0 при ошибке
     */
    private long utcDateTimeToEpochMillis(String date, String time) {
        // The date must be exactly 6 characters and the time at least 6, such as '123519' or
        // '123519.25'. Any parse failure or invalid calendar value returns 0, which callers treat
        // as 'no time'.
        if (date == null || date.length() != 6 || time == null || time.length() < 6) {
            return 0L;
        }
        try {
            // Парсинг даты (ddMMyy)
            int day = Integer.parseInt(date.substring(0,2));
            int month = Integer.parseInt(date.substring(2,4));
            // Two-digit years map into 2000–2099, so '99' becomes 2099.
            int year = Integer.parseInt(date.substring(4,6)) + 2000;
            
            // Парсинг времени (hhmmss.ss)
            String hh = time.substring(0,2);
            String mm = time.substring(2,4);
            // The seconds part takes everything after the minutes, including any fraction.
            String ss = time.substring(4);
            
            int hour = Integer.parseInt(hh);
            int minute = Integer.parseInt(mm);
            int second;
            int nanos = 0;
            
            if (ss.contains(".")) {
                String[] secParts = ss.split("\\.", 2);
                second = Integer.parseInt(secParts[0]);
                // The fraction is cut to nine digits and then padded to nine. For example, '.25'
                // becomes '250000000', which is 250,000,000 ns or 250 ms.
                String fraction = secParts[1];
                
                // Обрезаем до 9 цифр для наносекунд
                if (fraction.length() > 9) {
                    fraction = fraction.substring(0, 9);
                }
                
                // Добиваем нулями до 9 разрядов для наносекунд
                while (fraction.length() < 9) {
                    fraction += "0";
                }
                
                nanos = Integer.parseInt(fraction);
            } else {
                second = Integer.parseInt(ss);
            }
            
            LocalDate localDate = LocalDate.of(year, month, day);
            // LocalTime.of throws for hour 24 or second 60, so such a reading falls into the catch
            // and returns 0.
            LocalTime localTime = LocalTime.of(hour, minute, second, nanos);
            
            ZonedDateTime zdt = ZonedDateTime.of(localDate, localTime, ZoneOffset.UTC);
            // toEpochMilli drops digits below a millisecond, so a time of 123519.1234 contributes
            // 123 ms.
            return zdt.toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Безопасно парсить double из массива parts с fallback на значение по умолчанию
     */
    private double parseDoubleField(String[] parts, int index, double defaultValue) {
        // A missing, blank or checksum-only field returns defaultValue without logging. Only text
        // that is present but not a number is logged. Double.parseDouble also accepts forms such
        // as '1e3' and 'NaN', which pass straight through.
        String field = getField(parts, index);
        if (field == null) return defaultValue;
        try {
            return Double.parseDouble(field);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Не удалось распарсить double из поля " + index + ": '" + field + "'");
            return defaultValue;
        }
    }

    /**
     * Безопасно парсить int из массива parts с fallback на значение по умолчанию
     */
    private int parseIntField(String[] parts, int index, int defaultValue) {
        // Uses the same fallbacks as parseDoubleField. A decimal such as '08.0' is not an int, so
        // it returns defaultValue with a warning.
        String field = getField(parts, index);
        if (field == null) return defaultValue;
        try {
            return Integer.parseInt(field);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Не удалось распарсить int из поля " + index + ": '" + field + "'");
            return defaultValue;
        }
    }

    /**
     * Удаляет лишние данные после контрольной суммы и непечатаемые символы из NMEA сообщения
     */
    private String cleanNMEASentence(String sentence) {
        // Produces the text that every later step sees: trimmed, at least 6 characters before
        // cleanup, at most two checksum characters after the last '*', and printable ASCII only.
        // It does not verify the checksum.
        if (sentence == null || sentence.trim().isEmpty()) {
            return null;
        }

        String cleaned = sentence.trim();
        
        // Проверяем минимальную длину
        if (cleaned.length() < MIN_NMEA_LENGTH) {
            Log.w(TAG, "Слишком короткое NMEA сообщение: '" + cleaned + "'");
            return null;
        }
        
        // Нормализуем двойной $ в начале
        if (cleaned.startsWith("$$")) {
            // Only one leading '$' is removed, so '$$$GPGGA' keeps two. The '$G' step below then
            // drops the extra one, provided the text contains a '*'.
            cleaned = cleaned.substring(1);
            Log.d(TAG, "Исправлен двойной $: " + cleaned);
        }

        // Если $G встречается не в начале строки, берём сообщение начиная с него
        if (cleaned.contains("$G") && cleaned.indexOf("$G") > 0) {
            // Trace: for 'noise$GPGGA,...*47more', '$G' is found at index 5, the text before it is
            // dropped and the sentence is cut after '*47'. When the tail has no '*', cleaned is
            // not reassigned here and the prefix stays. AIS lines start with '!' and are left
            // alone unless they contain '$G'.
            int firstDollarG = cleaned.indexOf("$G");
            if (firstDollarG > 0) {
                String firstMessage = cleaned.substring(firstDollarG);
                int firstAsterisk = firstMessage.indexOf('*');
                if (firstAsterisk > 0) {
                    // Оставляем не более двух символов контрольной суммы после *
                    if (firstAsterisk + 2 < firstMessage.length()) {
                        // Keeps the '*' plus up to two following characters. A sentence ending in
                        // '*4' keeps '*4', and one ending in '*' keeps just '*'.
                        cleaned = firstMessage.substring(0, firstAsterisk + 3);
                    } else {
                        if (firstAsterisk + 1 < firstMessage.length()) {
                            cleaned = firstMessage.substring(0, firstAsterisk + 2);
                        } else {
                            cleaned = firstMessage.substring(0, firstAsterisk + 1);
                        }
                    }
                }
            }
        }

        // Обрезаем всё после двух символов контрольной суммы у последнего '*'
        int lastAsterisk = cleaned.lastIndexOf('*');
        // Applies the same cut to the current string at its last '*'. For a single sentence this
        // is the same '*' that the step above used.
        if (lastAsterisk >= 0) {
            if (lastAsterisk + 2 < cleaned.length()) {
                cleaned = cleaned.substring(0, lastAsterisk + 3);
            } else if (lastAsterisk + 1 < cleaned.length()) {
                cleaned = cleaned.substring(0, lastAsterisk + 2);
            } else {
                cleaned = cleaned.substring(0, lastAsterisk + 1);
            }
        }

        // Оставляем только печатаемые ASCII символы
        cleaned = cleaned.replaceAll("[^\\x20-\\x7E]", "");

        // The printable filter runs after the cut. Carriage returns, line feeds and tabs inside
        // the kept text are removed, but they had no effect on where the cut was made.
        return cleaned;
    }

    /**
     * Парсинг GGA сообщения
     * В гибридном режиме координаты игнорируются (берутся из Android GPS API)
     */
    private void parseGGA(String[] parts) {
        // Reads the satellites in use from field 7, altitude from field 9, and latitude and
        // longitude with hemispheres from fields 2–5. A missing satellite or altitude field stores
        // 0 over the earlier value. The fix-quality field is not read, so the listener fires on
        // every GGA.
        int satellites = parseIntField(parts, 7, 0);
        double altitude = parseDoubleField(parts, 9, 0);
        Log.d(TAG, String.format("GGA: sat=%d, alt=%.1f", satellites, altitude));

        if (!hybridMode) {
            String latStr = getField(parts, 2);
            String latDir = getField(parts, 3);
            if (latStr != null && latDir != null) {
                // Any hemisphere text other than exactly 'N' counts as south, and likewise
                // anything but 'E' counts as west.
                double lat = parseCoordinate(latStr, latDir.equals("N"));
                ownVessel.setLatitude(lat);
            }

            String lonStr = getField(parts, 4);
            String lonDir = getField(parts, 5);
            if (lonStr != null && lonDir != null) {
                double lon = parseCoordinate(lonStr, lonDir.equals("E"));
                ownVessel.setLongitude(lon);
            }
        }

        // GGA, GNS and GSA all write activeSatellites. Whichever of them arrives last decides the
        // value, and GSA stores its count of listed satellite IDs.
        ownVessel.setActiveSatellites(satellites);
        // setSatellites() вызывается в parseGSV()
        ownVessel.setAltitude(altitude);
        
        if (gpsLocationListener != null) {
            gpsLocationListener.setSatellitesInVessel(ownVessel);
        }

        if (listener != null) {
            listener.onVesselUpdated(ownVessel);
        }
    }

    /**
     * Парсинг RMC сообщений
     * В гибридном режиме координаты игнорируются (берутся из Android GPS API)
     */
    private void parseRMC(String[] parts) {
        String status = getField(parts, 2);
        // 'A' means valid. A 'V', a missing field or anything else blocks coordinates, speed and
        // course, but not the fix time.
        boolean isValid = status != null && status.startsWith("A");

        double speedKnots = parseDoubleField(parts, 7, 0);
        double course = parseDoubleField(parts, 8, 0);

        String timeStr = getField(parts, 1);
        // The time is field 1 and the date is field 9. Both are needed for fixTime, while the raw
        // time string is stored on its own.
        String dateStr = getField(parts, 9);

        // Сохраняем исходное время NMEA (hhmmss.ss)
        if (timeStr != null && timeStr.length() >= 6) {
            ownVessel.setFixTimeNmea(timeStr);
        }
        
        // Поле 2 RMC — статус (A/V), широта находится в поле 3
        long fixTimeMillis = utcDateTimeToEpochMillis(dateStr, timeStr);
        // A result of 0 means the date or time was missing or invalid, so the previous fixTime is
        // kept.
        if (fixTimeMillis > 0) {
            ownVessel.setFixTime(fixTimeMillis);
        }

        if (!hybridMode && isValid) {
            String latStr = getField(parts, 3); // Широта в поле 3
            String latDir = getField(parts, 4); // Направление широты в поле 4
            if (latStr != null && latDir != null) {
                double lat = parseCoordinate(latStr, latDir.equals("N"));
                ownVessel.setLatitude(lat);
            }

            String lonStr = getField(parts, 5); // Долгота в поле 5
            String lonDir = getField(parts, 6); // Направление долготы в поле 6
            if (lonStr != null && lonDir != null) {
                double lon = parseCoordinate(lonStr, lonDir.equals("E"));
                ownVessel.setLongitude(lon);
            }
        }
        
        // RMC writes speed and course only with a valid status, while VTG writes them without any
        // check.
        if (isValid) {
            ownVessel.setSpeed(speedKnots);
            ownVessel.setCourse(course);
        }
        
        // The listener fires even for a 'V' status, with only the time fields possibly changed.
        if (listener != null) {
            listener.onVesselUpdated(ownVessel);
        }
    }

    /**
     * Reads the true course from field 1 and the speed in knots from field 5, skipping the
     * magnetic and km/h fields. A blank field stores 0, so a VTG without a course overwrites a
     * course set earlier by RMC.
     */
    private void parseVTG(String[] parts) {
        double course = parseDoubleField(parts, 1, 0);
        double speedKnots = parseDoubleField(parts, 5, 0);
        
        ownVessel.setCourse(course);
        ownVessel.setSpeed(speedKnots);
        
        if (listener != null) {
            listener.onVesselUpdated(ownVessel);
        }
    }

    /**
     * Unlike GGA and RMC, GLL's status field is not read here, so in non-hybrid mode its
     * coordinates are stored whatever that field says. In hybrid mode the sentence only triggers a
     * listener call.
     */
    private void parseGLL(String[] parts) {
        if (!hybridMode) {
            String latStr = getField(parts, 1);
            String latDir = getField(parts, 2);
            if (latStr != null && latDir != null) {
                double lat = parseCoordinate(latStr, "N".equals(latDir));
                ownVessel.setLatitude(lat);
            }
            
            String lonStr = getField(parts, 3);
            String lonDir = getField(parts, 4);
            if (lonStr != null && lonDir != null) {
                double lon = parseCoordinate(lonStr, "E".equals(lonDir));
                ownVessel.setLongitude(lon);
            }
        }
        
        if (listener != null) {
            listener.onVesselUpdated(ownVessel);
        }
    }

    /**
     * Парсинг GSV сообщений с поддержкой нескольких спутниковых систем
     */
    private void parseGSV(String[] parts) {
        // Missing total and number fields default to 1. A GSV lacking them therefore counts as the
        // last sentence of its set and updates the counters.
        int totalMessages = parseIntField(parts, 1, 1); // Всего сообщений в наборе
        int messageNumber = parseIntField(parts, 2, 1);  // Номер текущего сообщения
        int satellitesInView = parseIntField(parts, 3, 0); // Видимые спутники
        
        // Определяем спутниковую систему по префиксу сообщения
        String satelliteSystem = "Unknown";
        // Only the $GP, $GL, $GA and $GB prefixes name a system. Others, such as '$GNGSV', stay
        // 'Unknown' and change no counter, yet their last sentence still rewrites the total and
        // notifies.
        String sentencePrefix = parts[0];
        if (sentencePrefix.startsWith("$GPGSV")) {
            satelliteSystem = "GPS";
        } else if (sentencePrefix.startsWith("$GLGSV")) {
            satelliteSystem = "GLONASS";
        } else if (sentencePrefix.startsWith("$GAGSV")) {
            satelliteSystem = "Galileo";
        } else if (sentencePrefix.startsWith("$GBGSV")) {
            satelliteSystem = "BeiDou";
        }
        
        // Блоки спутников по 4 поля
        // Satellite blocks start at field 4, four fields each. A block is logged only when all
        // four of its indexes exist. With 20 parts the loop visits 4, 8, 12 and 16. A last block
        // shortened by dropped empty fields is not logged.
        for (int i = 4; i < parts.length - 1; i += 4) {
            if (i + 3 < parts.length) {
                String satId = getField(parts, i);         // ID спутника
                String elevation = getField(parts, i + 1); // Угол возвышения
                String azimuth = getField(parts, i + 2);   // Азимут спутника
                String snr = getField(parts, i + 3);       // Отношение сигнал/шум, dB
                
                // Satellite details are only logged; none of them reach ownVessel.
                if (satId != null) {
                    Log.d(TAG, String.format("Спутник %s: elev=%s, azim=%s, SNR=%s", 
                        satId, elevation, azimuth, snr));
                }
            }
        }
        
        // Обновляем счетчики по системам на последнем сообщении набора
        if (messageNumber == totalMessages) {
            // Each counter holds the count from the last complete set for its system; a new set
            // replaces the old value instead of adding to it.
            switch (satelliteSystem) {
                case "GPS":
                    gpsSatellites = satellitesInView;
                    break;
                case "GLONASS":
                    glonassSatellites = satellitesInView;
                    break;
                case "Galileo":
                    galileoSatellites = satellitesInView;
                    break;
                case "BeiDou":
                    // BeiDou учитывается в счетчике GPS
                    gpsSatellites = Math.max(gpsSatellites, satellitesInView);
                    break;
            }
            
            // The total in view is the sum of the three counters, for example 11 + 7 + 5 = 23.
            // getTotalSatellites returns the same sum.
            int totalSatellitesInView = gpsSatellites + glonassSatellites + galileoSatellites;
            ownVessel.setSatellites(totalSatellitesInView);
            
            if (gpsLocationListener != null) {
                gpsLocationListener.setSatellitesInVessel(ownVessel);
            }
            
            if (listener != null) {
                listener.onVesselUpdated(ownVessel);
            }
        }
    }

    /**
     * Парсинг GNS сообщений (данные GNSS: спутники, высота)
     */
    private void parseGNS(String[] parts) {
        // Reads the same field positions as parseGGA: 2–5 for position, 7 for satellites and 9 for
        // altitude. No mode or fix field is checked, so in non-hybrid mode any coordinates present
        // are stored.
        Log.d(TAG, "Парсим GNS с " + parts.length + " полями");

        int satellites = parseIntField(parts, 7, 0);    // Спутники в поле 7
        double altitude = parseDoubleField(parts, 9, 0); // Высота в поле 9
        Log.d(TAG, String.format("GNS: sat=%d, alt=%.1f", satellites, altitude));

        if (!hybridMode) {
            // Широта: поле 2
            String latStr = getField(parts, 2);
            String latDir = getField(parts, 3);
            if (latStr != null && latDir != null) {
                double lat = parseCoordinate(latStr, latDir.equals("N"));
                ownVessel.setLatitude(lat);
            }

            // Долгота: поле 4
            String lonStr = getField(parts, 4);
            String lonDir = getField(parts, 5);
            if (lonStr != null && lonDir != null) {
                double lon = parseCoordinate(lonStr, lonDir.equals("E"));
                ownVessel.setLongitude(lon);
            }
        }

        // The same overwrite rules as GGA apply: a blank satellite or altitude field stores 0.
        ownVessel.setActiveSatellites(satellites);
        // setSatellites() вызывается в parseGSV()
        ownVessel.setAltitude(altitude);
        
        if (gpsLocationListener != null) {
            gpsLocationListener.setSatellitesInVessel(ownVessel);
        }

        if (listener != null) {
            listener.onVesselUpdated(ownVessel);
        }
    }
    
    /**
     * Парсинг ZDA сообщений (дата/время UTC)
     */
    private void parseZDA(String[] parts) {
        Log.d(TAG, "Парсим ZDA с " + parts.length + " полями");
        
        // This try covers everything from the field reads onward. A failure only logs a warning
        // and does not reach parseNMEA's catch or onParseError.
        try {
            // Формат ZDA: $GPZDA,hhmmss.ss,DD,MM,YYYY,TZ_H,TZ_M*CC
            String timeStr = getField(parts, 1);              // время hhmmss.ss
            int day = parseIntField(parts, 2, 0);             // день
            int month = parseIntField(parts, 3, 0);           // месяц
            int year = parseIntField(parts, 4, 0);            // год
            int tzHour = parseIntField(parts, 5, 0);          // часы часового пояса
            // The time-zone fields are only logged; the time itself is treated as UTC.
            int tzMinute = parseIntField(parts, 6, 0);        // минуты часового пояса
            
            Log.d(TAG, String.format("ZDA: %04d-%02d-%02d %s, TZ: %+03d:%02d", 
                year, month, day, timeStr, tzHour, tzMinute));
            
            // All three date parts must be positive and the time at least 6 characters long before
            // a conversion is attempted.
            if (year > 0 && month > 0 && day > 0 && timeStr != null && timeStr.length() >= 6) {
                // Преобразуем дату в формат ddMMyy
                String dateStr = String.format(java.util.Locale.US, "%02d%02d%02d", day, month, year % 100);
                
                // The 4-digit year is cut to two digits and rebuilt as 2000 + yy. Year 2099
                // becomes '99' and then 2099 again, and any year outside 2000–2099 lands inside
                // that range.
                long zdaTimeMillis = utcDateTimeToEpochMillis(dateStr, timeStr);
                
                if (zdaTimeMillis > 0) {
                    ownVessel.setFixTime(zdaTimeMillis);
                }
            }
            
            // lastUpdate is stamped with the device's local clock on every ZDA, even when the date
            // could not be used.
            ownVessel.setLastUpdate(LocalDateTime.now());
            
            if (listener != null) {
                listener.onVesselUpdated(ownVessel);
            }
            
        } catch (Exception e) {
            Log.w(TAG, "Ошибка парсинга ZDA: " + e.getMessage());
        }
    }

    /**
     * Sets the fix quality, counts the listed satellite IDs, reads PDOP, HDOP and VDOP, and
     * derives an accuracy estimate before informing both listeners. A missing mode field defaults
     * to 1, which leaves 'NO_FIX'.
     */
    private void parseGSA(String[] parts) {
        String fixType = getField(parts, 1); // Режим выбора (A=авто, M=ручной)
        int fixMode = parseIntField(parts, 2, 1); // Тип фиксации (1, 2, 3)

        String fixQuality = "NO_FIX";
        if (fixMode == 2) {
            // With mode 2, selection 'A' gives 'AUTO_2D', 'M' gives 'MANUAL_2D' and anything else
            // gives '2D'. Mode 3 follows the same pattern with '3D'.
            fixQuality = "A".equals(fixType) ? "AUTO_2D" : "M".equals(fixType) ? "MANUAL_2D" : "2D";
        } else if (fixMode == 3) {
            fixQuality = "A".equals(fixType) ? "AUTO_3D" : "M".equals(fixType) ? "MANUAL_3D" : "3D";
        }
        ownVessel.setFixQuality(fixQuality);

        // Поля 3..14 содержат номера используемых спутников
        int acceptedSatellites = 0;
        // Fields 3 to 14 are scanned, stopping at the end of the array. Blank fields and '0' are
        // not counted, so '04,05,,09' counts 3.
        for (int i = 3; i <= 14 && i < parts.length; i++) {
            String satId = getField(parts, i);
            if (satId != null && !satId.equals("0")) {
                acceptedSatellites++;
                Log.d(TAG, "Активный спутник: " + satId);
            }
        }
        
        // DOP значения после списка спутников: PDOP, HDOP, VDOP
        double pdop = 0, hdop = 0, vdop = 0;
        // With 17 or more parts, the DOPs sit at the fixed indexes 15–17. With exactly 17 parts,
        // index 17 does not exist, so VDOP is 0.
        if (parts.length >= 17) {
            pdop = parseDoubleField(parts, 15, 0);
            hdop = parseDoubleField(parts, 16, 0);
            vdop = parseDoubleField(parts, 17, 0);
        } else if (parts.length >= 6) {
            // Для коротких GSA берём DOP из хвостовой части сообщения
            int baseIdx = parts.length - 4;
            // Shorter sentences take the DOPs from the end. With 10 parts, baseIdx is 6, so fields
            // 6, 7 and 8 are read and the last field, 9, is not. With fewer than 7 parts, baseIdx
            // is below 3 and all three stay 0.
            if (baseIdx >= 3) {
                pdop = parseDoubleField(parts, baseIdx, 0);
                hdop = parseDoubleField(parts, baseIdx + 1, 0);
                vdop = parseDoubleField(parts, baseIdx + 2, 0);
            }
        }

        // Overwrites the activeSatellites value that GGA or GNS stored with this count of listed
        // IDs.
        ownVessel.setActiveSatellites(acceptedSatellites);
        ownVessel.setPdop(pdop);
        ownVessel.setHdop(hdop);
        ownVessel.setVdop(vdop);
        
        // Оценка точности на основе HDOP
        if (hdop > 0) {
            // Accuracy is HDOP × 5, so HDOP 1.2 gives 6.0. When HDOP is 0 or missing, the previous
            // accuracy is kept.
            float accuracy = (float)(hdop * 5.0);
            ownVessel.setAccuracy(accuracy);
        }
        
        // setDOPValues runs before setSatellitesInVessel, and both receive this sentence's values.
        if (gpsLocationListener != null) {
            gpsLocationListener.setDOPValues(pdop, hdop, vdop);
            gpsLocationListener.setSatellitesInVessel(ownVessel);
        }
        
        if (listener != null) {
            listener.onDOPUpdated(pdop, hdop, vdop);
            listener.onVesselUpdated(ownVessel);
        }
    }

    /**
     * Парсинг AIS сообщений без падения на некорректных данных
     */
    private void parseAIS(String aisSentence) {
        // Needs at least 7 comma fields: tag, fragment count, fragment number, sequence ID,
        // channel, payload, and fill bits with checksum. The checksum is verified over the whole
        // sentence before the payload is used.
        String[] aisParts = aisSentence.split(",");
        if (aisParts.length < 7) {
            Log.w(TAG, "AIS сообщение слишком короткое: " + aisSentence);
            LogSender.logAISParseErrorWithFullNMEA("Слишком короткое", aisSentence, aisSentence, "Поля: " + aisParts.length + " < 7");
            return;
        }
        try {
            // Absent counts default to 1, so a sentence without them is treated as a complete
            // single-part message.
            int totalFragments = parseIntField(aisParts, 1, 1);
            int fragmentNumber = parseIntField(aisParts, 2, 1);
            String sequenceId = getField(aisParts, 3);
            String channel = getField(aisParts, 4);
            String payload = getField(aisParts, 5);
            String fillBitsStr = getField(aisParts, 6);
            int fillBits = 0;
            if (fillBitsStr != null) {
                // Если поле содержит '*', оставляем часть до него
                if (fillBitsStr.contains("*")) {
                    fillBitsStr = fillBitsStr.split("\\*")[0];
                }
                try {
                    fillBits = Integer.parseInt(fillBitsStr);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Не удалось распарсить fillBits из поля 6: '" + fillBitsStr + "'");
                }
            }
            // Контрольная сумма — в последнем поле
            String checksumField = aisParts[aisParts.length - 1];
            String checksum = null;
            if (checksumField != null && checksumField.contains("*")) {
                String[] checksumParts = checksumField.split("\\*");
                if (checksumParts.length > 1) {
                    checksum = checksumParts[1];
                }
            }

            // validateChecksum sees the cleaned sentence, which cleanNMEASentence cut to two
            // characters after the last '*'. A mismatch drops the line without calling
            // onParseError.
            if (!validateChecksum(aisSentence)) {
                LogSender.logAISParseErrorWithFullNMEA("Неверная контрольная сумма", 
                    aisSentence, payload, "Checksum validation failed");
                return;
            }

            // This check runs after the checksum check, so a sentence with a good checksum but an
            // empty payload is logged with its own reason.
            if (payload == null || payload.trim().isEmpty()) {
                LogSender.logAISParseErrorWithFullNMEA("Пустой payload", aisSentence, payload, "Payload is null or empty");
                return;
            }
            // Канал: A=0, иначе 1
            int aisChannel = "A".equals(channel) ? 0 : 1;
            // Channel A becomes 0, and every other value, including a missing channel, becomes 1.
            // Together with the sequence ID, this number keeps fragment sets on different channels
            // apart.
            if (totalFragments == 1) {
                decodeAISPayload(payload, aisChannel, aisSentence);
            } else {
                // Без sequenceId все фрагменты набора получают общий пустой ключ
                String safeSequenceId = sequenceId != null && !sequenceId.trim().isEmpty() ? sequenceId : "";
                // fragmentNumber defaults to 1 when absent, so two fragments without numbers in
                // the same set overwrite each other.
                collectAISFragments(safeSequenceId, fragmentNumber, totalFragments, payload, aisChannel, aisSentence);
            }
        } catch (Exception e) {
            // Catches exceptions from reading the header fields and from collectAISFragments;
            // decodeAISPayload catches its own.
            LogSender.logAISParseErrorWithFullNMEA("Exception", aisSentence, aisSentence, "Exception: " + e.getMessage());
            if (listener != null) {
                listener.onParseError("Ошибка парсинга AIS: " + e.getMessage());
            }
        }
    }
    
    /**
     * Декодирование AIS payload с определением типа сообщения
     */
    private void decodeAISPayload(String payload, int channel, String fullNMEAMessage) {
        // The first 6 bits give the message type: a payload starting with '1' gives 000001, which
        // is type 1. The first characters that select each branch are '1'–'3' for position
        // reports, '4' base station, '5' static data, '>' safety text, 'B' Class B, 'C' extended
        // Class B, 'E' aid and 'H' static report.
        try {
            // Тип сообщения — первые 6 бит
            String messageTypeField = decodeAISField(payload, 0, 6);
            int messageType = Integer.parseInt(messageTypeField, 2);
            
            switch (messageType) {
                case 1: // Position Report Class A
                case 2:
                case 3:
                    Log.d(TAG, "Обрабатываем Position Report (тип " + messageType + ")");
                    decodePositionReport(payload, messageType);
                    break;
                case 4: // Base Station Report
                    Log.d(TAG, "Обрабатываем Base Station Report (тип " + messageType + ")");
                    decodeBaseStationReport(payload);
                    break;
                case 5: // Static and Voyage Related Data
                    Log.d(TAG, "Обрабатываем Static Data (тип " + messageType + ")");
                    decodeStaticData(payload);
                    break;
                case 14: // Safety Related Broadcast Message
                    Log.d(TAG, "Обрабатываем Safety Broadcast (тип " + messageType + ")");
                    decodeSafetyBroadcast(payload);
                    break;
                case 18: // Standard Class B Position Report
                    Log.d(TAG, "Обрабатываем Class B Position Report (тип " + messageType + ")");
                    decodeClassBPositionReport(payload);
                    break;
                case 19: // Extended Class B Position Report
                    Log.d(TAG, "Обрабатываем Extended Class B Position Report (тип " + messageType + ")");
                    decodeExtendedClassBPositionReport(payload);
                    break;
                case 21: // Aid-to-Navigation Report
                    Log.d(TAG, "Обрабатываем Aid-to-Navigation Report (тип " + messageType + ")");
                    decodeAidToNavigationReport(payload);
                    break;
                case 24: // Static Data Report
                    Log.d(TAG, "Обрабатываем Static Data Report (тип " + messageType + ")");
                    decodeStaticDataReport(payload);
                    break;
                default:
                    Log.d(TAG, "Неподдерживаемый тип AIS сообщения: " + messageType);
                    LogSender.logAISParseErrorWithFullNMEA("Неподдерживаемый тип", fullNMEAMessage, payload, "Тип: " + messageType);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования AIS payload: " + e.getMessage(), e);
            LogSender.logAISParseErrorWithFullNMEA("Payload decode exception", fullNMEAMessage, payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Сбор фрагментов многочастных AIS сообщений
     */
    private void collectAISFragments(String sequenceId, int fragmentNumber, int totalFragments, 
                                   String payload, int channel, String fullNMEAMessage) {
        // Builds a key from the sequence ID and the channel, for example '3_0' for sequence 3 on
        // channel A. Old sets are purged first, and then this fragment is stored under its number.
        String fragmentKey = sequenceId + "_" + channel;
        
        // Удаляем устаревшие фрагменты
        cleanupOldFragments();
        
        // Получаем или создаем map для фрагментов
        Map<Integer, String> fragments = aisFragments.get(fragmentKey);
        // The timestamp is written only when the set is created.
        if (fragments == null) {
            fragments = new HashMap<>();
            aisFragments.put(fragmentKey, fragments);
            aisFragmentTimestamps.put(fragmentKey, System.currentTimeMillis());
        }
        
        // A repeated fragment number replaces the earlier payload and does not increase the size.
        fragments.put(fragmentNumber, payload);
        
        // Проверяем, собраны ли все фрагменты
        if (fragments.size() == totalFragments) {
            // Assembly starts once the map holds as many entries as totalFragments. Fragments are
            // joined in number order, so parts 2 and 1 of a 2-part set, arriving in that order,
            // still give payload1 + payload2.
            StringBuilder fullPayload = new StringBuilder();
            for (int i = 1; i <= totalFragments; i++) {
                String fragment = fragments.get(i);
                // A number outside 1..totalFragments counts toward the size but leaves a gap here.
                // The set is then left in place until the timeout purges it.
                if (fragment == null) {
                    return; // Не все фрагменты получены
                }
                fullPayload.append(fragment);
            }
            
            // totalFragments is taken from the latest fragment, and fullNMEAMessage is that
            // fragment's sentence, which is what the error logs show.
            decodeAISPayload(fullPayload.toString(), channel, fullNMEAMessage);
            
            // decodeAISPayload catches its own exceptions, so both map entries are removed even
            // when decoding fails.
            aisFragments.remove(fragmentKey);
            aisFragmentTimestamps.remove(fragmentKey);
        } else {
            Log.d(TAG, String.format("Ожидаем еще %d фрагментов для %s", 
                totalFragments - fragments.size(), fragmentKey));
        }
    }
    
    /**
     * Очистка устаревших фрагментов многочастных AIS сообщений
     */
    private void cleanupOldFragments() {
        // Removes every set whose first fragment is more than 10 s old from both maps; for
        // example, a set created at t and checked at t + 10001 ms is removed. Removing through the
        // iterator keeps the loop valid while entries are deleted.
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iterator = aisFragmentTimestamps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (currentTime - entry.getValue() > AIS_FRAGMENT_TIMEOUT) {
                String fragmentKey = entry.getKey();
                aisFragments.remove(fragmentKey);
                iterator.remove();
            }
        }
    }
    
    /**
     * Декодирование поля AIS из 6-битного payload в строку бит
     */
    private String decodeAISField(String payload, int startBit, int length) {
        // Converts the whole payload into a bit string on every call, six bits per character, then
        // cuts out the range from startBit up to startBit + length. For example, payload '1' gives
        // '000001'. A character outside the accepted ranges throws IllegalArgumentException, and
        // the calling decoder's catch logs it.
        StringBuilder binary = new StringBuilder();
        for (int i = 0; i < payload.length(); ++i) {
            int c = payload.charAt(i);
            if (c >= '0' && c <= 'W') { // 48-87 -> 0-39
                c -= 48;
            } else if (c >= 'X' && c <= 'w') { // 88-119 -> 32-63
                c -= 56;
            } else {
                throw new IllegalArgumentException("Недопустимый символ AIS payload: " + (char)c);
            }
            // Integer.toBinaryString gives no leading zeros, so each value is left-padded to six
            // digits: 5 becomes '101' and then '000101'.
            binary.append(String.format("%6s", Integer.toBinaryString(c)).replace(' ', '0'));
        }
        
        String binaryString = binary.toString();
        int fieldEnd = startBit + length;
        
        // Offsets count bits from the start of the payload, with bit 0 being the most significant
        // bit of the first character.
        if (fieldEnd <= binaryString.length()) {
            String fieldValue = binaryString.substring(startBit, fieldEnd);
            
            return fieldValue;
        } else {
            // Поле выходит за границы: используем доступную часть, дополненную нулями
            Log.w(TAG, "AIS поле выходит за границы: startBit=" + startBit + 
                  ", length=" + length + ", payloadLength=" + payload.length() + 
                  ", binaryLength=" + binaryString.length());
            LogSender.logAISParseError("AIS поле за границами", payload, 
                String.format("startBit=%d, length=%d, payloadLength=%d, binaryLength=%d", 
                startBit, length, payload.length(), binaryString.length()));
            
            // Past the end, the result still has exactly length bits. For example, asking for 10
            // bits at startBit 4 of a 12-bit string gives the 8 available bits plus '00', so
            // callers can always parse the result with radix 2.
            if (startBit < binaryString.length()) {
                String availableValue = binaryString.substring(startBit);
                while (availableValue.length() < length) {
                    availableValue += "0";
                }
                return availableValue;
            } else {
                // A field that starts at or beyond the last bit becomes all zeros, so a missing
                // latitude decodes to 0.0 instead of failing.
                return "0".repeat(length);
            }
        }
    }
    
    /**
     * Декодирование Position Report (типы 1, 2, 3)
     */
    private void decodePositionReport(String payload, int messageType) {
        // Uses the fixed offsets of types 1–3. Fields are read even from a short payload, because
        // decodeAISField zero-pads them to 0 and logs a warning.
        try {
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            // A 30-bit value is at most 1,073,741,823, which fits in an int. The MMSI key is its
            // decimal text.
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // Navigation Status (4 бита, позиция 38-41)
            String navStatusField = decodeAISField(payload, 38, 4);
            int navStatus = Integer.parseInt(navStatusField, 2);
            
            // Rate of Turn (8 бит, позиция 42-49)
            String rotField = decodeAISField(payload, 42, 8);
            int rotRaw = Integer.parseInt(rotField, 2);
            // The 8-bit field is two's complement, so a raw 200 becomes 200 − 256 = −56.
            if (rotRaw > 127) rotRaw -= 256; // знаковое число
            double rateOfTurn = parseRateOfTurn(rotRaw);
            
            // Speed over Ground (10 бит, позиция 50-59) в 0.1 узла
            String sogField = decodeAISField(payload, 50, 10);
            // SOG arrives in tenths of a knot, so a raw 123 gives 12.3.
            double sog = Integer.parseInt(sogField, 2) / 10.0;
            
            // Position Accuracy (1 бит, позиция 60)
            String accuracyField = decodeAISField(payload, 60, 1);
            int accuracy = Integer.parseInt(accuracyField, 2);
            
            // Longitude (28 бит, позиция 61-88) в 1/10000 минуты
            String lonField = decodeAISField(payload, 61, 28);
            double longitude = parseAISCoordinate(lonField, 28);
            
            // Latitude (27 бит, позиция 89-115) в 1/10000 минуты
            String latField = decodeAISField(payload, 89, 27);
            double latitude = parseAISCoordinate(latField, 27);
            
            // Course over Ground (12 бит, позиция 116-127) в 0.1 градуса
            String cogField = decodeAISField(payload, 116, 12);
            // COG arrives in tenths of a degree, so a raw 1234 gives 123.4.
            double cog = Integer.parseInt(cogField, 2) / 10.0;
            
            // True Heading (9 бит, позиция 128-136)
            String thField = decodeAISField(payload, 128, 9);
            double trueHeading = Integer.parseInt(thField, 2);
            
            // Timestamp (6 бит, позиция 137-142)
            String tsField = decodeAISField(payload, 137, 6);
            int timestamp = Integer.parseInt(tsField, 2);
            
            // Out-of-range positions are only logged; they are still stored below.
            if (latitude < -90 || latitude > 90) {
                Log.w(TAG, "Широта вне допустимых пределов: " + latitude);
                LogSender.logAISParseError("Некорректная широта", payload, "Latitude: " + latitude);
            }
            if (longitude < -180 || longitude > 180) {
                Log.w(TAG, "Долгота вне допустимых пределов: " + longitude);
                LogSender.logAISParseError("Некорректная долгота", payload, "Longitude: " + longitude);
            }
            
            Log.d(TAG, String.format("AIS Position: MMSI=%d, lat=%.6f, lon=%.6f, course=%.1f, speed=%.1f, status=%d, heading=%.1f, rot=%.1f", 
                mmsi, latitude, longitude, cog, sog, navStatus, trueHeading, rateOfTurn));
            
            // Creates the entry the first time an MMSI appears. Static data that arrived earlier
            // stays on the same object and shows up in the log line below.
            AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
            vessel.updatePosition(latitude, longitude, cog, sog, rateOfTurn);
            vessel.setPositionAccuracy(accuracy == 1);
            vessel.setHeading(trueHeading);
            vessel.setNavigationalStatus(getNavigationStatus(navStatus));
            vessel.setLastUpdate(java.time.LocalDateTime.now());
            // Marking the vessel Class A makes later type 18 and type 19 reports for this MMSI get
            // skipped.
            vessel.setVesselClass("Class A");
            
            // Лог с расширенной информацией о судне
            StringBuilder vesselInfo = new StringBuilder();
            vesselInfo.append(String.format(java.util.Locale.US, "Class A: lat=%.6f, lon=%.6f, course=%.1f, speed=%.1f, rot=%.1f, status=%s", 
                latitude, longitude, cog, sog, rateOfTurn, getNavigationStatus(navStatus)));
            
            if (vessel.getVesselName() != null && !vessel.getVesselName().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", name='%s'", vessel.getVesselName()));
            }
            if (vessel.getCallSign() != null && !vessel.getCallSign().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", callSign='%s'", vessel.getCallSign()));
            }
            if (vessel.getVesselType() != null && !vessel.getVesselType().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", type=%s", vessel.getVesselType()));
            }
            // Dimensions and draft from type 5 appear in the log only when they are positive.
            if (vessel.getLength() > 0 || vessel.getWidth() > 0) {
                vesselInfo.append(String.format(java.util.Locale.US, ", L=%.1f, W=%.1f", vessel.getLength(), vessel.getWidth()));
            }
            if (vessel.getDraft() > 0) {
                vesselInfo.append(String.format(java.util.Locale.US, ", D=%.1f", vessel.getDraft()));
            }
            if (vessel.getDestination() != null && !vessel.getDestination().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", dest='%s'", vessel.getDestination()));
            }
            
            LogSender.logShipUpdate(String.valueOf(mmsi), vesselInfo.toString());
            
            if (listener != null) {
                listener.onAISVesselUpdated(vessel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Position Report: " + e.getMessage(), e);
            LogSender.logAISParseError("Position Report decode exception", payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Декодирование Static Data (тип 5)
     */
    private void decodeStaticData(String payload) {
        // Decodes the type 5 call sign, name, type, dimensions, ETA, draft and destination. All of
        // them overwrite the shared vessel, even when they decode to empty or 0.
        try {
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // AIS Version (2 бита, позиция 38-39)
            String aisFlagField = decodeAISField(payload, 38, 2);
            int aisFlag = Integer.parseInt(aisFlagField, 2);
            
            // IMO Number (30 бит, позиция 40-69)
            String imoField = decodeAISField(payload, 40, 30);
            int imo = Integer.parseInt(imoField, 2);
            
            // Call Sign (42 бита, позиция 70-111)
            String callSignField = decodeAISField(payload, 70, 42);
            // 42 bits give 7 characters, and 120 bits give 20.
            String callSign = decodeAISString(callSignField);
            
            // Vessel Name (120 бит, позиция 112-231)
            String nameField = decodeAISField(payload, 112, 120);
            String name = decodeAISString(nameField);
            
            // Ship Type (8 бит, позиция 232-239)
            String shipTypeField = decodeAISField(payload, 232, 8);
            int shipType = Integer.parseInt(shipTypeField, 2);
            
            // Dimensions (позиция 240-269)
            String dimBField = decodeAISField(payload, 240, 9);   // Dimension to Bow
            String dimSField = decodeAISField(payload, 249, 9);   // Dimension to Stern
            String dimPField = decodeAISField(payload, 258, 6);   // Dimension to Port
            String dimSbField = decodeAISField(payload, 264, 6);  // Dimension to Starboard
            
            int dimB = Integer.parseInt(dimBField, 2);
            int dimS = Integer.parseInt(dimSField, 2);
            int dimP = Integer.parseInt(dimPField, 2);
            int dimSb = Integer.parseInt(dimSbField, 2);
            
            // Length is bow plus stern and breadth is port plus starboard; for example, 120 + 30
            // gives 150 m and 12 + 10 gives 22 m.
            double length = dimB + dimS;
            double breadth = dimP + dimSb;
            
            // Draft (8 бит, позиция 294-301) в 0.1 метра
            String draftField = decodeAISField(payload, 294, 8);
            // Draft arrives in tenths of a metre, so a raw 85 gives 8.5.
            double draft = Integer.parseInt(draftField, 2) / 10.0;
            
            // ETA (20 бит, позиция 274-293)
            String etaField = decodeAISField(payload, 274, 20);
            int eta = Integer.parseInt(etaField, 2);
            LocalDateTime etaDateTime = parseETA(eta);
            
            // Destination (120 бит, позиция 302-421); для коротких сообщений берём доступные биты
            String destField = "";
            // remainingBits counts from bit 294, not from the destination start at 302. A 312-bit
            // payload gives 18, so 18 bits are read from 302: the first 10 are real and the rest
            // are zero-padded by decodeAISField.
            int totalBits = payload.length() * 6;
            int remainingBits = totalBits - 294;
            
            // 422 bits is about 70.3 characters, so a payload needs 71 characters to supply the
            // full 120-bit destination.
            if (totalBits >= 422) {
                destField = decodeAISField(payload, 302, 120);
            } else if (remainingBits > 0) {
                int availableBits = Math.min(remainingBits, 120);
                destField = decodeAISField(payload, 302, availableBits);
            }
            // An empty destField decodes to an empty string.
            String destination = decodeAISString(destField);
            
            // The class is not set here, so static data alone leaves whatever class a position
            // report set.
            AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
            vessel.setVesselName(name);
            vessel.setCallSign(callSign);
            vessel.setImo(imo);
            vessel.setVesselType(getVesselType(shipType));
            vessel.setLength(length);
            vessel.setWidth(breadth);
            vessel.setDraft(draft);
            vessel.setDestination(destination);
            vessel.setEta(etaDateTime);
            vessel.setLastUpdate(java.time.LocalDateTime.now());
            
            String vesselInfo = String.format(java.util.Locale.US, "Class A Static: name='%s', callSign='%s', type=%s, L=%.1f, W=%.1f, D=%.1f, dest='%s'", 
                name, callSign, getVesselType(shipType), length, breadth, draft, destination);
            
            LogSender.logShipUpdate(String.valueOf(mmsi), vesselInfo);
            
            if (listener != null) {
                listener.onAISVesselUpdated(vessel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Static Data: " + e.getMessage(), e);
            LogSender.logAISParseError("Static Data decode exception", payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Парсинг ETA из числового значения в LocalDateTime (год — текущий)
     */
    private LocalDateTime parseETA(int eta) {
        // From high to low, the 20 bits hold month (4), day (5), hour (5) and minute (6). For
        // example, 226078 gives month 3, day 14, hour 12 and minute 30. Zero, out-of-range parts
        // and impossible dates, such as day 31 of a 30-day month, return null.
        if (eta == 0) return null;
        
        // Each shift moves one field to the bottom, and the mask keeps only its width.
        int month = (eta >> 16) & 0xF;
        int day = (eta >> 11) & 0x1F;
        int hour = (eta >> 6) & 0x1F;
        int minute = eta & 0x3F;
        
        if (month == 0 || month > 12 || day == 0 || day > 31 || 
            hour == 24 || hour > 23 || minute == 60 || minute > 59) {
            return null;
        }
        
        try {
            // The year is the device's current year, so an ETA that has already passed this year
            // is not moved to the next one.
            int currentYear = LocalDate.now().getYear();
            LocalDateTime eta_time = LocalDateTime.of(currentYear, month, day, hour, minute);
            
            return eta_time;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Конвертация payload в бинарную строку для отладки
     */
    private String payloadToBinary(String payload) {
        StringBuilder binary = new StringBuilder();
        for (int i = 0; i < payload.length(); ++i) {
            int c = payload.charAt(i);
            if (c >= '0' && c <= 'W') c -= 48;
            else if (c >= 'X' && c <= 'w') c -= 56;
            else c = 0;
            binary.append(String.format("%6s", Integer.toBinaryString(c)).replace(' ', '0'));
        }
        return binary.toString();
    }
    
    /**
     * Декодирование Rate of Turn (ROT)
     * @param rot Значение ROT из сообщения (-128..127)
     * @return Угловая скорость в градусах в минуту
     */
    private double parseRateOfTurn(int rot) {
        // The raw value is −128 to 127 after the sign step in decodePositionReport. For example,
        // 10 gives (10 / 4.733)² ≈ 4.46 and −10 gives ≈ −4.46.
        if (rot == -128) return Double.NaN; // Нет данных
        if (rot == -127) return -720.0;
        if (rot == 127)  return  720.0;
        
        // ROT = ((ROTsensor/4.733)^2)*sign(ROTsensor)
        double rotSensor = rot / 4.733;
        // Squaring loses the sign, so signum restores it.
        return Math.signum(rot) * rotSensor * rotSensor;
    }

    /**
     * Парсинг координаты AIS из бинарной строки в дополнительном коде
     * @param binaryString бинарная строка с координатой
     * @param bits длина поля в битах (28 для долготы, 27 для широты)
     * @return координата в градусах
     */
    private double parseAISCoordinate(String binaryString, int bits) {
        // The value is counted in 1/600000 of a degree. A 27-bit latitude of 33,000,000 gives
        // 55.0. A value with the top bit set, such as 2^27 − 600000, becomes −600000 after the
        // subtraction, which gives −1.0.
        long value = Long.parseLong(binaryString, 2);
        
        // Знак определяется старшим битом
        boolean isNegative = (binaryString.charAt(0) == '1');
        
        // Any bits value other than 27 is handled as a 28-bit longitude.
        if (bits == 27) {
            // Широта: 27 бит, вычитаем 2^27 если отрицательная
            if (isNegative) {
                value = value - (1L << 27);
            }
            // Значение в 1/10000 минуты -> градусы
            return value / 600000.0;
        } else {
            // Долгота: 28 бит, вычитаем 2^28 если отрицательная
            if (isNegative) {
                value = value - (1L << 28);
            }
            // Значение в 1/10000 минуты -> градусы
            return value / 600000.0;
        }
    }
    
    /**
     * Декодирование AIS строки из 6-битных символов
     */
    private String decodeAISString(String binaryString) {
        // Reads 6 bits per character and ignores a trailing remainder shorter than 6. Value 0 and
        // codes with no mapping become spaces, and the trim removes them at both ends, so zero
        // padding from decodeAISField disappears. For example, '000001000010000000' gives 'AB ';
        // after the trim it is 'AB'.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i + 6 <= binaryString.length(); i += 6) {
            int value = Integer.parseInt(binaryString.substring(i, i + 6), 2);
            char ch;
            
            if (value <= 0x1F) {
                // 0-31: пробел, буквы A-Z, цифры 0-4
                switch (value) {
                    case 0: ch = ' '; break;
                    case 1: ch = 'A'; break;
                    case 2: ch = 'B'; break;
                    case 3: ch = 'C'; break;
                    case 4: ch = 'D'; break;
                    case 5: ch = 'E'; break;
                    case 6: ch = 'F'; break;
                    case 7: ch = 'G'; break;
                    case 8: ch = 'H'; break;
                    case 9: ch = 'I'; break;
                    case 10: ch = 'J'; break;
                    case 11: ch = 'K'; break;
                    case 12: ch = 'L'; break;
                    case 13: ch = 'M'; break;
                    case 14: ch = 'N'; break;
                    case 15: ch = 'O'; break;
                    case 16: ch = 'P'; break;
                    case 17: ch = 'Q'; break;
                    case 18: ch = 'R'; break;
                    case 19: ch = 'S'; break;
                    case 20: ch = 'T'; break;
                    case 21: ch = 'U'; break;
                    case 22: ch = 'V'; break;
                    case 23: ch = 'W'; break;
                    case 24: ch = 'X'; break;
                    case 25: ch = 'Y'; break;
                    case 26: ch = 'Z'; break;
                    case 27: ch = '0'; break;
                    case 28: ch = '1'; break;
                    case 29: ch = '2'; break;
                    case 30: ch = '3'; break;
                    case 31: ch = '4'; break;
                    default: ch = ' '; break;
                }
            } else if (value <= 0x27) {
                // 32-39: 33-37 -> цифры 5-9, остальные -> пробел
                switch (value) {
                    case 33: ch = '5'; break;
                    case 34: ch = '6'; break;
                    case 35: ch = '7'; break;
                    case 36: ch = '8'; break;
                    case 37: ch = '9'; break;
                    default: ch = ' '; break;
                }
            } else if (value <= 0x2F) {
                // 40-47: пробел
                ch = ' ';
            } else if (value <= 0x37) {
                // 48-55: цифры 0-7
                switch (value) {
                    case 48: ch = '0'; break;
                    case 49: ch = '1'; break;
                    case 50: ch = '2'; break;
                    case 51: ch = '3'; break;
                    case 52: ch = '4'; break;
                    case 53: ch = '5'; break;
                    case 54: ch = '6'; break;
                    case 55: ch = '7'; break;
                    default: ch = ' '; break;
                }
            } else if (value <= 0x3F) {
                // 56-63: цифры 8-9, остальные -> пробел
                switch (value) {
                    case 56: ch = '8'; break;
                    case 57: ch = '9'; break;
                    default: ch = ' '; break;
                }
            } else {
                ch = ' ';
            }
            result.append(ch);
        }
        // Spaces inside the text stay; only leading and trailing ones are removed.
        String resultStr = result.toString().trim();
        return resultStr;
    }
    
    /**
     * Получение статуса навигации
     */
    private String getNavigationStatus(int status) {
        // The status field is 4 bits wide, so decoded values are 0–15 and 'Unknown' is reached
        // only by a larger argument.
        switch (status) {
            case 0: return "Under way using engine";
            case 1: return "At anchor";
            case 2: return "Not under command";
            case 3: return "Restricted manoeuvrability";
            case 4: return "Constrained by her draught";
            case 5: return "Moored";
            case 6: return "Aground";
            case 7: return "Engaged in fishing";
            case 8: return "Under way sailing";
            case 9: return "Reserved";
            case 10: return "Reserved";
            case 11: return "Reserved";
            case 12: return "Reserved";
            case 13: return "Reserved";
            case 14: return "AIS-SART";
            case 15: return "Not defined";
            default: return "Unknown";
        }
    }
    
    /**
     * Определение типа EPFD устройства
     */
    private String getEPFDType(int epfdType) {
        switch (epfdType) {
            case 0: return "Undefined";
            case 1: return "GPS";
            case 2: return "GLONASS";
            case 3: return "Combined GPS/GLONASS";
            case 4: return "Loran-C";
            case 5: return "Chayka";
            case 6: return "Integrated navigation system";
            case 7: return "Surveyed";
            case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
                return "Not used";
            default: 
                return "Unknown";
        }
    }
    
    /**
     * Определение типа Aid-to-Navigation
     */
    private String getAidToNavigationType(int aidType) {
        switch (aidType) {
            case 0: return "Reference point";
            case 1: return "RACON (radar transponder marking a navigation hazard)";
            case 2: return "Fixed structure off shore, such as oil platforms, wind farms, rigs";
            case 3: return "Spare, Reserved for future use";
            case 4: return "Light, without sectors";
            case 5: return "Light, with sectors";
            case 6: return "Leading Light Front";
            case 7: return "Leading Light Rear";
            case 8: return "Beacon, Cardinal N";
            case 9: return "Beacon, Cardinal E";
            case 10: return "Beacon, Cardinal S";
            case 11: return "Beacon, Cardinal W";
            case 12: return "Beacon, Port hand";
            case 13: return "Beacon, Starboard hand";
            case 14: return "Beacon, Preferred Channel port hand";
            case 15: return "Beacon, Preferred Channel starboard hand";
            case 16: return "Beacon, Isolated danger";
            case 17: return "Beacon, Safe water";
            case 18: return "Beacon, Special mark";
            case 19: return "Cardinal Mark N";
            case 20: return "Cardinal Mark E";
            case 21: return "Cardinal Mark S";
            case 22: return "Cardinal Mark W";
            case 23: return "Port hand Mark";
            case 24: return "Starboard hand Mark";
            case 25: return "Preferred Channel port hand";
            case 26: return "Preferred Channel starboard hand";
            case 27: return "Isolated danger";
            case 28: return "Safe water";
            case 29: return "Special mark";
            case 30: return "Light Vessel / LANBY / Rigs";
            default: return "Unknown Aid-to-Navigation";
        }
    }
    
    /**
     * Получение типа судна
     */
    private String getVesselType(int type) {
        // Maps the 8-bit ship type code to text; codes 100–255 fall through to 'Unknown'.
        switch (type) {
            case 0: return "Not available";

            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
            case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19:
                return "Reserved for future use";
                
            case 20: return "Wing in ground (WIG), all ships";
            case 21: return "Wing in ground (WIG), Hazardous category A";
            case 22: return "Wing in ground (WIG), Hazardous category B";
            case 23: return "Wing in ground (WIG), Hazardous category C";
            case 24: return "Wing in ground (WIG), Hazardous category D";
            case 25: case 26: case 27: case 28: case 29:
                return "Wing in ground (WIG), Reserved";
                
            case 30: return "Fishing";
            
            case 31: return "Towing";
            case 32: return "Towing: length exceeds 200m or breadth exceeds 25m";
            
            case 33: return "Dredging or underwater ops";
            
            case 34: return "Diving ops";
            
            case 35: return "Military ops";
            
            case 36: return "Sailing";
            case 37: return "Pleasure Craft";
            
            case 38: case 39:
                return "Reserved";
                
            case 40: return "High speed craft (HSC), all ships";
            case 41: return "High speed craft (HSC), Hazardous category A";
            case 42: return "High speed craft (HSC), Hazardous category B";
            case 43: return "High speed craft (HSC), Hazardous category C";
            case 44: return "High speed craft (HSC), Hazardous category D";
            case 45: case 46: case 47: case 48:
                return "High speed craft (HSC), Reserved";
            case 49: return "High speed craft (HSC), No additional information";
            
            case 50: return "Pilot Vessel";
            case 51: return "Search and Rescue vessel";
            case 52: return "Tug";
            case 53: return "Port Tender";
            case 54: return "Anti-pollution equipment";
            case 55: return "Law Enforcement";
            case 56: case 57: return "Spare - Local Vessel";
            case 58: return "Medical Transport";
            case 59: return "Noncombatant ship according to RR Resolution No. 18";
            
            case 60: return "Passenger, all ships";
            case 61: return "Passenger, Hazardous category A";
            case 62: return "Passenger, Hazardous category B";
            case 63: return "Passenger, Hazardous category C";
            case 64: return "Passenger, Hazardous category D";
            case 65: case 66: case 67: case 68:
                return "Passenger, Reserved";
            case 69: return "Passenger, No additional information";
            
            case 70: return "Cargo, all ships";
            case 71: return "Cargo, Hazardous category A";
            case 72: return "Cargo, Hazardous category B";
            case 73: return "Cargo, Hazardous category C";
            case 74: return "Cargo, Hazardous category D";
            case 75: case 76: case 77: case 78:
                return "Cargo, Reserved";
            case 79: return "Cargo, No additional information";
            
            case 80: return "Tanker, all ships";
            case 81: return "Tanker, Hazardous category A";
            case 82: return "Tanker, Hazardous category B";
            case 83: return "Tanker, Hazardous category C";
            case 84: return "Tanker, Hazardous category D";
            case 85: case 86: case 87: case 88:
                return "Tanker, Reserved";
            case 89: return "Tanker, No additional information";
            
            case 90: return "Other Type, all ships";
            case 91: return "Other Type, Hazardous category A";
            case 92: return "Other Type, Hazardous category B";
            case 93: return "Other Type, Hazardous category C";
            case 94: return "Other Type, Hazardous category D";
            case 95: case 96: case 97: case 98:
                return "Other Type, Reserved";
            case 99: return "Other Type, no additional information";
            
            default: return "Unknown";
        }
    }
    
    /**
     * Поиск или создание AIS судна
     */
    private AISVessel findOrCreateAISVessel(String mmsi) {
        // Searches linearly by MMSI string, then appends and returns a new vessel. Every decoder
        // that calls this therefore adds an entry for an unseen MMSI, even if it returns early
        // afterwards.
        for (AISVessel v : aisVessels) {
            if (mmsi.equals(v.getMmsi())) {
                return v;
            }
        }
        
        AISVessel newVessel = new AISVessel(mmsi);
        aisVessels.add(newVessel);
        return newVessel;
    }
    
    /**
     * Поиск или создание навигационного знака
     */
    private AISNavigationAid findOrCreateNavigationAid(String mmsi) {
        // Works like findOrCreateAISVessel, but on navigationAids, and logs each newly created
        // aid.
        for (AISNavigationAid aid : navigationAids) {
            if (mmsi.equals(aid.getMmsi())) {
                return aid;
            }
        }
        
        AISNavigationAid newAid = new AISNavigationAid(mmsi);
        navigationAids.add(newAid);
        Log.d(TAG, "Создан новый навигационный знак: " + mmsi);
        return newAid;
    }
    
    /**
     * Очистка устаревших AIS судов
     */
    public void cleanupStaleAISVessels() {
        // Staleness is decided by AISVessel.isDataStale. Removing through the iterator avoids the
        // ConcurrentModificationException that a for-each removal would cause.
        Iterator<AISVessel> iterator = aisVessels.iterator();
        int removedCount = 0;
        
        while (iterator.hasNext()) {
            AISVessel vessel = iterator.next();
            if (vessel.isDataStale()) {
                iterator.remove();
                removedCount++;
                Log.d(TAG, "Удалено устаревшее AIS судно: " + vessel.getMmsi());
            }
        }
        
        if (removedCount > 0) {
            Log.i(TAG, "Удалено " + removedCount + " устаревших AIS судов");
        }
    }
    
    /**
     * Получение количества активных AIS судов
     */
    public int getActiveAISVesselCount() {
        // Prunes stale vessels before counting, so reading the count changes the list.
        cleanupStaleAISVessels();
        return aisVessels.size();
    }
    
    /**
     * Поиск AIS судна по MMSI
     */
    public AISVessel getAISVesselByMMSI(String mmsi) {
        // Does not prune, so it can return a vessel that getActiveAISVesselCount would remove. A
        // null mmsi throws NullPointerException once the list holds any vessel.
        for (AISVessel vessel : aisVessels) {
            if (mmsi.equals(vessel.getMmsi())) {
                return vessel;
            }
        }
        return null;
    }
    
    /**
     * Получение списка навигационных знаков
     */
    public List<AISNavigationAid> getNavigationAids() {
        // Returns a new list holding the same aid objects. Callers can add or remove entries
        // without touching navigationAids, but changes to an aid are shared.
        return new ArrayList<>(navigationAids);
    }
    
    /**
     * Получение количества активных навигационных знаков
     */
    public int getActiveNavigationAidCount() {
        // Prunes before counting, just as getActiveAISVesselCount does.
        cleanupStaleNavigationAids();
        return navigationAids.size();
    }
    
    /**
     * Поиск навигационного знака по MMSI
     */
    public AISNavigationAid getNavigationAidByMMSI(String mmsi) {
        for (AISNavigationAid aid : navigationAids) {
            if (mmsi.equals(aid.getMmsi())) {
                return aid;
            }
        }
        return null;
    }
    
    /**
     * Очистка устаревших навигационных знаков
     */
    public void cleanupStaleNavigationAids() {
        Iterator<AISNavigationAid> iterator = navigationAids.iterator();
        int removedCount = 0;
        
        while (iterator.hasNext()) {
            AISNavigationAid aid = iterator.next();
            // Aids use isDataStale(10), while vessels use the form without arguments.
            if (aid.isDataStale(10)) {
                iterator.remove();
                removedCount++;
                Log.d(TAG, "Удален устаревший навигационный знак: " + aid.getMmsi());
            }
        }
        
        if (removedCount > 0) {
            Log.i(TAG, "Удалено " + removedCount + " устаревших навигационных знаков");
        }
    }
    
    /**
     * Обновление статуса активности всех AIS судов
     */
    public void updateAISVesselActivity() {
        // Compares the device clock with lastUpdate converted through the system time zone. 5 * 60
        // * 1000 is 300,000 ms, so a vessel updated 4 min 59 s ago is active and one updated
        // exactly 5 min ago is not.
        long currentTime = System.currentTimeMillis();
        
        for (AISVessel vessel : aisVessels) {
            // lastUpdate хранится в локальном времени устройства
            long timeSinceLastUpdate = currentTime - vessel.getLastUpdate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            
            // Судно считается активным, если данные обновлялись в последние 5 минут
            boolean isActive = timeSinceLastUpdate < 5 * 60 * 1000;
            
            // Only the flag changes; inactive vessels stay in the list until a stale cleanup.
            vessel.setActive(isActive);
        }
    }
    
    /**
     * Парсинг координаты из NMEA формата (ddmm.mmmm) в десятичные градусы
     */
    private double parseCoordinate(String coord, boolean isPositive) {
        // Expects ddmm.mmmm or dddmm.mmmm. 5530.5 gives 55 + 30.5/60 = 55.508333, and 03712.3456
        // gives 37 + 12.3456/60 = 37.205760.
        if (coord == null || coord.trim().isEmpty()) {
            return 0.0;
        }
        
        try {
            double value = Double.parseDouble(coord);
            
            // The two digits before the decimal point are minutes, so dividing by 100 and
            // truncating leaves the degrees.
            int degrees = (int)(value / 100);
            double minutes = value - (degrees * 100);

            double result = degrees + minutes / 60.0;
            
            // Учитываем знак (север/юг для широты, восток/запад для долготы)
            return isPositive ? result : -result;
            
        } catch (NumberFormatException e) {
            // A bad number returns 0.0, and the caller stores that as a coordinate.
            Log.w(TAG, "Ошибка парсинга координаты: " + coord + ", ошибка: " + e.getMessage());
            LogSender.logError("COORDINATE_PARSE_ERROR", "Ошибка парсинга координаты", 
                String.format("Coordinate: %s, Error: %s", coord, e.getMessage()));
            return 0.0;
        }
    }
    
    /**
     * Валидация контрольной суммы NMEA сообщения
     */
    public boolean validateChecksum(String nmeaSentence) {
        // XORs every character between the first character and the first '*', formats the result
        // as two uppercase hex digits, and compares it with all text after the '*'. For example,
        // '!AB*03' gives 0x41 ^ 0x42 = 0x03, which matches '03'. Lowercase digits or extra text
        // after the checksum do not match, and a string starting with '*' makes substring throw.
        if (nmeaSentence == null || !nmeaSentence.contains("*")) {
            return false;
        }
        
        int checksumIndex = nmeaSentence.indexOf('*');
        String sentence = nmeaSentence.substring(1, checksumIndex); // Без начального символа
        String expectedChecksum = nmeaSentence.substring(checksumIndex + 1);
        
        int checksum = 0;
        for (char c : sentence.toCharArray()) {
            checksum ^= c;
        }
        
        String calculatedChecksum = String.format("%02X", checksum);
        return calculatedChecksum.equals(expectedChecksum);
    }

    /**
     * Returns the live instance that the parser keeps changing, not a copy.
     */
    public Vessel getOwnVessel() {
        return ownVessel;
    }
    
    /**
     * Returns a new list holding the same vessel objects.
     */
    public List<AISVessel> getAISVessels() {
        return new ArrayList<>(aisVessels);
    }
    
    public int getGPSSatellites() {
        return gpsSatellites;
    }
    
    public int getGLONASSSatellites() {
        return glonassSatellites;
    }
    
    public int getGalileoSatellites() {
        return galileoSatellites;
    }
    
    /**
     * Returns the same sum that GSV writes into ownVessel, read from the counters at the time of
     * the call.
     */
    public int getTotalSatellites() {
        return gpsSatellites + glonassSatellites + galileoSatellites;
    }
    
    /**
     * Сбросить счетчики спутников
     */
    public void resetSatelliteCounters() {
        // Clears the per-system counts and ownVessel's in-view total. activeSatellites and the DOP
        // values are left as they are, and no listener is notified.
        gpsSatellites = 0;
        glonassSatellites = 0;
        galileoSatellites = 0;
        ownVessel.setSatellites(0);
        Log.d(TAG, "Счетчики спутников сброшены");
    }
    
    /**
     * Синхронизировать данные спутников с GPS API
     */
    public void syncSatelliteData() {
        // Pushes the current own vessel to the GPS listener without parsing anything; it does
        // nothing if no listener is set.
        if (gpsLocationListener != null) {
            gpsLocationListener.setSatellitesInVessel(ownVessel);
        }
    }
    
    /**
     * Получить текущий статус данных
     */
    public String getVesselStatus() {
        // Builds a one-line summary from ownVessel and the three counters.
        return String.format(
            "Vessel: satellites=%d, activeSatellites=%d, GPS=%d, GLONASS=%d, Galileo=%d",
            ownVessel.getSatellites(), 
            ownVessel.getActiveSatellites(),
            gpsSatellites,
            glonassSatellites,
            galileoSatellites
        );
    }
    
    /**
     * Декодирование Base Station Report (тип 4)
     */
    private void decodeBaseStationReport(String payload) {
        try {
            // Type 4 offsets. Stores the position, accuracy and class 'Base Station', with course
            // and speed 0. Base stations share aisVessels with ships and are identified by their
            // MMSI.
            Log.d(TAG, "Декодируем Base Station Report, payload: " + payload + " (длина: " + payload.length() + ")");
            
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // UTC Year (14 бит, позиция 38-51)
            String yearField = decodeAISField(payload, 38, 14);
            int year = Integer.parseInt(yearField, 2);
            
            // UTC Month (4 бита, позиция 52-55)
            String monthField = decodeAISField(payload, 52, 4);
            int month = Integer.parseInt(monthField, 2);
            
            // UTC Day (5 бит, позиция 56-60)
            String dayField = decodeAISField(payload, 56, 5);
            int day = Integer.parseInt(dayField, 2);
            
            // UTC Hour (5 бит, позиция 61-65)
            String hourField = decodeAISField(payload, 61, 5);
            int hour = Integer.parseInt(hourField, 2);
            
            // UTC Minute (6 бит, позиция 66-71)
            String minuteField = decodeAISField(payload, 66, 6);
            int minute = Integer.parseInt(minuteField, 2);
            
            // UTC Second (6 бит, позиция 72-77)
            String secondField = decodeAISField(payload, 72, 6);
            int second = Integer.parseInt(secondField, 2);
            
            // Position Accuracy (1 бит, позиция 78)
            String accuracyField = decodeAISField(payload, 78, 1);
            int accuracy = Integer.parseInt(accuracyField, 2);
            
            // Longitude (28 бит, позиция 79-106)
            String lonField = decodeAISField(payload, 79, 28);
            double longitude = parseAISCoordinate(lonField, 28);
            
            // Latitude (27 бит, позиция 107-133)
            String latField = decodeAISField(payload, 107, 27);
            double latitude = parseAISCoordinate(latField, 27);
            
            // EPFD Fix Type (4 бита, позиция 134-137)
            String epfdField = decodeAISField(payload, 134, 4);
            int epfdType = Integer.parseInt(epfdField, 2);
            
            // Для базовых станций курс и скорость не передаются
            AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
            vessel.updatePosition(latitude, longitude, 0.0, 0.0);
            vessel.setPositionAccuracy(accuracy == 1);
            // A later type 1–3 report for the same MMSI changes the class to 'Class A'.
            vessel.setVesselClass("Base Station");
            vessel.setLastUpdate(java.time.LocalDateTime.now());
            
            if (listener != null) {
                listener.onAISVesselUpdated(vessel);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Base Station Report: " + e.getMessage(), e);
            LogSender.logAISParseError("Base Station Report decode exception", payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Декодирование Safety Related Broadcast Message (тип 14)
     */
    private void decodeSafetyBroadcast(String payload) {
        // Reads the MMSI and a 20-character text starting at bit 40. Longer texts are cut at 120
        // bits. A shorter payload is zero-padded, and the padding decodes to spaces that the trim
        // removes.
        try {
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // Spare (2 бита, позиция 38-39)
            String spareField = decodeAISField(payload, 38, 2);
            int spare = Integer.parseInt(spareField, 2);
            
            // Текст сообщения (120 бит с позиции 40)
            String textField = decodeAISField(payload, 40, 120);
            String safetyText = decodeAISString(textField);
            
            // The log call has its own try, so a failure in LogSender does not stop the listener
            // notification.
            try {
                LogSender.logShipUpdate(String.valueOf(mmsi), "Safety: " + safetyText);
            } catch (Throwable t) {
                Log.w(TAG, "Ошибка отправки safety-лога: " + t.getMessage());
            }

            // A fresh object, not the shared one from findOrCreateAISVessel: the coordinator keeps
            // that one, and must still see its previous text to tell a changed message. The merge
            // always takes the accuracy flag, so the shared one's is carried over.
            AISVessel vessel = new AISVessel(String.valueOf(mmsi));
            // findOrCreateAISVessel adds an entry here for an MMSI that has only been seen in
            // safety messages.
            vessel.setPositionAccuracy(findOrCreateAISVessel(String.valueOf(mmsi)).isPositionAccuracy());
            vessel.setLastSafetyMessage(safetyText);
            vessel.setLastUpdate(java.time.LocalDateTime.now());
            if (listener != null) {
                listener.onAISVesselUpdated(vessel);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Safety Broadcast: " + e.getMessage(), e);
            LogSender.logAISParseError("Safety Broadcast decode exception", payload, "Exception: " + e.getMessage());
        }
    }

    /**
     * Декодирование Class B Position Report (тип 18)
     */
    private void decodeClassBPositionReport(String payload) {
        // Type 18 offsets. The report is dropped for vessels already marked Class A. For Extended
        // Class B it updates the position without changing the class, and it marks every other
        // vessel Class B.
        try {
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // Speed over Ground (10 бит, позиция 46-55)
            String sogField = decodeAISField(payload, 46, 10);
            double sog = Integer.parseInt(sogField, 2) / 10.0;
            
            // Position Accuracy (1 бит, позиция 56)
            String accuracyField = decodeAISField(payload, 56, 1);
            int accuracy = Integer.parseInt(accuracyField, 2);
            
            // Longitude (28 бит, позиция 57-84)
            String lonField = decodeAISField(payload, 57, 28);
            double longitude = parseAISCoordinate(lonField, 28);
            
            // Latitude (27 бит, позиция 85-111)
            String latField = decodeAISField(payload, 85, 27);
            double latitude = parseAISCoordinate(latField, 27);
            
            // Course over Ground (12 бит, позиция 112-123)
            String cogField = decodeAISField(payload, 112, 12);
            double cog = Integer.parseInt(cogField, 2) / 10.0;
            
            // True Heading (9 бит, позиция 124-132)
            String hdgField = decodeAISField(payload, 124, 9);
            double heading = Integer.parseInt(hdgField, 2);
            
            // Timestamp (6 бит, позиция 133-138)
            String tsField = decodeAISField(payload, 133, 6);
            int timestamp = Integer.parseInt(tsField, 2);
            
            // Regional Reserved (2 бита, позиция 139-140)
            String regField = decodeAISField(payload, 139, 2);
            int regional = Integer.parseInt(regField, 2);
            
            // Spare (3 бита, позиция 141-143)
            String spareField = decodeAISField(payload, 141, 3);
            int spare = Integer.parseInt(spareField, 2);
            
            // The Class A check runs after findOrCreateAISVessel, so an unseen MMSI gets an entry
            // before the check.
            AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
            String currentClass = vessel.getVesselClass();
            
            // Для судна класса A отчёты Class B игнорируются
            if ("Class A".equals(currentClass)) {
                return;
            }
            
            // Для Extended Class B обновляем позицию, но не меняем класс
            boolean isExtendedClassB = "Extended Class B".equals(currentClass);
            
            // Uses the 4-argument updatePosition, without rate of turn.
            vessel.updatePosition(latitude, longitude, cog, sog);
            vessel.setHeading(heading);
            vessel.setPositionAccuracy(accuracy == 1);
            vessel.setLastUpdate(java.time.LocalDateTime.now());
            
            if (!isExtendedClassB) {
                vessel.setVesselClass("Class B");
            }
            
            StringBuilder vesselInfo = new StringBuilder();
            vesselInfo.append(String.format(java.util.Locale.US, "Class B: lat=%.6f, lon=%.6f, course=%.1f, speed=%.1f, heading=%.1f, accuracy=%s", 
                latitude, longitude, cog, sog, heading, accuracy == 1 ? "high" : "low"));
            
            if (vessel.getVesselName() != null && !vessel.getVesselName().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", name='%s'", vessel.getVesselName()));
            }
            if (vessel.getCallSign() != null && !vessel.getCallSign().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", callSign='%s'", vessel.getCallSign()));
            }
            if (vessel.getVesselType() != null && !vessel.getVesselType().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", type=%s", vessel.getVesselType()));
            }
            if (vessel.getLength() > 0 || vessel.getWidth() > 0) {
                vesselInfo.append(String.format(java.util.Locale.US, ", L=%.1f, W=%.1f", vessel.getLength(), vessel.getWidth()));
            }
            if (vessel.getDraft() > 0) {
                vesselInfo.append(String.format(java.util.Locale.US, ", D=%.1f", vessel.getDraft()));
            }
            if (vessel.getDestination() != null && !vessel.getDestination().trim().isEmpty()) {
                vesselInfo.append(String.format(java.util.Locale.US, ", dest='%s'", vessel.getDestination()));
            }
            
            LogSender.logShipUpdate(String.valueOf(mmsi), vesselInfo.toString());
            if (listener != null) {
                listener.onAISVesselUpdated(vessel);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Class B Position Report: " + e.getMessage(), e);
            LogSender.logAISParseError("Class B Position Report decode exception", payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Декодирование Extended Class B Position Report (тип 19)
     */
    private void decodeExtendedClassBPositionReport(String payload) {
        // Type 19 reports shorter than 312 bits (52 characters) are rejected before any field is
        // read.
        try {
            // Требуется минимум 312 бит
            int totalBits = payload.length() * 6;
            if (totalBits < 312) {
                Log.w(TAG, "Extended Class B payload слишком короткий: " + totalBits + " бит, ожидается минимум 312");
                LogSender.logAISParseError("Extended Class B слишком короткий", payload, "Bits: " + totalBits + " < 312");
                return;
            }
            
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // Speed over Ground (10 бит, позиция 46-55)
            String sogField = decodeAISField(payload, 46, 10);
            double sog = Integer.parseInt(sogField, 2) / 10.0;
            
            // Position Accuracy (1 бит, позиция 56)
            String accuracyField = decodeAISField(payload, 56, 1);
            int accuracy = Integer.parseInt(accuracyField, 2);
            
            // Longitude (28 бит, позиция 57-84)
            String lonField = decodeAISField(payload, 57, 28);
            double longitude = parseAISCoordinate(lonField, 28);
            
            // Latitude (27 бит, позиция 85-111)
            String latField = decodeAISField(payload, 85, 27);
            double latitude = parseAISCoordinate(latField, 27);
            
            // Course over Ground (12 бит, позиция 112-123)
            String cogField = decodeAISField(payload, 112, 12);
            double cog = Integer.parseInt(cogField, 2) / 10.0;
            
            // True Heading (9 бит, позиция 124-132)
            String hdgField = decodeAISField(payload, 124, 9);
            double heading = Integer.parseInt(hdgField, 2);
            
            // Timestamp (6 бит, позиция 133-138)
            String tsField = decodeAISField(payload, 133, 6);
            int timestamp = Integer.parseInt(tsField, 2);
            
            // Regional Reserved (4 бита, позиция 139-142)
            String regField = decodeAISField(payload, 139, 4);
            int regional = Integer.parseInt(regField, 2);
            
            // Vessel Name (120 бит, позиция 143-262)
            String nameField = decodeAISField(payload, 143, 120);
            String vesselName = decodeAISString(nameField);
            
            // Ship Type (8 бит, позиция 263-270)
            String typeField = decodeAISField(payload, 263, 8);
            int shipType = Integer.parseInt(typeField, 2);
            
            // Dimension Reference (позиция 271-300): A и B по 9 бит, C и D по 6 бит
            String dimRefAField = decodeAISField(payload, 271, 9);
            String dimRefBField = decodeAISField(payload, 280, 9);
            String dimRefCField = decodeAISField(payload, 289, 6);
            String dimRefDField = decodeAISField(payload, 295, 6);
            
            // Both paths take length and width from the Dimension Reference fields.
            int dimRefA = Integer.parseInt(dimRefAField, 2);
            int dimRefB = Integer.parseInt(dimRefBField, 2);
            int dimRefC = Integer.parseInt(dimRefCField, 2);
            int dimRefD = Integer.parseInt(dimRefDField, 2);
            
            // Короткое сообщение (менее 327 бит): только основные данные
            if (totalBits < 327) {
                // Payload lengths are multiples of 6 bits, so 312 to 326 bits means 52 to 54
                // characters. Length and width come from the Dimension Reference fields.
                AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
                // Applies the same class rule as type 18: a Class A vessel is skipped, and
                // anything else becomes 'Extended Class B'.
                String currentClass = vessel.getVesselClass();
                
                // Для судна класса A отчёты Extended Class B игнорируются
                if ("Class A".equals(currentClass)) {
                    Log.d(TAG, "Пропускаем обновление Extended Class B для судна класса Class A: " + mmsi);
                    return;
                }
                
                vessel.updatePosition(latitude, longitude, cog, sog);
                vessel.setHeading(heading);
                vessel.setPositionAccuracy(accuracy == 1);
                vessel.setVesselName(vesselName);
                vessel.setVesselType(getVesselType(shipType));
                // For example, A = 20 and B = 5 give length 25, and C = 3 and D = 4 give width 7.
                vessel.setLength(dimRefA + dimRefB);
                vessel.setWidth(dimRefC + dimRefD);
                vessel.setLastUpdate(java.time.LocalDateTime.now());
                vessel.setVesselClass("Extended Class B");
                
                // In this path the listener is called before the log line; in the full path below,
                // the order is reversed.
                if (listener != null) {
                    listener.onAISVesselUpdated(vessel);
                }
                
                String baseInfo = String.format(java.util.Locale.US, "Extended Class B (short): name='%s', lat=%.6f, lon=%.6f, course=%.1f, speed=%.1f, heading=%.1f, accuracy=%s", 
                    vesselName, latitude, longitude, cog, sog, heading, accuracy == 1 ? "high" : "low");
                
                StringBuilder baseInfoBuilder = new StringBuilder(baseInfo);
                if (vessel.getCallSign() != null && !vessel.getCallSign().trim().isEmpty()) {
                    baseInfoBuilder.append(String.format(java.util.Locale.US, ", callSign='%s'", vessel.getCallSign()));
                }
                if (vessel.getDestination() != null && !vessel.getDestination().trim().isEmpty()) {
                    baseInfoBuilder.append(String.format(java.util.Locale.US, ", dest='%s'", vessel.getDestination()));
                }
                
                LogSender.logShipUpdate(String.valueOf(mmsi), baseInfoBuilder.toString());
                return;
            }
            
            // Длина = A + B, ширина = C + D
            double length = dimRefA + dimRefB;
            double width = dimRefC + dimRefD;
            
            AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
            String currentClass = vessel.getVesselClass();
            
            // Для судна класса A отчёты Extended Class B игнорируются
            if ("Class A".equals(currentClass)) {
                Log.d(TAG, "Пропускаем обновление Extended Class B для судна класса Class A: " + mmsi);
                return;
            }
            
            vessel.updatePosition(latitude, longitude, cog, sog);
            vessel.setHeading(heading);
            vessel.setPositionAccuracy(accuracy == 1);
            vessel.setVesselName(vesselName);
            vessel.setVesselType(getVesselType(shipType));
            vessel.setLength(length);
            vessel.setWidth(width);
            vessel.setLastUpdate(java.time.LocalDateTime.now());
            vessel.setVesselClass("Extended Class B");
            
            String vesselInfo = String.format("Extended Class B: name='%s', lat=%.6f, lon=%.6f, course=%.1f, speed=%.1f, type=%s, L=%.1f, W=%.1f", 
                vesselName, latitude, longitude, cog, sog, getVesselType(shipType), length, width);
            
            LogSender.logShipUpdate(String.valueOf(mmsi), vesselInfo);
            
            if (listener != null) {
                listener.onAISVesselUpdated(vessel);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Extended Class B Position Report: " + e.getMessage(), e);
            LogSender.logAISParseError("Extended Class B decode exception", payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Декодирование Aid-to-Navigation Report (тип 21)
     */
    private void decodeAidToNavigationReport(String payload) {
        try {
            // Type 21 needs at least 192 bits (32 characters). Name, type, position and accuracy
            // are stored at that length, dimensions from 235 bits and the trailing fields from 253
            // bits.
            Log.d(TAG, "Декодируем Aid-to-Navigation Report, payload: " + payload + " (длина: " + payload.length() + ")");
            
            int totalBits = payload.length() * 6; // 6 бит на символ
            Log.d(TAG, "Общая длина payload в битах: " + totalBits);
            // At exactly 192 bits, the latitude starts at the end of the data, so decodeAISField
            // returns 27 zeros and the latitude is 0.0.
            if (totalBits < 192) {
                Log.w(TAG, "Aid-to-Navigation payload слишком короткий: " + totalBits + " бит, ожидается минимум 192");
                LogSender.logAISParseError("Aid-to-Navigation слишком короткий", payload, "Bits: " + totalBits + " < 192");
                return;
            }
            
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            Log.d(TAG, "MMSI bits: " + mmsiField + " = " + mmsi);
            
            // Aid Type (5 бит, позиция 38-42)
            String aidTypeField = decodeAISField(payload, 38, 5);
            int aidType = Integer.parseInt(aidTypeField, 2);
            Log.d(TAG, "Aid Type bits: " + aidTypeField + " = " + aidType);
            
            // Name (120 бит, позиция 43-162) = 20 символов
            String nameField = decodeAISField(payload, 43, 120);
            String aidName = decodeAISString(nameField);
            Log.d(TAG, "Name bits: " + nameField + " = '" + aidName + "'");
            
            // Position Accuracy (1 бит, позиция 163)
            String accuracyField = decodeAISField(payload, 163, 1);
            int accuracy = Integer.parseInt(accuracyField, 2);
            Log.d(TAG, "Accuracy bits: " + accuracyField + " = " + accuracy);
            
            // Longitude (28 бит, позиция 164-191)
            String lonField = decodeAISField(payload, 164, 28);
            double longitude = parseAISCoordinate(lonField, 28);
            Log.d(TAG, "Longitude bits: " + lonField + " = " + longitude);
            
            // Latitude (27 бит, позиция 192-218)
            String latField = decodeAISField(payload, 192, 27);
            double latitude = parseAISCoordinate(latField, 27);
            Log.d(TAG, "Latitude bits: " + latField + " = " + latitude);
            
            // These fields are written to the shared aid before the length checks, so a short
            // report still updates its name, type and position.
            AISNavigationAid aid = findOrCreateNavigationAid(String.valueOf(mmsi));
            aid.setAidName(aidName);
            aid.setAidType(aidType);
            aid.updatePosition(latitude, longitude);
            aid.setPositionAccuracy(accuracy == 1);
            
            if (totalBits < 235) {
                Log.w(TAG, "Aid-to-Navigation - недостаточно битов для размеров: " + totalBits + " < 235");
                // A short report stamps lastUpdate and notifies, leaving any earlier dimensions on
                // the aid untouched.
                aid.setLastUpdate(java.time.LocalDateTime.now());
                if (listener != null) {
                    listener.onNavigationAidUpdated(aid);
                }
                return;
            }
            
            // Dimension Reference (позиция 219-248) - A и B по 9 бит, C и D по 6 бит. The fields
            // end at bit 248 but are gated only by the 235-bit check above, so payloads of 40 to
            // 41 characters get zero-padded dimension bits.
            String dimRefAField = decodeAISField(payload, 219, 9);
            String dimRefBField = decodeAISField(payload, 228, 9);
            String dimRefCField = decodeAISField(payload, 237, 6);
            String dimRefDField = decodeAISField(payload, 243, 6);
            
            int dimRefA = Integer.parseInt(dimRefAField, 2);
            int dimRefB = Integer.parseInt(dimRefBField, 2);
            int dimRefC = Integer.parseInt(dimRefCField, 2);
            int dimRefD = Integer.parseInt(dimRefDField, 2);
            
            Log.d(TAG, "Dimension Reference: A=" + dimRefA + ", B=" + dimRefB + ", C=" + dimRefC + ", D=" + dimRefD);
            
            aid.setDimRefA(dimRefA);
            aid.setDimRefB(dimRefB);
            aid.setDimRefC(dimRefC);
            aid.setDimRefD(dimRefD);
            
            // Общие размеры: длина = A + B, ширина = C + D
            double length = dimRefA + dimRefB;
            // For example, A = 10, B = 10, C = 5 and D = 5 give 20 m by 10 m.
            double width = dimRefC + dimRefD;
            
            Log.d(TAG, "Dimensions - Total Length (A+B): " + length + "m");
            Log.d(TAG, "Dimensions - Total Width (C+D): " + width + "m");
            
            aid.setLength(length);
            aid.setWidth(width);
            
            // Осадка в сообщении типа 21 не передается; поля ниже начинаются с позиции 249
            if (totalBits >= 253) {
                // Each further field is read only when the payload reaches its last bit. A
                // truncated report sets a prefix of EPFD, UTC second, off-position, regional and
                // RAIM, and leaves the rest as they were.
                aid.setDraft(0);
                
                // EPFD Type (4 бита, позиция 249-252)
                if (totalBits >= 253) {
                    String epfdField = decodeAISField(payload, 249, 4);
                    int epfdType = Integer.parseInt(epfdField, 2);
                    Log.d(TAG, "EPFD Type bits: " + epfdField + " = " + epfdType);
                    aid.setEpfdType(epfdType);
                    
                    // UTC Second (6 бит, позиция 253-258)
                    if (totalBits >= 259) {
                        String utcSecondField = decodeAISField(payload, 253, 6);
                        int utcSecond = Integer.parseInt(utcSecondField, 2);
                        Log.d(TAG, "UTC Second bits: " + utcSecondField + " = " + utcSecond);
                        aid.setUtcSecond(utcSecond);
                        
                        // Off Position Indicator (1 бит, позиция 259)
                        if (totalBits >= 260) {
                            String offPositionField = decodeAISField(payload, 259, 1);
                            boolean offPosition = Integer.parseInt(offPositionField, 2) == 1;
                            Log.d(TAG, "Off Position Indicator bits: " + offPositionField + " = " + offPosition);
                            aid.setOffPositionIndicator(offPosition);
                            
                            // Regional Reserved (8 бит, позиция 260-267)
                            if (totalBits >= 268) {
                                String regionalField = decodeAISField(payload, 260, 8);
                                int regional = Integer.parseInt(regionalField, 2);
                                Log.d(TAG, "Regional Reserved bits: " + regionalField + " = " + regional);
                                aid.setRegionalReserved(regional);
                                
                                // RAIM Flag (1 бит, позиция 268)
                                if (totalBits >= 269) {
                                    String raimField = decodeAISField(payload, 268, 1);
                                    boolean raimFlag = Integer.parseInt(raimField, 2) == 1;
                                    Log.d(TAG, "RAIM flag bits: " + raimField + " = " + raimFlag);
                                    aid.setRaimFlag(raimFlag);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "Aid-to-Navigation - недостаточно битов для дополнительных полей: " + totalBits + " < 253");
            }
            // lastUpdate is stamped after all the optional fields are set, just before the
            // listener sees the aid.
            aid.setLastUpdate(java.time.LocalDateTime.now());
            
            Log.d(TAG, String.format("AIS Aid-to-Navigation: MMSI=%d, type=%d (%s), name='%s', lat=%.6f, lon=%.6f, L=%.1f, W=%.1f, D=%.1f", 
                mmsi, aidType, aid.getAidTypeDescription(), aidName, latitude, longitude, 
                aid.getLength(), aid.getWidth(), aid.getDraft()));
            
            if (listener != null) {
                listener.onNavigationAidUpdated(aid);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Aid-to-Navigation Report: " + e.getMessage(), e);
            LogSender.logAISParseError("Aid-to-Navigation Report decode exception", payload, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Декодирование Static Data Report (тип 24) - для Class B устройств
     */
    private void decodeStaticDataReport(String payload) {
        // Type 24 arrives in two parts per MMSI: part 0 carries the name, and part 1 carries type,
        // vendor ID, call sign and dimensions. The 2-bit part number can also be 2 or 3; such
        // reports update nothing and fire no callback.
        try {
            // MMSI (30 бит, позиция 8-37)
            String mmsiField = decodeAISField(payload, 8, 30);
            int mmsi = Integer.parseInt(mmsiField, 2);
            
            // Part Number (2 бита, позиция 38-39)
            String partField = decodeAISField(payload, 38, 2);
            int partNumber = Integer.parseInt(partField, 2);
            
            if (partNumber == 0) {
                // Part A: Vessel Name (120 бит, позиция 40-159)
                String nameField = decodeAISField(payload, 40, 120);
                String vesselName = decodeAISString(nameField);
                
                AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
                // Part A sets only the name, so type and dimensions from an earlier part B
                // survive.
                vessel.setVesselName(vesselName);
                vessel.setLastUpdate(java.time.LocalDateTime.now());
                
                if (listener != null) {
                    listener.onAISVesselUpdated(vessel);
                }
                
                String vesselInfo = String.format(java.util.Locale.US, "Class B Static A: name='%s'", vesselName);
                LogSender.logShipUpdate(String.valueOf(mmsi), vesselInfo);
                
            } else if (partNumber == 1) {
                // Part B: Ship Type, Vendor ID, Call Sign, Dimensions
                
                // Ship Type (8 бит, позиция 40-47)
                String shipTypeField = decodeAISField(payload, 40, 8);
                int shipType = Integer.parseInt(shipTypeField, 2);
                
                // Vendor ID (42 бита, позиция 48-89) - 7 символов по 6 бит
                String vendorField = decodeAISField(payload, 48, 42);
                String vendorId = decodeAISString(vendorField);
                
                // Call Sign (42 бита, позиция 90-131) - 7 символов по 6 бит
                String callSignField = decodeAISField(payload, 90, 42);
                String callSign = decodeAISString(callSignField);
                
                // Dimensions (позиция 132-161)
                String dimAField = decodeAISField(payload, 132, 9);   // Dimension to Bow
                String dimBField = decodeAISField(payload, 141, 9);   // Dimension to Stern
                String dimCField = decodeAISField(payload, 150, 6);   // Dimension to Port
                String dimDField = decodeAISField(payload, 156, 6);   // Dimension to Starboard
                
                int dimA = Integer.parseInt(dimAField, 2);
                int dimB = Integer.parseInt(dimBField, 2);
                int dimC = Integer.parseInt(dimCField, 2);
                int dimD = Integer.parseInt(dimDField, 2);
                
                double length = 0, width = 0, draft = 0;
                
                int totalBits = payload.length() * 6;
                Log.d(TAG, "Static Data Part B - общая длина payload в битах: " + totalBits);
                
                // The dimension bits end at 161, but they are used only when the payload has 168
                // bits (28 characters). A 27-character payload (162 bits) contains them yet stores
                // length and width 0.
                if (totalBits >= 168) {
                    length = dimA + dimB;
                    width = dimC + dimD;
                    
                    // Осадка в Part B не передается
                    draft = 0;
                } else {
                    Log.w(TAG, "Static Data Part B - недостаточно битов для размеров: " + totalBits + " < 168");
                    LogSender.logAISParseError("Static Data Part B слишком короткий", payload, "Bits: " + totalBits + " < 168");
                }
                
                AISVessel vessel = findOrCreateAISVessel(String.valueOf(mmsi));
                vessel.setVesselType(getVesselType(shipType));
                vessel.setVendorId(vendorId);
                vessel.setCallSign(callSign);
                // Length, width and draft are written even when 0, replacing values from type 5 or
                // type 19 for the same MMSI.
                vessel.setLength(length);
                vessel.setWidth(width);
                vessel.setDraft(draft);
                vessel.setLastUpdate(java.time.LocalDateTime.now());
                
                if (listener != null) {
                    listener.onAISVesselUpdated(vessel);
                }
                
                // The name shown comes from the shared vessel, so it is the one from an earlier
                // part A if one arrived.
                String vesselInfo = String.format(java.util.Locale.US, "Class B Static B: name='%s', callSign='%s', type=%s, L=%.1f, W=%.1f, D=%.1f", 
                    vessel.getVesselName() != null ? vessel.getVesselName() : "", callSign, getVesselType(shipType), length, width, draft);
                LogSender.logShipUpdate(String.valueOf(mmsi), vesselInfo);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка декодирования Static Data Report: " + e.getMessage(), e);
            LogSender.logAISParseError("Static Data Report decode exception", payload, "Exception: " + e.getMessage());
        }
    }
}
