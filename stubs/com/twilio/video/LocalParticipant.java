// Stand-in for Twilio Video: this device's participant; publishing reaches the other participants of its room.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    private final String identity;
    final List<LocalVideoTrack> tracks = new ArrayList<>();
    Room room;

    LocalParticipant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Peers in this process see the track at once, and only while connected, unlike Twilio Video,
     * which signals through its service.
     */
    public boolean publishTrack(LocalVideoTrack track) {
        if (tracks.contains(track)) {
            return false;
        }
        tracks.add(track);
        track.participant = this;
        for (RemoteParticipant rp : views()) {
            rp.published(track);
        }
        return true;
    }

    public boolean unpublishTrack(LocalVideoTrack track) {
        if (!tracks.remove(track)) {
            return false;
        }
        track.participant = null;
        for (RemoteParticipant rp : views()) {
            rp.unpublished(track);
        }
        return true;
    }

    /** How the other participants in the room see this one. */
    List<RemoteParticipant> views() {
        List<RemoteParticipant> out = new ArrayList<>();
        if (room != null && room.state == Room.State.CONNECTED) {
            for (Room p : Video.peers(room)) {
                RemoteParticipant rp = p.remoteFor(this);
                if (rp != null) {
                    out.add(rp);
                }
            }
        }
        return out;
    }
}
