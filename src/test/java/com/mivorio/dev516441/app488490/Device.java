/*
 * A Device starts the station server, points java.io.tmpdir at the app's cache directory and
 * routes service binding to its two shared controllers. run then drains the main looper and the
 * started-service queue until both are empty, and stop undoes the setup. Each command goes to the
 * same controller, so the services keep their state across commands.
 */
package com.mivorio.dev516441.app488490;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stationserver.StationServer;

/**
 * Plays Android's part for the screens under Robolectric: serves a stations folder on port 8431,
 * binds the screens to one AudioService and one AudioCacheService, runs each service they start on
 * this thread, runs AsyncTasks at once and plays every stream as a 5 s track (Robolectric's
 * MediaPlayer does not fetch it).
 */
final class Device
{
	/**
	 * Relative to the working directory, so runs must start from the project folder.
	 */
	static final File STATIONS = new File("stubs/station-server/stations");

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	/** the actions of the service commands run, in order */
	final List<String> commands = new ArrayList<>();
	/**
	 * The value from before construction, which stop puts back.
	 */
	private final String tmpdir = System.getProperty("java.io.tmpdir");
	private StationServer server;

	Device(File stations) throws Exception
	{
		serve(stations);
		// As Android does when the app's process starts; the audio cache keeps its files there.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// AsyncTasks run synchronously on the calling thread, so their results are in place when
		// execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Any bind to AudioService gets this binder, whatever the intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
		Intent cacheBind = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, app, AudioCacheService.class);
		// The cache service's binder is registered for this START intent in particular.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.get().onBind(cacheBind));
	}

	/** From now on the station server serves this folder. */
	void serve(File stations) throws Exception
	{
		if (server != null)
			server.stop();
		// Another build on this machine may hold the port for a while.
		for (int tries = 1; ; tries++)
		{
			try
			{
				server = new StationServer(stations, StationServer.DEFAULT_PORT);
				break;
			}
			catch (java.net.BindException e)
			{
				if (tries == 60)
					throw e;
				Thread.sleep(500);
			}
		}
		server.start();
	}

	void stop()
	{
		server.stop();
		audio.destroy();
		cache.destroy();
		// Clears the static map so a later Device starts without it.
		AudioCacheService.putCache("audio_cache.dat", null);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/** Lets the app run until it waits for nothing: what is posted to the main thread, and each service started. */
	void run() throws Exception
	{
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Idles first, so work posted before run, which may start services, is done before the
		// queue is read.
		shadowMainLooper().idle();
		// The looper is idled after each command, so services that command starts join the queue
		// and run in this same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowMainLooper().idle())
		{
			commands.add(intent.getAction());
			String name = intent.getComponent().getClassName();
			// The two bound services go to their shared controllers so their state lasts; any
			// other service is an IntentService, built afresh and handled by reflection on this
			// thread.
			if (name.equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.withIntent(intent).startCommand(0, 1);
			else
				handle.invoke(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
		}
	}

	/** Opens the home, taps its entry at position and runs the screen that opens. */
	ActivityController<? extends Activity> openFromHome(int position) throws Exception
	{
		// A fresh home on each call; the click's next started activity names the screen to build.
		ListView stations = homeList(Robolectric.buildActivity(HomeActivity.class).setup().get());
		stations.performItemClick(null, position, position);
		Intent intent = shadowOf((Activity) stations.getContext()).getNextStartedActivity();
		// setup takes the screen through create, start and resume, and run then handles what it
		// asked for.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		run();
		return screen;
	}

	static ListView homeList(HomeActivity home)
	{
		// The home's list is the first child of its content view.
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The text of each shown TextView (buttons too) and the description of each other shown view that has one. */
	static List<String> shownTexts(View view, List<String> texts)
	{
		// A hidden view is skipped along with all its children.
		if (!view.isShown())
			return texts;
		// An empty TextView adds nothing; a content description is used only for views that are
		// not TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		else if (!(view instanceof TextView) && view.getContentDescription() != null)
			texts.add("[" + view.getContentDescription() + "]");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			shownTexts(((ViewGroup) view).getChildAt(i), texts);
		return texts;
	}
}
