// Stand-in for a Google Play services API token (play-services-base is not on the class path).
package com.google.android.gms.common.api;

public final class Api {
}
