// Stand-in for the Pilgrim SDK test helper: hands a fake visit to the configured handler.
package com.foursquare.pilgrim;

import android.content.Context;

public class PilgrimNotificationTester {
    public static void fireTestVisit(Context context, Confidence confidence, LocationType type, boolean isDeparture) {
        PilgrimSdk sdk = PilgrimSdk.get();
        if (sdk != null && sdk.config.handler != null) {
            sdk.config.handler.handleVisit(context, new PilgrimSdkVisitNotification(confidence, type));
        }
    }
}
