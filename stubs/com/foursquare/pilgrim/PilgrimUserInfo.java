// Stand-in for the Pilgrim SDK user info: a string map.
package com.foursquare.pilgrim;

import java.util.HashMap;

public class PilgrimUserInfo extends HashMap<String, String> {
}
