// Stand-in for the Pilgrim SDK visit location type.
package com.foursquare.pilgrim;

public enum LocationType { VENUE }
