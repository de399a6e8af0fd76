/*
 * Background service that loads, expands and saves playlists on request and reports each outcome
 * by local broadcast. Intents are queued and handled one at a time on the worker thread, while
 * CANCEL is also seen at once on the main thread through the cancelled flag and the loader and
 * expander fields. The result of a load or expand becomes the static current playlist, which
 * EXPAND and SAVE then work on, so LOAD must succeed before either does anything useful. Every
 * status change is written to both the status field and a private preference, so other components
 * can poll it through the static isLoading, isSaving and isExpanding.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach a job that is already running.
 */
public class Shoutcastradio_1580737294_46b9e5d685_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance. It is replaced after a successful load or
	 * expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Starts as UNKNOWN. Only setStatus changes it, and broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate. All results go out through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Shoutcastradio_1580737294_46b9e5d685_PlaylistManager() {
		super("Shoutcastradio_1580737294_46b9e5d685_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for startService. The filename is passed through to loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.LOAD",
				null, context, Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, so these loads never come back STALE. An
		// intent without this extra gets a one-day limit instead.
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the named file with a new loader, stored in the field so CANCEL and onDestroy can
	 * reach it. It returns the playlist only when the load was not cancelled, did not fail and was
	 * fresh enough. Otherwise it returns null, and the status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = null;
			try {
				
				// Taken before the load. With a limit of 86400000 and a file modified 25 hours
				// earlier, age is 90000000 and the result is STALE. A future timestamp gives a
				// negative age and is also STALE.
				long now = System.currentTimeMillis();
				// load and getPlaylist may throw; the catches below turn that into NOT_FOUND or
				// ERROR_LOADING.
				loader.load(Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.this, filename);
				// Cancelled and error results leave the playlist null. A cancelled result leaves the
				// status as the caller set it, and an error result sets ERROR_LOADING.
				if (loader.isCancelled()) {
					// Cancelled
				} else if (loader.isFailed()) {
					// Error Loading
					newStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					long age = now - loader.timestamp;
					// A negative limit skips the age check just as zero does.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Too Old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Fresh
						playlist = loader.getPlaylist(Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before it becomes current and
						// before PLAYLIST_LOADED is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Set only on the error paths; STALE and FRESH were already set directly above.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Common start of this service's action and broadcast names, for building matching intent
	 * filters. Extra keys do not share it; they use the shorter package-level prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.";
	}

	/**
	 * Written by this service after a successful load or expand. Other code in the package can
	 * also replace it here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename through a loader built around it. It reports SAVED with
	 * PLAYLIST_SAVED, or ERROR_SAVING with ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A SAVE before anything was loaded lands here. Nothing is written and ERROR_SAVING is
		// broadcast.
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Save errors never carry a playlist id.
			broadcastError(filename, null);
			return;
		}

		// Set here even though the SAVE handler already did, because EXPAND calls this with status
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see it. onDestroy leaves the loader alone while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.this, filename);
				// The status becomes SAVED before the broadcast, so a receiver calling isSaving
				// sees false.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts. The preference lets the static isLoading,
	 * isSaving and isExpanding checks read the status from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * The only extra is the filename; no STATUS is attached.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the enum name as text under key in a private preference file named after the service.
	 * readStatus reads the same file.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a status read right after this call sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * One ERROR action covers every failure. Receivers tell them apart by the STATUS name and by
	 * which of FILENAME and PLAYLIST_ID is present.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current field, so callers set the error status before broadcasting.
		broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
		// Null values are left out rather than stored, so a missing extra stands for null.
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the stored preference, so it works from any component even when the service is not
	 * running. The answer is then whatever status was last stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Null until a load or expand succeeds.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * broadcastManager must exist before any intent is handled, and IntentService handles intents
	 * only after onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the local broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Also runs after normal completion, since IntentService stops itself when its queue is empty.
	 * By then the loader and expander are no longer pending or running, and nothing is cancelled.
	 */
	@Override
	public void onDestroy() {
		// A running save is allowed to finish. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			// Cancel a pending or running load
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. Each action sets its busy
	 * status first. LOAD ends with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR. EXPAND ends with
	 * PLAYLIST_EXPANDED or ERROR, plus save broadcasts if asked. SAVE ends with PLAYLIST_SAVED or
	 * ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.LOAD".equals(action)) {

				// Set before the filename is checked, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");

				final long maxAgeMillis = intent
						.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename fails before any loader is made. If it was null, the
				// ERROR broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Data is correct so load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist was loaded, so that playlist never
					// becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Success
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
								.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get this playlist.
								Shoutcastradio_1580737294_46b9e5d685_PlaylistManager
								.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
										"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra(
										"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								// PLAYLIST_LOADED has no STATUS extra; FRESH is already in the
								// preference.
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Stale or missing
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(
									"com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent
							.putExtra(
									"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the current playlist. With none, the else branch reports
				// ERROR_EXPANDING with no ids.
				Playlist rootPlaylist = Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.getCurrentPlaylist();
				if (rootPlaylist != null) {
					Playlist playlist = rootPlaylist;

					// Kept apart because playlist is cleared below and the id is still needed for
					// the broadcasts.
					String rootPlaylistId = playlist.id;
					// Zero is not a resource id, so getStringArray throws
					// Resources.NotFoundException if any of these four extras is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent
							.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
					// Defaults to false, so expanding alone writes nothing to disk.
					final boolean saveAfterExpanding = intent.getBooleanExtra(
							"com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This catches a CANCEL that arrived after this intent began but before
					// expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
						return;
					} else if (playlist != null) {
						// Cleared so any path that skips expanding ends in ERROR_EXPANDING.
						playlist = null;

						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so CANCEL and onDestroy can
							// cancel it mid-run.
							expander = new Playlist.PlaylistExpander(
									rootPlaylist.id, rootPlaylist.title);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res
										.getStringArray(titlesResId);
								String descriptions[] = res
										.getStringArray(descriptionsResId);
								String trackTypes[] = res
										.getStringArray(trackTypesResId);
								// The root's author, link, description and image URL go to the
								// expander. Id and title went in through the constructor.
								expander.author = rootPlaylist.author;
								expander.link = rootPlaylist.link;
								expander.description = rootPlaylist.description;
								expander.imageUrl = rootPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so it is reported even if expand
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rootPlaylistId);
					} else {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the root, so a later SAVE writes the
							// expanded form.
							Shoutcastradio_1580737294_46b9e5d685_PlaylistManager
							.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									"com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// A null filename passes this check, and savePlaylist then reports
						// ERROR_SAVING.
						if (saveAfterExpanding
								&& !"".equals(filename)) {
							// The expanded playlist is already current here, so this writes the
							// same thing a later SAVE would. The status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// Illegal State to be expanding with no playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist checks its inputs, so a failed check goes straight from
				// SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start, before the intent is queued, which is why CANCEL
	 * can act at once instead of waiting behind running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				// The worker checks this flag only after load or expand returns. The loader and
				// expander are also flagged directly.
				cancelled = true;
				// The fields hold the last loader and expander used, so only those are flagged,
				// even if they have already finished.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id ends the service even with intents still queued.
				// onDestroy then cancels again.
				stopSelf();
			}
		}

		// The CANCEL intent still goes to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
