package com.alvenex.aismap.maps;

/**
 * Abstract base class for markers that provides common interface and lifecycle management
 */
public abstract class MarkerWrapper {
    /**
     * Lifetime counts from construction and markUpdated never extends it, so every marker expires
     * 5000 ms after creation however often it is updated.
     */
    private static final long MARKER_LIFETIME = 5000L; // 5 seconds
    private static final long UPDATE_THROTTLE = 200L; // 200ms between updates
    
    protected String id;
    protected boolean isActive;
    protected long creationTime;
    protected long lastUpdateTime;
    
    public MarkerWrapper(String id) {
        this.id = id;
        this.isActive = true;
        this.creationTime = System.currentTimeMillis();
        // Starting lastUpdateTime at creation makes shouldUpdate return false for the first 200 ms
        // of a new marker.
        this.lastUpdateTime = creationTime;
    }
    
    /**
     * Checks if the marker should be updated based on time throttling
     */
    public boolean shouldUpdate() {
        long currentTime = System.currentTimeMillis();
        // True once 200 ms have passed since the last markUpdated call. Callers must call
        // markUpdated after updating, or this stays true.
        return (currentTime - lastUpdateTime) >= UPDATE_THROTTLE;
    }
    
    /**
     * Checks if the marker has expired and should be removed
     */
    public boolean isExpired() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - creationTime) >= MARKER_LIFETIME;
    }
    
    /**
     * Marks the marker as updated
     */
    public void markUpdated() {
        lastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * Checks if the marker is still active
     */
    public boolean isActive() {
        // Both conditions must hold. Nothing here sets the flag back to true, and expiry applies
        // even to a marker that was never deactivated.
        return isActive && !isExpired();
    }
    
    /**
     * Marks the marker as inactive
     */
    public void deactivate() {
        this.isActive = false;
    }
    
    /**
     * Updates the marker position - to be implemented by subclasses
     */
    public abstract void updatePosition(double latitude, double longitude);
    
    /**
     * Updates the marker icon - to be implemented by subclasses
     */
    public abstract void updateIcon();
    
    /**
     * Updates the marker's course/rotation - to be implemented by subclasses
     */
    public abstract void updateCourse(double course);
    
    /**
     * Removes the marker from the map - to be implemented by subclasses
     */
    public abstract void remove();
    
    /**
     * Sets the click listener for the marker - to be implemented by subclasses
     */
    public abstract void setClickListener(Runnable callback);
    
    /**
     * Gets the marker ID
     */
    public String getId() {
        return id;
    }
    
    /**
     * Checks if the marker object is valid - to be implemented by subclasses
     */
    public abstract boolean isValid();
}
