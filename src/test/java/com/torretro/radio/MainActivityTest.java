/*
 * Robolectric tests that create MainActivity and check what it shows and what it asks of Android:
 * the start request for Servicio, the music stream volume, and the chooser and popup activities it
 * launches. No Servicio instance is ever built here; the intents asking for it are read from the
 * application's shadow, in the order they were queued. Work posted to the main looper, such as
 * volume observers and local broadcasts, runs only when a test calls idle(), so those tests idle
 * before reading the screen. The touch helper is shared with ServicioTest, which presses the same
 * buttons.
 */
package com.torretro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Sends a lone ACTION_DOWN at (0,0) with no matching ACTION_UP, so it fires only handlers that
	 * react to the press itself; an OnClickListener, which waits for the release, would not run.
	 */
	static void touch(View view)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void launchShowsBufferingAndStartsServicioOnce()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView title = activity.findViewById(R.id.titulo);
		assertEquals(activity.getString(R.string.titul), title.getText().toString());
		// The underline is checked through the paint flag, so it must be set on the TextView's
		// paint rather than through spans in the text.
		assertTrue((title.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		assertEquals(activity.getString(R.string.volumen), ((TextView) activity.findViewById(R.id.volume)).getText().toString());
		assertEquals(activity.getString(R.string.text_buffering), ((TextView) activity.findViewById(R.id.view_main_text_status)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_main_progress).getVisibility());
		// No service has run in this test, so the disabled play button, the enabled stop button
		// and the buffering text are set by the activity on launch, not by any report from
		// playback.
		assertTrue(!activity.playbtn.isEnabled() && activity.stopbtn.isEnabled());
		// getNextStartedService removes what it returns, so the null that follows shows that setup
		// asked to start Servicio exactly once.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Servicio.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void launchSendsNoSecondStartWhileServicioRuns()
	{
		// Lists Servicio as already running in ActivityManager's shadow; this is the only change
		// from the previous test, so the absence of any start request shows that launch consults
		// the running-service list.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(RuntimeEnvironment.getApplication(), Servicio.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		Robolectric.setupActivity(MainActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void volumeFollowsSeekBarAndOutsideChanges()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		SeekBar bar = activity.findViewById(R.id.seekBar);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// setProgress from code still reaches the SeekBar's change listener, with fromUser false,
		// so the activity must pass the value to STREAM_MUSIC without requiring a user touch.
		bar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The volume is changed from outside the screen, and the test then sends the settings
		// change notice for the music stream itself. idle() lets the activity's observer run on
		// the main looper and move the bar to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[AudioManager.STREAM_MUSIC]), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, bar.getProgress());
	}

	@Test
	public void destroyedScreenNoLongerFollowsVolumeOrServicio()
	{
		// setup() takes the activity through create, start, resume and visible, and destroy() then
		// ends it; the checks below expect its volume observer and broadcast receiver to be gone.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
		SeekBar bar = activity.findViewById(R.id.seekBar);
		int shown = bar.getProgress();
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, shown + 1, 0);
		// Raises the volume by one and sends a settings change notice; after destroy, neither this
		// nor the broadcast below may move the bar.
		activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		// A local broadcast with this action must leave the buttons as launch set them, with stop
		// still enabled.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("Ed.action.detiene"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, bar.getProgress());
		assertTrue(activity.stopbtn.isEnabled());
	}

	@Test
	public void shareOpensChooserWithShareText()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		touch(activity.sharebtn);
		// The share text goes out as a plain-text ACTION_SEND wrapped in a chooser, so the started
		// activity is the chooser and the send intent is read from its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.Share), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void internetOpensPopupWithWebLink()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		touch(activity.internetbtn);
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		// Builds the popup from the exact intent that MainActivity started, the way Android would
		// launch it.
		PopupActivity shown = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
		// The first child of the content frame is the root view of R.layout.popup, which must be
		// the link TextView itself for this cast to hold.
		TextView link = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		// The text must carry a URLSpan whose URL is urlweb; plain text with no span gives an
		// empty array, and urls[0] then throws.
		URLSpan[] urls = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		assertEquals(shown.getString(R.string.urlweb), urls[0].getURL());
	}
}
