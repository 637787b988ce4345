// Stand-in for a Pilgrim SDK backfill notification.
package com.foursquare.pilgrim;

public class PilgrimSdkBackfillNotification {
}
