/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread.
 * Progress is kept as a status persisted in SharedPreferences, and outcomes go out as local
 * broadcasts. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND
 * builds a new playlist from the static currentPlaylist plus string-array resources, and SAVE
 * writes currentPlaylist through savePlaylist. currentPlaylist is shared static state that EXPAND
 * and SAVE read and that a successful load or expand replaces. CANCEL is caught in onStartCommand
 * on the main thread, so it can flag and stop a job already running; the static is* queries read
 * the persisted status without a service instance.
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

public class Radio114381_PlaylistManager extends IntentService {
	/**
	 * Prepended to action and broadcast names only; extras use their own fixed key strings.
	 */
	private static final String PREFIX = "com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.";
	/**
	 * SharedPreferences file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	static final String PREFERENCES = "com.mivorio.dev516441.app488490.Radio114381.PlaylistManager";
	/**
	 * Static so it outlives one service instance; null until a load or expand succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio114381_PlaylistManager() {
		super("Radio114381_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which turns off the staleness test in loadPlaylist because that test
	 * needs a positive limit; without this extra onHandleIntent falls back to one day.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio114381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist or null, leaving STALE, FRESH, NOT_FOUND or ERROR_LOADING as status;
	 * AudioService hears of the playlist before onHandleIntent stores it as current.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				final long nowTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A loader reporting cancelled yields null and leaves the status as LOADING; one
				// reporting failed yields null with ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long fileAgeMilis = nowTime - playlistLoader.timestamp;
					// Example: limit 86,400,000 ms and timestamp 90,000,000 ms ago gives age above
					// the limit, so STALE and null; a timestamp in the future gives a negative age
					// and is stale too.
					if (maxAgeMillis > 0 && (fileAgeMilis < 0 || fileAgeMilis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio114381_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Bad input (null playlist, null or empty filename) and a failed write both end in
	 * ERROR_SAVING plus an error broadcast; success returns before that.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; commit writes synchronously, so
	 * the static readers see the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so each caller sets the failing status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * True only for EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving too, since an expand may end in a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored yet; valueOf throws if the stored string is
	 * not a constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving the loader is left alone so the write can finish; a running expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation, a cancelled loader or a cancelled expander outranks any loaded
					// result and is reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so failed loads keep the
							// previous playlist for EXPAND and SAVE.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if ((PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from whatever playlist is current; with none it reports
				// ERROR_EXPANDING at once.
				Playlist origPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = origPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int fileResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked once before expanding; a cancel arriving during expand is caught
					// through the expander's own flag below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titleResId);
								final String[] descriptions = resources.getStringArray(descriptionResId);
								final String[] types = resources.getStringArray(typeResId);
								playlistExpander.description = origPlaylist.description;
								playlistExpander.author = origPlaylist.author;
								playlistExpander.imageUrl = origPlaylist.imageUrl;
								playlistExpander.link = origPlaylist.link;
								newPlaylist = playlistExpander
										.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Cancellation outranks a built playlist, mirroring the LOAD branch.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if ((PREFIX + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME"));
			} else if ((PREFIX + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job already
	 * running on the worker. The intent is still passed to super and later reaches onHandleIntent,
	 * which ignores it. cancelled is never reset, so it stays set for the rest of this instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
