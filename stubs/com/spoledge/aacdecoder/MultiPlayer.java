/*
 * Stands in for the com.spoledge.aacdecoder library (an AAC stream decoder for Android with native
 * code), which no registry serves: it plays an ADTS AAC stream from a URL, decoded by the pure-Java
 * decoder of javasound-aac, through an AudioTrack on STREAM_MUSIC.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

public class MultiPlayer
{
    private final PlayerCallback callback;
    private final int startBufferMs;
    private final int audioBufferCapacityMs;
    private volatile boolean stopped;
    private Thread thread;

    /**
     * Playback starts once startBufferMs of audio are buffered; the track holds at most
     * audioBufferCapacityMs.
     */
    public MultiPlayer(PlayerCallback callback, int startBufferMs, int audioBufferCapacityMs)
    {
        this.callback = callback;
        this.startBufferMs = startBufferMs;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    /** Returns at once; the stream is read, decoded and played on a thread of its own. */
    public void playAsync(final String url)
    {
        stopped = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer");
        thread.start();
    }

    /** Ends the playing thread and waits for it, so that its playerStopped comes before any new start. */
    public void stop()
    {
        stopped = true;
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void play(String url)
    {
        AudioTrack track = null;
        long writtenBytes = 0, writtenMs = 0, decodeNanos = 0, playStart = 0;
        try (InputStream in = new BufferedInputStream(new URL(url).openStream())) {
            // Only ADTS AAC is demultiplexed here, so an MP3 stream ends in playerException,
            // unlike the library's MultiPlayer, which also plays MP3.
            ADTSDemultiplexer adts = new ADTSDemultiplexer(in);
            Decoder decoder = Decoder.create(adts.getDecoderInfo());
            SampleBuffer buffer = new SampleBuffer();
            buffer.setBigEndian(false);
            while (!stopped) {
                byte[] frame;
                try {
                    frame = adts.readNextFrame();
                } catch (EOFException end) {
                    break;
                }
                long decodeStart = System.nanoTime();
                decoder.decodeFrame(frame, buffer);
                decodeNanos += System.nanoTime() - decodeStart;
                // The decoder's output, not the ADTS header, gives rate and channels.
                int rate = buffer.getSampleRate(), frameBytes = 2 * buffer.getChannels();
                if (track == null) {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                            frameBytes == 2 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            (int) ((long) audioBufferCapacityMs * rate / 1000) * frameBytes, AudioTrack.MODE_STREAM);
                    callback.playerAudioTrackCreated(track);
                }
                byte[] pcm = buffer.getData();
                track.write(pcm, 0, pcm.length);
                writtenBytes += pcm.length;
                writtenMs = writtenBytes / frameBytes * 1000 / rate;
                if (playStart == 0 && writtenMs >= startBufferMs) {
                    track.play();
                    playStart = System.currentTimeMillis();
                    callback.playerStarted();
                }
                callback.playerPCMFeedBuffer(playStart != 0, bufferedMs(writtenMs, playStart), audioBufferCapacityMs);
            }
            // Lets what is buffered play out before the track stops.
            while (!stopped && playStart != 0 && bufferedMs(writtenMs, playStart) > 0) {
                Thread.sleep(20);
            }
        } catch (Exception e) {
            release(track);
            callback.playerException(e);
            return;
        }
        release(track);
        // Time spent decoding, as a percentage of the audio decoded.
        callback.playerStopped((int) (decodeNanos / 10000 / Math.max(1, writtenMs)));
    }

    /** Audio written to the track and not yet played, by the clock since playback started. */
    private int bufferedMs(long writtenMs, long playStart)
    {
        long playedMs = playStart == 0 ? 0 : System.currentTimeMillis() - playStart;
        return (int) Math.max(0, Math.min(audioBufferCapacityMs, writtenMs - playedMs));
    }

    private static void release(AudioTrack track)
    {
        if (track != null) {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.stop();
            track.release();
        }
    }
}
