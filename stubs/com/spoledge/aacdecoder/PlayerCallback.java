/*
 * Stands in for the com.spoledge.aacdecoder library (an AAC stream decoder for Android with native
 * code), which no registry serves: the callback that MultiPlayer reports to.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback
{
    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int perf);

    void playerException(Throwable t);

    /**
     * The MultiPlayer stub never calls this, while the library reports stream metadata through it.
     */
    void playerMetadata(String key, String value);

    void playerAudioTrackCreated(AudioTrack audioTrack);
}
