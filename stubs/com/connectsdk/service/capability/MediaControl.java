/*
 * Unlike the Connect SDK interface, lacks stop, subscribePlayState and the capability-name
 * constants.
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Stand-in for the Connect SDK's MediaControl: the transport of what a TV plays.
 */
public interface MediaControl {
    enum PlayStateStatus {Unknown, Idle, Playing, Paused, Buffering, Finished}

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    interface DurationListener extends ResponseListener<Long> {
    }

    interface PositionListener extends ResponseListener<Long> {
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void getPosition(PositionListener listener);

    void getDuration(DurationListener listener);

    void getPlayState(PlayStateListener listener);
}
