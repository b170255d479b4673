/*
 * Robolectric tests of playback from end to end. A local HttpServer serves a bundled AAC tone at
 * the port and path of urlradio, MainActivity requests Servicio, and the test builds that service
 * from the captured intent, because Robolectric does not start services itself. The player's
 * broadcasts reach the screen only when the main looper is idled, so waitForStatus polls by
 * sleeping and idling while the player runs on its own thread. Each test keeps the server and
 * controller in fields so that close can shut both down afterward; serve, tone, startServicio and
 * status are also used by Start.
 */
package com.torretro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest
{
	private HttpServer server;
	private ServiceController<Servicio> controller;

	/** Ends this test's player, whose broadcasts would otherwise reach the next test's screen. */
	@After
	public void close()
	{
		if (controller != null) controller.destroy();
		// stop(0) closes the server at once, without waiting for open exchanges, which frees the
		// port for the next test's serve.
		if (server != null) server.stop(0);
	}

	/** Serves the stream at urlradio, as the station's server would. */
	static HttpServer serve(Context context, final byte[] stream) throws IOException
	{
		// The server binds only localhost at urlradio's port, so the app reaches it only if
		// urlradio names this machine with an explicit port; with no port, getPort gives -1 and
		// the address constructor throws.
		URL url = new URL(context.getString(R.string.urlradio));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		// Handles only urlradio's path. The body length is sent up front and the exchange closes
		// after writing, so the player sees a plain end of stream; an empty stream would send
		// length 0, which HttpServer treats as chunked.
		server.createContext(url.getPath(), exchange -> {
			exchange.sendResponseHeaders(200, stream.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(stream);
			}
		});
		server.start();
		return server;
	}

	static byte[] tone() throws IOException
	{
		// Reads tone.aac from the test classpath root; if it is absent, the stream is null and
		// readAllBytes throws NullPointerException.
		try (InputStream in = ServicioTest.class.getResourceAsStream("/tone.aac")) {
			return in.readAllBytes();
		}
	}

	/** Plays Android's part: builds Servicio from the intent that the app started. */
	static ServiceController<Servicio> startServicio()
	{
		// Each call consumes one queued start request, and with nothing queued the intent is null;
		// startCommand passes flags 0 and start id 1.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(Servicio.class, intent).create().startCommand(0, 1);
	}

	static String status(MainActivity activity)
	{
		return ((TextView) activity.findViewById(R.id.view_main_text_status)).getText().toString();
	}

	/** Lets the player's broadcasts reach the screen until it shows the text. */
	static void waitForStatus(MainActivity activity, int text) throws InterruptedException
	{
		// Allows up to 500 rounds of 20 ms, about ten seconds. Each sleep gives the player thread
		// time, and each idle delivers what it posted to the main looper; after the last round the
		// assertion reports the last text shown.
		for (int i = 0; i < 500 && !status(activity).equals(activity.getString(text)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(activity.getString(text), status(activity));
	}

	private MainActivity play() throws Exception
	{
		server = serve(RuntimeEnvironment.getApplication(), tone());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The server must be up before Servicio starts. The controller is stored so that close can
		// destroy it even if a later assertion fails.
		controller = startServicio();
		waitForStatus(activity, R.string.text_playing);
		return activity;
	}

	private static void assertStopped(MainActivity activity)
	{
		assertEquals(activity.getString(R.string.text_stopped), status(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_main_progress).getVisibility());
		assertTrue(activity.playbtn.isEnabled() && !activity.stopbtn.isEnabled());
	}

	@Test
	public void playsOnLaunchWithForegroundNotification() throws Exception
	{
		MainActivity activity = play();
		// By the time playing shows, the progress bar has been moved off zero.
		assertTrue(((ProgressBar) activity.findViewById(R.id.view_main_progress)).getProgress() > 0);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals(activity.getString(R.string.text_playing), shadowOf(notification).getContentText().toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void stopStopsServicioAndPlayer() throws Exception
	{
		MainActivity activity = play();
		// Stop must ask Android to stop Servicio. The test then destroys the service as Android
		// would, and idles so that whatever it posts on the way down reaches the screen.
		MainActivityTest.touch(activity.stopbtn);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertStopped(activity);
	}

	@Test
	public void playAgainAfterStop() throws Exception
	{
		MainActivity activity = play();
		MainActivityTest.touch(activity.stopbtn);
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivityTest.touch(activity.playbtn);
		// Play shows buffering at once, before a new service instance exists; the next controller
		// stands in for the restarted Servicio.
		assertEquals(activity.getString(R.string.text_buffering), status(activity));
		controller = startServicio();
		waitForStatus(activity, R.string.text_playing);
	}

	@Test
	public void endOfStreamReturnsToStopped() throws Exception
	{
		MainActivity activity = play();
		// The tone is finite, so after it plays out the player ends on its own and the screen
		// returns to stopped with no button pressed.
		waitForStatus(activity, R.string.text_stopped);
		assertStopped(activity);
	}

	@Test
	public void unreachableStreamShowsError() throws Exception
	{
		// No server is started, so nothing answers at urlradio if its port is free. The connection
		// then fails, and the error text must show with play enabled again.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		controller = startServicio();
		waitForStatus(activity, R.string.error);
		assertTrue(activity.playbtn.isEnabled());
	}
}
