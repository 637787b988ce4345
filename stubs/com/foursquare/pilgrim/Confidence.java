// Stand-in for the Pilgrim SDK visit confidence.
package com.foursquare.pilgrim;

public enum Confidence { HIGH }
