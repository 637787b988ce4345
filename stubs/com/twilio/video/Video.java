// Stand-in for Twilio Video: in-memory rooms in this process; the token "video:<room>:<identity>" names room and participant.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Video {
    /** Connected rooms (one Room per participant) by room name; used on the main thread only. */
    static final Map<String, List<Room>> rooms = new HashMap<>();

    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        String t = options.token;
        int i = t == null ? -1 : t.lastIndexOf(':');
        if (t == null || !t.startsWith("video:") || i <= 6 || i == t.length() - 1) {
            Room failed = new Room("", null, listener);
            failed.state = Room.State.DISCONNECTED;
            post(() -> listener.onConnectFailure(failed, new TwilioException("Invalid Access Token")));
            return failed;
        }
        Room room = new Room(t.substring(6, i), new LocalParticipant(t.substring(i + 1)), listener);
        for (LocalVideoTrack track : options.videoTracks) {
            room.getLocalParticipant().publishTrack(track);
        }
        post(room::join);
        return room;
    }

    /** Forgets every room (between tests). */
    public static void reset() {
        rooms.clear();
    }

    static List<Room> peers(Room room) {
        List<Room> all = rooms.get(room.getName());
        List<Room> peers = all == null ? new ArrayList<>() : new ArrayList<>(all);
        peers.remove(room);
        return peers;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
