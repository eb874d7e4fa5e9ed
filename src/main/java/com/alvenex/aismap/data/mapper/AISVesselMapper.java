/*
 * Copies every field the AISVessel model and its Room entity share, in both directions, and
 * returns null for null input. ETA and last-update times are stored as epoch milliseconds in the
 * device's default time zone. A stored 0 stands for a missing time, so a null time comes back as
 * null after a round trip.
 */
package com.alvenex.aismap.data.mapper;

import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.models.AISVessel;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class AISVesselMapper {

    public static AISVesselEntity toEntity(AISVessel vessel) {
        if (vessel == null) return null;

        // The constructor's current-time stamp is replaced further down by the model's lastUpdate,
        // so a model without one is stored as 0.
        AISVesselEntity entity = new AISVesselEntity(vessel.getMmsi());
        entity.vesselName = vessel.getVesselName();
        entity.callSign = vessel.getCallSign();
        entity.imo = vessel.getImo();
        entity.vesselType = vessel.getVesselType();

        entity.latitude = vessel.getLatitude();
        entity.longitude = vessel.getLongitude();
        entity.course = vessel.getCourse();
        entity.speed = vessel.getSpeed();
        entity.heading = vessel.getHeading();

        entity.length = vessel.getLength();
        entity.width = vessel.getWidth();
        entity.draft = vessel.getDraft();

        entity.destination = vessel.getDestination();
        entity.etaEpochMs = convertLocalDateTimeToEpochMs(vessel.getEta());

        entity.navigationalStatus = vessel.getNavigationalStatus();
        entity.positionAccuracy = vessel.isPositionAccuracy();
        entity.signalStrength = vessel.getSignalStrength();

        entity.vesselClass = vessel.getVesselClass();
        entity.vendorId = vessel.getVendorId();
        entity.lastSafetyMessage = vessel.getLastSafetyMessage();

        // A stamp of 0 sorts last in getAll and is removed by any deleteStale call with a positive
        // threshold.
        entity.lastUpdateEpochMs = convertLocalDateTimeToEpochMs(vessel.getLastUpdate());
        entity.isActive = vessel.isActive();
        entity.selected = vessel.isSelected();

        return entity;
    }

    public static AISVessel toModel(AISVesselEntity entity) {
        if (entity == null) return null;

        AISVessel vessel = new AISVessel(entity.mmsi);
        vessel.setVesselName(entity.vesselName);
        vessel.setCallSign(entity.callSign);
        vessel.setImo(entity.imo);
        vessel.setVesselType(entity.vesselType);

        vessel.setLatitude(entity.latitude);
        vessel.setLongitude(entity.longitude);
        vessel.setCourse(entity.course);
        vessel.setSpeed(entity.speed);
        vessel.setHeading(entity.heading);

        vessel.setLength(entity.length);
        vessel.setWidth(entity.width);
        vessel.setDraft(entity.draft);

        vessel.setDestination(entity.destination);
        // An ETA stored as 0 or less comes back as null.
        vessel.setEta(convertEpochMsToLocalDateTime(entity.etaEpochMs));

        vessel.setNavigationalStatus(entity.navigationalStatus);
        vessel.setPositionAccuracy(entity.positionAccuracy);
        vessel.setSignalStrength(entity.signalStrength);

        vessel.setVesselClass(entity.vesselClass);
        vessel.setVendorId(entity.vendorId);
        vessel.setLastSafetyMessage(entity.lastSafetyMessage);

        // A lastUpdate stored as 0 or less also comes back as null.
        vessel.setLastUpdate(convertEpochMsToLocalDateTime(entity.lastUpdateEpochMs));
        vessel.setActive(entity.isActive);
        vessel.setSelected(entity.selected);

        return vessel;
    }

    /**
     * Interprets the local time in the device's default zone. In a UTC zone, 1970-01-01T00:00
     * gives 0, which reads back as null.
     */
    private static long convertLocalDateTimeToEpochMs(LocalDateTime dateTime) {
        if (dateTime == null) return 0L;
        // Example: 12:00 local time in a UTC+2 zone gives the instant 10:00 UTC.
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static LocalDateTime convertEpochMsToLocalDateTime(long epochMs) {
        if (epochMs <= 0L) return null;
        // Uses the default zone at read time, so a value written in UTC+2 and read after the
        // device switches to UTC comes back two hours earlier in local time.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault());
    }
}
