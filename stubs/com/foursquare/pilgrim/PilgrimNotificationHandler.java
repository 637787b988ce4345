// Stand-in for the Pilgrim SDK notification handler.
package com.foursquare.pilgrim;

import android.content.Context;

public abstract class PilgrimNotificationHandler {
    public abstract void handleVisit(Context context, PilgrimSdkVisitNotification notification);

    public void handleBackfillVisit(Context context, PilgrimSdkBackfillNotification notification) {
    }
}
