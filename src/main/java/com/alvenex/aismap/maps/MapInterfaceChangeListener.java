package com.alvenex.aismap.maps;

/**
 * Interface for components that need to be notified when the map interface changes
 */
public interface MapInterfaceChangeListener {
    /**
     * Receives both the old and new map interface on a switch.
     */
    void onMapInterfaceChanged(MapInterface oldInterface, MapInterface newInterface);
}
