// Stand-in for the older fused location API: same source as FusedLocationProviderClient.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.lastKnown(client.getContext());
    }
}
