/*
 * A manual runner written as a test, which reuses ServicioTest's helpers and takes an enabled play
 * button as the sign that playback has ended or failed. Each round sleeps 20 ms and idles the main
 * looper so the player's broadcasts land. A line is printed only when the status text or the shown
 * percentage changes.
 */
package com.torretro.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric: serves the file given by -Dstream (the test tone
 * when none) at urlradio, launches MainActivity, plays the Servicio that it starts and prints the
 * screen's status until playback ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		String file = System.getProperty("stream");
		HttpServer server = ServicioTest.serve(RuntimeEnvironment.getApplication(),
				file == null ? ServicioTest.tone() : Files.readAllBytes(Paths.get(file)));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ProgressBar progress = activity.findViewById(R.id.view_main_progress);
		System.out.println(ServicioTest.status(activity));
		ServicioTest.startServicio();
		String shown = "";
		// There is no time limit: if play never becomes enabled again, the loop never ends.
		while (!activity.playbtn.isEnabled()) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			String now = ServicioTest.status(activity)
					+ (progress.getVisibility() == View.VISIBLE ? " " + progress.getProgress() + "%" : "");
			if (!now.equals(shown)) System.out.println(shown = now);
		}
		server.stop(0);
	}
}
