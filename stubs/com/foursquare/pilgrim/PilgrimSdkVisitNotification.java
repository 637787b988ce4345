// Stand-in for a Pilgrim SDK visit notification.
package com.foursquare.pilgrim;

public class PilgrimSdkVisitNotification {
    private final Confidence confidence;
    private final LocationType locationType;

    PilgrimSdkVisitNotification(Confidence confidence, LocationType locationType) {
        this.confidence = confidence;
        this.locationType = locationType;
    }

    @Override
    public String toString() {
        return "Visit{" + confidence + ", " + locationType + "}";
    }
}
