/*
 * Holds the latest known state of one AIS aid to navigation: identity, type code, position, size,
 * position-fix flags and a last-update timestamp. Numeric codes are turned into readable text: the
 * aid type text is stored whenever setAidType runs, while the epfdType text is built on each call.
 * Timestamp checks compare lastUpdate with the current clock against minute thresholds passed in
 * by the caller, so the same object can be judged stale or due for removal under different
 * settings. Only the constructors, updatePosition and setLastUpdate change lastUpdate; the other
 * setters leave it alone.
 */
package com.alvenex.aismap.models;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Модель данных для AIS навигационных средств (Type 21)
 */
public class AISNavigationAid {
    
    private String mmsi;
    private String aidName;
    private int aidType;
    /**
     * Filled by setAidType, so it matches the type code as of the last setAidType call; a later
     * setAidTypeDescription can overwrite it until setAidType runs again.
     */
    private String aidTypeDescription;
    private double latitude;
    private double longitude;
    private boolean positionAccuracy; // true = DGPS, false = GPS (unaugmented)
    /**
     * Either set directly or computed from the dimRef fields by calculateDimensionsFromRefs, which
     * replaces whatever was set before.
     */
    private double length;
    private double width;
    private double draft;
    private int epfdType;
    private int utcSecond;
    private boolean offPositionIndicator;
    private int regionalReserved;
    private boolean raimFlag;
    /**
     * Basis for isDataStale, shouldBeRemoved and getMinutesSinceLastUpdate; all three read it
     * against LocalDateTime.now().
     */
    private LocalDateTime lastUpdate;
    /**
     * Starts true in the constructor and changes only through setActive; none of the staleness
     * checks here update it.
     */
    private boolean isActive;
    
    // Дополнительные поля для размеров
    private int dimRefA; // доля длины от носа (метры)
    private int dimRefB; // доля длины от кормы  
    private int dimRefC; // доля ширины от линии ЦП
    private int dimRefD; // доля ширины от линии ЦП
    
    /**
     * UI selection state kept on the model; it has no effect on any other method in this class.
     */
    private boolean selected; // Флаг выбора объекта
    
    public AISNavigationAid() {
        // Setting the timestamp at creation makes the age checks count from construction until the
        // first real update arrives.
        this.lastUpdate = LocalDateTime.now();
        this.isActive = true;
    }
    
    public AISNavigationAid(String mmsi) {
        // Chains to the no-argument constructor so lastUpdate and isActive get the same defaults.
        this();
        this.mmsi = mmsi;
    }
    
    // Геттеры и сеттеры
    public String getMmsi() { return mmsi; }
    public void setMmsi(String mmsi) { this.mmsi = mmsi; }
    
    public String getAidName() { return aidName; }
    public void setAidName(String aidName) { this.aidName = aidName; }
    
    public int getAidType() { return aidType; }
    public void setAidType(int aidType) { 
        this.aidType = aidType;
        // Keeps the stored description in step with the code, e.g. setAidType(13) stores "Beacon,
        // Port hand".
        this.aidTypeDescription = getAidTypeDescription(aidType);
    }
    
    public String getAidTypeDescription() { return aidTypeDescription; }
    public void setAidTypeDescription(String aidTypeDescription) { this.aidTypeDescription = aidTypeDescription; }
    
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    
    public boolean isPositionAccuracy() { return positionAccuracy; }
    public void setPositionAccuracy(boolean positionAccuracy) { this.positionAccuracy = positionAccuracy; }
    
    public double getLength() { return length; }
    public void setLength(double length) { this.length = length; }
    
    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
    
    public double getDraft() { return draft; }
    public void setDraft(double draft) { this.draft = draft; }
    
    public int getDimRefA() { return dimRefA; }
    public void setDimRefA(int dimRefA) { this.dimRefA = dimRefA; }
    
    public int getDimRefB() { return dimRefB; }
    public void setDimRefB(int dimRefB) { this.dimRefB = dimRefB; }
    
    public int getDimRefC() { return dimRefC; }
    public void setDimRefC(int dimRefC) { this.dimRefC = dimRefC; }
    
    public int getDimRefD() { return dimRefD; }
    public void setDimRefD(int dimRefD) { this.dimRefD = dimRefD; }
    
    public int getEpfdType() { return epfdType; }
    public void setEpfdType(int epfdType) { this.epfdType = epfdType; }
    
    public int getUtcSecond() { return utcSecond; }
    public void setUtcSecond(int utcSecond) { this.utcSecond = utcSecond; }
    
    public boolean isOffPositionIndicator() { return offPositionIndicator; }
    public void setOffPositionIndicator(boolean offPositionIndicator) { this.offPositionIndicator = offPositionIndicator; }
    
    public int getRegionalReserved() { return regionalReserved; }
    public void setRegionalReserved(int regionalReserved) { this.regionalReserved = regionalReserved; }
    
    public boolean isRaimFlag() { return raimFlag; }
    public void setRaimFlag(boolean raimFlag) { this.raimFlag = raimFlag; }
    
    public LocalDateTime getLastUpdate() { return lastUpdate; }
    public void setLastUpdate(LocalDateTime lastUpdate) { this.lastUpdate = lastUpdate; }
    
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { isActive = active; }
    
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    
    /**
     * Обновляет позицию навигационного средства
     */
    public void updatePosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Refreshes the timestamp together with the coordinates; setLatitude and setLongitude
        // alone do not.
        this.lastUpdate = LocalDateTime.now();
    }
    
    /**
     * Проверяет, устарели ли данные (warning threshold настраивается)
     */
    public boolean isDataStale(int warningMinutes) {
        // True only when lastUpdate is strictly earlier than now minus the threshold. With
        // warningMinutes 5 and lastUpdate 10:00, at 10:06 the cutoff 10:01 is after 10:00, so
        // stale; at exactly 10:05 the cutoff equals lastUpdate and the result is false.
        return LocalDateTime.now().minusMinutes(warningMinutes).isAfter(lastUpdate);
    }
    
    /**
     * Проверяет, нужно ли удалить объект (remove threshold настраивается)
     */
    public boolean shouldBeRemoved(int removeMinutes) {
        // Same comparison as isDataStale with a separate threshold, so the caller decides the
        // order of warning and removal by the values it passes.
        return LocalDateTime.now().minusMinutes(removeMinutes).isAfter(lastUpdate);
    }
    
    /**
     * Возвращает количество минут с последнего обновления
     */
    public long getMinutesSinceLastUpdate() {
        // toMinutes truncates, so 4 minutes 59 seconds gives 4; a lastUpdate set in the future
        // yields a negative count.
        return Duration.between(lastUpdate, LocalDateTime.now()).toMinutes();
    }
    
    /**
     * Возвращает описание типа электронной системы определения позиции
     */
    public String getEpfdTypeDescription() {
        // Codes 8 to 15 map to "Not used"; negative values and anything above 15 fall to
        // "Unknown".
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
            default: return "Unknown";
        }
    }
    
    /**
     * Возвращает описание типа навигационного средства
     */
    private String getAidTypeDescription(int aidType) {
        // Code 4 is reserved. Every value outside 0 to 31 falls to the default text.
        switch (aidType) {
            case 0: return "Default, type not specified";
            case 1: return "Reference point";
            case 2: return "RACON (radar transponder marking a navigation hazard)";
            case 3: return "Fixed structure off shore, such as oil platforms, wind farms, rigs";
            case 4: return "Spare, Reserved for future use";
            case 5: return "Light, without sectors";
            case 6: return "Light, with sectors";
            case 7: return "Leading Light Front";
            case 8: return "Leading Light Rear";
            case 9: return "Beacon, Cardinal N";
            case 10: return "Beacon, Cardinal E";
            case 11: return "Beacon, Cardinal S";
            case 12: return "Beacon, Cardinal W";
            case 13: return "Beacon, Port hand";
            case 14: return "Beacon, Starboard hand";
            case 15: return "Beacon, Preferred Channel port hand";
            case 16: return "Beacon, Preferred Channel starboard hand";
            case 17: return "Beacon, Isolated danger";
            case 18: return "Beacon, Safe water";
            case 19: return "Beacon, Special mark";
            case 20: return "Cardinal Mark N";
            case 21: return "Cardinal Mark E";
            case 22: return "Cardinal Mark S";
            case 23: return "Cardinal Mark W";
            case 24: return "Port hand Mark";
            case 25: return "Starboard hand Mark";
            case 26: return "Preferred Channel port hand";
            case 27: return "Preferred Channel starboard hand";
            case 28: return "Isolated danger";
            case 29: return "Safe water";
            case 30: return "Special mark";
            case 31: return "Light Vessel / LANBY / Rigs";
            default: return "Unknown Aid-to-Navigation";
        }
    }
    
    /**
     * Вычисляет размеры из reference points
     */
    public void calculateDimensionsFromRefs() {
        // Length is the sum of the bow and stern distances and width the sum of the two side
        // distances, e.g. A=10, B=5, C=3, D=2 gives length 15 and width 5.
        this.length = dimRefA + dimRefB;
        this.width = dimRefC + dimRefD;
    }
    
    /**
     * Проверяет, является ли это кардинальной меткой
     */
    public boolean isCardinalMark() {
        // Covers only the cardinal marks 20 to 23. The cardinal beacons 9 to 12 are not counted.
        return aidType >= 20 && aidType <= 23;
    }
    
    /**
     * Проверяет, является ли это огнем
     */
    public boolean isLight() {
        // Covers codes 5 to 8, which include the leading lights. Code 31 is not counted as a
        // light.
        return aidType >= 5 && aidType <= 8;
    }
    
    /**
     * Проверяет, является ли это фиксированной структурой
     */
    public boolean isFixedStructure() {
        // Code 31 also counts here, so an object of that type is a fixed structure but not a light
        // under isLight.
        return aidType == 3 || aidType == 31; // Fixed structure или Light Vessel
    }
    
    @Override
    public String toString() {
        // Prints only identity, type, position and the three dimensions; flags, dimRef values and
        // timestamps are left out.
        return "AISNavigationAid{" +
                "mmsi='" + mmsi + '\'' +
                ", name='" + aidName + '\'' +
                ", type=" + aidType + " (" + aidTypeDescription + ")" +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", L=" + length +
                ", W=" + width +
                ", D=" + draft +
                '}';
    }
}
