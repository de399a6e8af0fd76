/*
 * Drives AudioCacheService under Robolectric against a local StationServer that serves a temporary
 * folder. Each test starts a fresh service on the map file MAP and collects the status broadcasts
 * in states. runStartedServices runs the IntentServices the service starts on this thread and
 * idles the main looper after each one, so their broadcasts arrive.
 */
package com.mivorio.dev516441.app488490;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * A relative path, so the copy of the WAV only works when the run starts from the project
	 * directory.
	 */
	private static final String STATION = "stubs/station-server/stations/Radio114309";
	private static final String MAP = "audio_cache.dat";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The status extra of each broadcast received, in arrival order.
	 */
	private final List<String> states = new ArrayList<>();
	private Application app;
	private StationServer server;
	private String tmpdir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// As Android does when the app's process starts.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes("UTF-8"));
		Files.copy(new File(STATION, "stream1.wav").toPath(), new File(folder.getRoot(), "stream1.wav").toPath());
		// Port 0 lets the server take any free port, which url reads back with getPort.
		server = new StationServer(folder.getRoot(), 0);
		server.start();
		// Only broadcasts with this action and the default category reach receiver.
		IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startService();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			states.add(intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATUS"));
		}
	};

	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
		System.setProperty("java.io.tmpdir", tmpdir);
		// Clears the map kept statically under MAP, so the next test's service starts without it.
		AudioCacheService.putCache(MAP, null);
	}

	private void startService()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.switchCurrentFile(MAP);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getPort() + "/" + name;
	}

	/** Runs each service started so far, in order, on this thread, and delivers its broadcasts. */
	private void runStartedServices() throws Exception
	{
		// onHandleIntent is protected, so it is reached by reflection and invoked directly,
		// without the worker thread IntentService would use.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		// Services started while an intent is handled join the queue and are run by later rounds
		// of this loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
			// LocalBroadcastManager delivers on the main looper, so idling it here lets receiver
			// record each status.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String download(String name) throws Exception
	{
		String uri = url(name);
		// The fetch itself happens in the services started here, which runStartedServices then
		// runs.
		assertTrue(service.downloadFile(uri));
		runStartedServices();
		return uri;
	}

	@Test
	public void downloadsATrackIntoTheCacheFolder() throws Exception
	{
		String uri = download("stream1.wav");

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		assertTrue(service.isInCache(uri));
		File file = new File(service.getItemPath(uri));
		// Downloads land in an audio_cache folder under the app's cache directory, the value
		// java.io.tmpdir was given in setUp.
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File(STATION, "stream1.wav").toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void theMapSurvivesARestartOfTheService() throws Exception
	{
		String uri = download("stream1.wav");
		controller.destroy();
		// Destroying the service and clearing the static map imitates a restart of the app's
		// process, so the map must come back from its file.
		AudioCacheService.putCache(MAP, null);

		startService();
		// Right after create the map is not loaded yet: reading it is the work of a started
		// service, which runs on the next line.
		assertFalse(service.isItemKnown(uri));
		runStartedServices();

		assertTrue(service.isInCache(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String uri = download("stream1.wav");
		File file = new File(service.getItemPath(uri));

		Intent delete = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, app, AudioCacheService.class);
		delete.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", uri);
		service.onStartCommand(delete, 0, 1);
		// FileDeleter deletes on a background thread and reports back on the main thread.
		for (int wait = 0; wait < 100 && service.getItem(uri).state != CacheItem.CacheState.READY; wait++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(file.exists());
		assertFalse(service.isInCache(uri));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
	}

	@Test
	public void askingForACachedTrackEndsTheForegroundNotification() throws Exception
	{
		String uri = download("stream1.wav");

		assertTrue(service.downloadFile(uri));

		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDeleteEndingAfterTheServiceStopsDoesNotCrash() throws Exception
	{
		String uri = download("stream1.wav");
		// Taken before destroy, so the map can still be checked after the service is gone.
		AudioCacheMap map = AudioCacheService.getCache(MAP);

		service.deleteCachedFile(uri);
		controller.destroy();
		for (int wait = 0; wait < 100 && map.isCached(uri); wait++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(map.isCached(uri));
	}

	@Test
	public void aCancelHandledAfterItsDownloadIsNoError() throws Exception
	{
		String uri = url("stream1.wav");
		service.downloadFile(uri);
		service.cancelDownload(uri);
		runStartedServices();

		// The states stop at DOWNLOADED: the cancel leaves the finished download alone and
		// broadcasts nothing further.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
	}

	@Test
	public void aDownloadTheServerRefusesEndsInError() throws Exception
	{
		// No such file is served, so the request fails, the item ends in ERROR and no file is left
		// behind.
		String uri = download("missing.wav");

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states);
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void aPageInPlaceOfAudioIsRefused() throws Exception
	{
		// The server does serve this HTML page, yet the item still ends in ERROR and leaves no
		// file, since it is not audio.
		String uri = download("page.html");

		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnMap() throws Exception
	{
		String uri = url("stream1.wav");
		service.downloadFile(uri);
		// The switch comes before the download runs; the result goes to MAP, the map that was
		// current when the download was asked for, not to other.dat.
		service.switchCurrentFile("other.dat");
		runStartedServices();

		assertFalse(service.isItemKnown(uri));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath(MAP), 8).isCached(uri));
	}

	@Test
	public void aPreloadedMapIsMergedAndItsFileDeleted() throws Exception
	{
		// A map of capacity 8 with no delete listener, written where preloadCache will look for
		// it.
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setStatus("http://example.invalid/a.wav", CacheItem.CacheState.QUEUED);
		File file = app.getFileStreamPath("Radio114309_cache.dat");
		old.write(file);

		service.preloadCache("Radio114309_cache.dat");
		runStartedServices();
		// Waits up to 100 × 50 ms for the preloaded file to disappear.
		for (int wait = 0; wait < 100 && file.exists(); wait++)
			Thread.sleep(50);

		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://example.invalid/a.wav").state);
		assertFalse(file.exists());
	}

	@Test
	public void pastItsCapacityTheMapDropsTheOldestEntryAndItsFile() throws Exception
	{
		final List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteListener()
		{
			@Override
			public void onFileDeleted(String fileName, String filePath, boolean wasFileDeleted)
			{
				deleted.add(fileName + " " + wasFileDeleted);
			}
		});
		File file = folder.newFile("a.wav");
		map.setPath("a", file.getPath());
		// With capacity 1, adding b evicts a: its file is deleted and the listener reports the
		// deletion as true.
		map.setStatus("b", CacheItem.CacheState.QUEUED);

		assertFalse(map.isKnown("a"));
		assertFalse(file.exists());
		assertEquals(Arrays.asList("a true"), deleted);
	}
}
