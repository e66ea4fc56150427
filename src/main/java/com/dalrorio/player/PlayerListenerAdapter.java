package com.dalrorio.player;

/**
 * What a Player tells; override what is needed. Calls come from the player's own thread.
 */
public class PlayerListenerAdapter {
    /** The stream has ended. */
    public void onPlaybackCompleted() {
    }

    /** One decoded frame: RGBA (w x h x 4 bytes) or NV21 (w x h x 3 / 2 bytes). */
    public void onFrameAvailable(int width, int height, byte[] data) {
    }
}
