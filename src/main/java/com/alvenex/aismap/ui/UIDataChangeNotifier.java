package com.alvenex.aismap.ui;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

/**
 * Извещения об изменениях данных для рендеринга UI,
 * чтобы контроллеры могли просить обновления UI.
 */
public interface UIDataChangeNotifier {
    /**
     * Own-vessel callbacks get the whole Vessel, while path changes and AIS removal pass only the
     * id.
     */
    void onVesselPositionChanged(Vessel ownVessel);
    void onGPSQualityChanged(Vessel ownVessel);
    void onVesselPathChanged(String aisId);
    void onAISVesselChanged(AISVessel aisVessel);
    void onAISVesselRemoved(String aisId);
    void onCompassUpdate(float normalizedHeading);
    void onRequestCenterMap(double latitude, double longitude);
}
