// Stand-in for Twilio Video: one participant's view of an in-memory room.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private final String name;
    private final LocalParticipant local;
    private final Listener listener;
    final List<RemoteParticipant> remotes = new ArrayList<>();
    State state = State.CONNECTING;

    Room(String name, LocalParticipant local, Listener listener) {
        this.name = name;
        this.local = local;
        this.listener = listener;
        if (local != null) {
            local.room = this;
        }
    }

    public String getName() {
        return name;
    }

    public LocalParticipant getLocalParticipant() {
        return local;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remotes);
    }

    public State getState() {
        return state;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        List<Room> all = Video.rooms.get(name);
        if (all != null) {
            all.remove(this);
            if (all.isEmpty()) {
                Video.rooms.remove(name);
            }
            for (Room p : all) {
                RemoteParticipant rp = p.remoteFor(local);
                if (rp != null) {
                    p.remotes.remove(rp);
                    Video.post(() -> p.listener.onParticipantDisconnected(p, rp));
                }
            }
        }
        Video.post(() -> listener.onDisconnected(this, null));
    }

    /** Runs posted from Video.connect: both sides learn of each other, then their video tracks are published and subscribed. */
    void join() {
        if (state != State.CONNECTING) {
            return;
        }
        state = State.CONNECTED;
        List<Room> peers = Video.peers(this);
        for (Room p : peers) {
            remotes.add(new RemoteParticipant(p.local, true));
        }
        Video.rooms.computeIfAbsent(name, k -> new ArrayList<>()).add(this);
        listener.onConnected(this);
        for (RemoteParticipant rp : remotes) {
            rp.subscribeAll();
        }
        for (Room p : peers) {
            RemoteParticipant rp = new RemoteParticipant(local, false);
            p.remotes.add(rp);
            p.listener.onParticipantConnected(p, rp);
            // A participant that joins later publishes its tracks after it is announced.
            for (LocalVideoTrack t : local.tracks) {
                rp.published(t);
            }
        }
    }

    RemoteParticipant remoteFor(LocalParticipant lp) {
        for (RemoteParticipant rp : remotes) {
            if (rp.source == lp) {
                return rp;
            }
        }
        return null;
    }

    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    /**
     * The stub never calls onReconnecting, onReconnected, onRecordingStarted or
     * onRecordingStopped, whereas Twilio Video fires them when the connection drops and when
     * recording changes.
     */
    public interface Listener {
        default void onConnected(Room room) {}
        default void onConnectFailure(Room room, TwilioException e) {}
        default void onReconnecting(Room room, TwilioException e) {}
        default void onReconnected(Room room) {}
        default void onDisconnected(Room room, TwilioException e) {}
        default void onParticipantConnected(Room room, RemoteParticipant participant) {}
        default void onParticipantDisconnected(Room room, RemoteParticipant participant) {}
        default void onRecordingStarted(Room room) {}
        default void onRecordingStopped(Room room) {}
    }
}
