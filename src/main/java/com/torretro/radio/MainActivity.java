/*
 * Drives the radio player screen. It starts the streaming service Servicio when the screen is
 * created, unless that service is already running. The play and stop buttons start and stop that
 * service through the shared reproducir intent. start() only switches the buttons and status to
 * the buffering state, while stop() also stops the service. Local broadcasts from Servicio drive
 * those same methods and the buffer progress bar. A content observer keeps the volume seek bar in
 * step with the music stream volume. The receiver and the observer are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.torretro.radio;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity
{
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	public ImageButton playbtn, stopbtn,sharebtn,internetbtn;
	public Intent reproducir;
	public boolean servicioActivo=false;
	private Handler uiHandler;
	private TextView txtStatus;
	private ProgressBar progress;
	private SettingsContentObserver mSettingsContentObserver;
	private ResponseReceiver receiver;

	/**
	 * Scans every running service and matches by fully qualified class name, so any running
	 * Servicio counts, however it was started.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		txtStatus = findViewById(R.id.view_main_text_status);
		progress = findViewById(R.id.view_main_progress);
		uiHandler = new Handler();

		TextView volumen = findViewById(R.id.volume);
		volumen.setText(R.string.volumen);

		mSettingsContentObserver = new SettingsContentObserver(new Handler());
		// Passing true also reports changes under descendant URIs, so any system-settings change
		// makes the observer re-read the music volume.
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );


		playbtn=findViewById(R.id.play);
		stopbtn=findViewById(R.id.stop);
		sharebtn=findViewById(R.id.share);
		internetbtn=findViewById(R.id.internet);
		// Makes the hardware volume keys adjust the music stream, the same stream the seek bar
		// controls, while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initControls();
		TextView titulo =findViewById(R.id.titulo);
		titulo.setText(R.string.titul);
		titulo.setPaintFlags(titulo.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);

		// These four action strings must match the ones Servicio broadcasts; an action missing
		// here is never delivered to the receiver.
		IntentFilter filter = new IntentFilter("Ed.action.Inicia");
		filter.addAction("Ed.action.buffer");
		filter.addAction("Ed.action.detiene");
		filter.addAction("Ed.action.Error");
		receiver = new ResponseReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Shows the buffering state at once because the service is either already running or
		// started just below; reproducir is not needed by start(), so calling it before the intent
		// exists is fine.
		start();
		servicioActivo=isMyServiceRunning(Servicio.class);
		reproducir=new Intent(getApplicationContext(),Servicio.class);
		if(!servicioActivo)
		{
			startService(reproducir);
		}
		playbtn.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each button acts on ACTION_DOWN and returns true to consume the gesture, so the
				// matching ACTION_UP also arrives and clears the pressed tint.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						playbtn.setColorFilter(Color.argb(125, 51, 51, 51));
						// Calling startService while the service runs still delivers a new
						// onStartCommand to it. A disabled view does not call its touch listener,
						// so start() disabling this button blocks repeat presses.
						startService(reproducir);
						start();
						return true;
					case MotionEvent.ACTION_UP:
						playbtn.clearColorFilter();
						return true;
					default:
						return false;
				}
			}
		});
		stopbtn.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						stopbtn.setColorFilter(Color.argb(125, 51, 51, 51));
						stop();
						return true;
					case MotionEvent.ACTION_UP:
						stopbtn.clearColorFilter();
						return true;
					default:
						return false;
				}
			}
		});
		sharebtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						sharebtn.setColorFilter(Color.argb(125, 51, 51, 51));
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, (String) getText(R.string.Share));
						startActivity(Intent.createChooser(sendIntent, "Share with"));
						return true;
					}
					case MotionEvent.ACTION_UP:
						sharebtn.clearColorFilter();
						return true;
					default:
						return false;
				}
			}
		});
		internetbtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						internetbtn.setColorFilter(Color.argb(125, 51, 51, 51));
						Intent popupIntent = new Intent().setClass(MainActivity.this, PopupActivity.class);
						startActivity(popupIntent);
						return true;
					}
					case MotionEvent.ACTION_UP:
						internetbtn.clearColorFilter();
						return true;
					default:
						return false;
				}
			}
		});
	}
	/**
	 * Sets up the volume seek bar so its range runs from 0 to the music stream maximum. Any
	 * exception is only printed, and onCreate goes on.
	 */
	private void initControls()
	{
		try
		{
			volumeSeekbar = findViewById(R.id.seekBar);
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Flags 0 change the volume without showing the system volume panel. This also
					// fires for programmatic setProgress calls from the observer, which writes
					// back the same value.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
    protected void onPause()
	{
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	public void start() {
		playbtn.setEnabled(false);
		stopbtn.setEnabled(true);
		// The grey tint marks play as unavailable while the stream buffers or plays; stop() swaps
		// the tint onto the stop button.
		playbtn.setColorFilter(Color.argb(125, 51, 51, 51));
		stopbtn.clearColorFilter();
		txtStatus.setText(R.string.text_buffering);
		progress.setVisibility(View.VISIBLE);
	}

	private void stop()
	{
		// Stopping the service makes Servicio.onDestroy stop its player.
		stopService(reproducir);
		playbtn.setEnabled(true);
		stopbtn.setEnabled(false);
		stopbtn.setColorFilter(Color.argb(125, 51, 51, 51));
		playbtn.clearColorFilter();
		txtStatus.setText(R.string.text_stopped);
		progress.setVisibility(View.INVISIBLE);
	}
	/**
	 * Maps each service broadcast action to a UI change. The private constructor means only this
	 * activity creates it.
	 */
	public class ResponseReceiver extends BroadcastReceiver{
		private ResponseReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "Ed.action.Inicia":
					start();
					break;
				case "Ed.action.detiene":
					stop();
					break;
				case "Ed.action.buffer":
					// A buffer broadcast must carry all three extras, because getExtras() is read
					// directly.
					final boolean isPlaying =  intent.getExtras().getBoolean("isplaying");
					final int audioBufferSizeMs = intent.getExtras().getInt("audioBufferSizeMs");
					final int audioBufferCapacityMs = intent.getExtras().getInt("audioBufferCapacityMs");
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							// Multiplying before dividing keeps integer precision. For example,
							// with max 100, size 750 and capacity 1500, 750*100/1500 gives 50;
							// dividing first would give 0.
							progress.setProgress(audioBufferSizeMs
									* progress.getMax() / audioBufferCapacityMs);

							// Until the player reports isPlaying, the status keeps the buffering
							// text that start() set.
							if (isPlaying) {
								txtStatus.setText(R.string.text_playing);
							}
						}
					});
					break;
				case "Ed.action.Error":
					stop();
					// Set after stop(), so the error text replaces the stopped text.
					txtStatus.setText(R.string.error);
					break;
				default:
					break;
			}

		}
	}
	/**
	 * Built with a Handler from onCreate, so onChange runs on the main thread and can touch the
	 * seek bar.
	 */
	private class SettingsContentObserver extends ContentObserver {

		SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i("RadioLog","Settings change detected");
			// Re-syncs the seek bar from the real stream volume, for example after a hardware
			// volume key press.
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}
}
