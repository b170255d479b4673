/*
 * Plays the radio stream as a foreground service. Each start command creates a MultiPlayer for the
 * URL in resources and begins playback asynchronously. It also posts a notification that reopens
 * MainActivity. As the player's PlayerCallback, it turns start, buffer, stop and error events into
 * local broadcasts whose action strings MainActivity listens for. onDestroy stops the player held
 * in the multiPlayer field.
 */
package com.torretro.radio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class Servicio extends Service implements PlayerCallback
{
    MultiPlayer multiPlayer;
    String TAG="RadioLog";
    @Override
    public void onCreate()
    {
        Log.i(TAG,"Servicio creado...");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG,"Servicio iniciado...");
        // Passing this service as the callback routes the player's events to the methods below.
        multiPlayer=new MultiPlayer(this,700,1500);
        multiPlayer.playAsync((String)getText(R.string.urlradio));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses any existing pending intent for request code 0 and updates
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.text_playing))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        mBuilder.setContentIntent(pendingIntent);
        // Keeps the service in the foreground under notification id 1 while streaming.
        startForeground(1, mBuilder.build());
        // If the system kills the service, it is not recreated until started again.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onDestroy()
    {
        // Stops only the most recent player, since each start command replaces this field.
        multiPlayer.stop();
        Log.i(TAG,"Servicio destruido...");
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void playerStarted()
    {
        Log.i(TAG,"Suena...");
        Intent intent=new Intent("Ed.action.Inicia");
        intent.putExtra("extra",true);
        // LocalBroadcastManager delivers on the main thread, so the activity can update views even
        // when the player calls this from another thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.i(TAG,"Enviado");
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
    {
        // Sent on each buffer feed; the activity turns size over capacity into the progress bar
        // position.
        Intent intent=new Intent("Ed.action.buffer");
        intent.putExtra("isplaying",isPlaying);
        intent.putExtra("audioBufferSizeMs",audioBufferSizeMs);
        intent.putExtra("audioBufferCapacityMs",audioBufferCapacityMs);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void playerStopped(int perf)
    {
        Intent intent=new Intent("Ed.action.detiene");
        intent.putExtra("extra",true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.i(TAG,"detenido...");
    }
    @Override
    public void playerException(Throwable t)
    {
        Intent intent=new Intent("Ed.action.Error");
        intent.putExtra("isplaying",t);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.i(TAG,"Error...");
    }

    @Override
    public void playerMetadata(String key, String value) {}
    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {}
}
