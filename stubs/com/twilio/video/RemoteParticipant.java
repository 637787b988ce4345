// Stand-in for Twilio Video: another participant of the room, as seen from this device.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RemoteParticipant implements Participant {
    final LocalParticipant source;
    private final List<RemoteVideoTrackPublication> publications = new ArrayList<>();
    private Listener listener;

    /** withTracks: the participant was in the room before this device joined, so its tracks are listed at once. */
    RemoteParticipant(LocalParticipant source, boolean withTracks) {
        this.source = source;
        if (withTracks) {
            for (LocalVideoTrack t : source.tracks) {
                publications.add(new RemoteVideoTrackPublication(t));
            }
        }
    }

    @Override
    public String getIdentity() {
        return source.getIdentity();
    }

    @Override
    public List<RemoteVideoTrackPublication> getVideoTracks() {
        return new ArrayList<>(publications);
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return getVideoTracks();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void subscribeAll() {
        for (RemoteVideoTrackPublication pub : publications) {
            subscribe(pub);
        }
    }

    void published(LocalVideoTrack track) {
        RemoteVideoTrackPublication pub = new RemoteVideoTrackPublication(track);
        publications.add(pub);
        emit(l -> l.onVideoTrackPublished(this, pub));
        subscribe(pub);
    }

    /** The track is subscribed a moment after it is listed, as on the real service. */
    private void subscribe(RemoteVideoTrackPublication pub) {
        Video.post(pub::subscribe);
        emit(l -> l.onVideoTrackSubscribed(this, pub, pub.getRemoteVideoTrack()));
    }

    void unpublished(LocalVideoTrack track) {
        RemoteVideoTrackPublication pub = find(track);
        if (pub != null) {
            publications.remove(pub);
            emit(l -> {
                l.onVideoTrackUnsubscribed(this, pub, pub.getRemoteVideoTrack());
                l.onVideoTrackUnpublished(this, pub);
            });
        }
    }

    void enabled(LocalVideoTrack track, boolean enabled) {
        RemoteVideoTrackPublication pub = find(track);
        if (pub != null) {
            emit(l -> {
                if (enabled) {
                    l.onVideoTrackEnabled(this, pub);
                } else {
                    l.onVideoTrackDisabled(this, pub);
                }
            });
        }
    }

    private RemoteVideoTrackPublication find(LocalVideoTrack track) {
        for (RemoteVideoTrackPublication pub : publications) {
            if (pub.source == track) {
                return pub;
            }
        }
        return null;
    }

    /** Posts the event to whichever listener is set when it runs. */
    private void emit(Consumer<Listener> event) {
        Video.post(() -> {
            if (listener != null) {
                event.accept(listener);
            }
        });
    }

    /**
     * The stub never calls the audio or data callbacks, since it emits only video events, whereas
     * Twilio Video fires them for a participant's audio and data tracks.
     */
    public interface Listener {
        default void onAudioTrackPublished(RemoteParticipant p, RemoteAudioTrackPublication pub) {}
        default void onAudioTrackSubscribed(RemoteParticipant p, RemoteAudioTrackPublication pub, RemoteAudioTrack track) {}
        default void onAudioTrackSubscriptionFailed(RemoteParticipant p, RemoteAudioTrackPublication pub, TwilioException e) {}
        default void onAudioTrackUnpublished(RemoteParticipant p, RemoteAudioTrackPublication pub) {}
        default void onAudioTrackUnsubscribed(RemoteParticipant p, RemoteAudioTrackPublication pub, RemoteAudioTrack track) {}
        default void onAudioTrackEnabled(RemoteParticipant p, RemoteAudioTrackPublication pub) {}
        default void onAudioTrackDisabled(RemoteParticipant p, RemoteAudioTrackPublication pub) {}
        default void onVideoTrackPublished(RemoteParticipant p, RemoteVideoTrackPublication pub) {}
        default void onVideoTrackSubscribed(RemoteParticipant p, RemoteVideoTrackPublication pub, RemoteVideoTrack track) {}
        default void onVideoTrackSubscriptionFailed(RemoteParticipant p, RemoteVideoTrackPublication pub, TwilioException e) {}
        default void onVideoTrackUnpublished(RemoteParticipant p, RemoteVideoTrackPublication pub) {}
        default void onVideoTrackUnsubscribed(RemoteParticipant p, RemoteVideoTrackPublication pub, RemoteVideoTrack track) {}
        default void onVideoTrackEnabled(RemoteParticipant p, RemoteVideoTrackPublication pub) {}
        default void onVideoTrackDisabled(RemoteParticipant p, RemoteVideoTrackPublication pub) {}
        default void onDataTrackPublished(RemoteParticipant p, RemoteDataTrackPublication pub) {}
        default void onDataTrackSubscribed(RemoteParticipant p, RemoteDataTrackPublication pub, RemoteDataTrack track) {}
        default void onDataTrackSubscriptionFailed(RemoteParticipant p, RemoteDataTrackPublication pub, TwilioException e) {}
        default void onDataTrackUnpublished(RemoteParticipant p, RemoteDataTrackPublication pub) {}
        default void onDataTrackUnsubscribed(RemoteParticipant p, RemoteDataTrackPublication pub, RemoteDataTrack track) {}
    }
}
