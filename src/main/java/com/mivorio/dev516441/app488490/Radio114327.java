/*
 * Runs a radio playlist screen: a RecyclerView of tracks, a play/pause/stop control bar and
 * dialogs for track info and ringtone setting. In onStart it binds AudioService for playback and
 * AudioCacheService for downloads, and registers local broadcast receivers; onStop undoes all of
 * these. Which path builds the playlist depends on Playlist.isExpandable. It is either built
 * directly from resource arrays, or requested from Radio114327_PlaylistManager, whose broadcasts
 * swap the new playlist in and hand it to the audio service. Track info flows from the context
 * menu through pendingItem, the progress dialog's onPrepareDialog, a background task and its
 * callback, which fills the trackInfo fields before the info dialog is shown. Ringtone requests
 * pass through the WRITE_SETTINGS and storage permission steps, with permissionRequestCode and
 * permissionItemIndex holding the pending request between steps.
 */
package com.mivorio.dev516441.app488490;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and its own row-click and
 * row-context-menu listener for the PlaylistAdapter created in refreshPlaylistView.
 */
public class Radio114327 extends MivorioActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Stays -1 until onCreate looks up the app name resource. The share actions use it for their
	 * fallback text when no track text is available.
	 */
	int appNameResId = -1;
	/**
	 * Background colour from the toolbar swatch, copied onto the player control bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Brings the cache state of every playlist item in line with the files on
	 * disk and with the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Must be set before execute(), because doInBackground and onPostExecute reach the
		 * playlist, both services and the list only through this reference.
		 */
		Radio114327 radio;		
		
		/**
		 * Runs off the UI thread and returns a Boolean telling whether any cache entry was
		 * rewritten. With the audio service bound, each row known to the cache service is
		 * reconciled with the files on disk, has its queued download started, and loses a stale
		 * PLAYING/STREAMING state. The service's current item is then marked STREAMING, PLAYING or
		 * PAUSED. Without the audio service, only the cached flag and the DOWNLOADED state are
		 * reconciled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean changed = false;
			if (playlist != null && radio.cacheService != null) {
				// This local shadows the static field of the same name; here it holds the cache
				// setting, which decides whether a file on disk still counts as cached.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// When the service plays a different playlist, playing is false. In that case
					// no row is marked current below, and every PLAYING or STREAMING row is
					// demoted to STOPPED.
					boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = (playing ? radio.audioService.getCurrentItem() : AudioItem.empty());
					final int size = radio.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) issued in
                    // onStop ends the loop between items rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                        	continue;
						// The item's uri is the key under which the cache service stores its
						// entry.
						String audioId = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
    					if (radio.cacheService.isItemKnown(audioId)) {
	    					CacheItem cache = radio.cacheService.getItem(audioId);
	    					// Example: a row flagged cached whose file was deleted, or cached
	    					// while caching is now off, gets its flag cleared and changed becomes
	    					// true.
	    					if (cache.cached) {
	    						if (!(enabled && radio.isCachedFileAvailable(cache.fileName))) {
									radio.cacheService.setItemFlag(audioId, false);
									changed = true;
	    						} 
	    					} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
	    						if (enabled && radio.isCachedFileAvailable(cache.fileName)) {
									radio.cacheService.setItemFlag(audioId, true);
	    						} else {
	    							radio.cacheService.setItemStatus(audioId, CacheItem.CacheState.NONE);
	    						}
		    					changed = true;
	    					}
	                        CacheItem.CacheState state = cache.state;
	                        // Queued entries start downloading only while the auto-download
	                        // setting is on. This does not set changed, so the list is not redrawn
	                        // for it.
	                        if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
	                            // only queue downloads for downloadable files that aren't live streams
	                            if (item.isDownloadable() && !item.type.isLiveStream()) {
	                            	radio.cacheService.downloadFile(item.uri);
	                            }
	                        } else if ((state == CacheItem.CacheState.PLAYING
	                                   || state == CacheItem.CacheState.STREAMING)
	                                   && (!playing || !isCurrentItem)) {
	                        	// Example: track 2 was left PLAYING when the service moved on to
	                        	// track 3, so track 2 becomes STOPPED.
	                        	radio.cacheService.setItemStatus(audioId, CacheItem.CacheState.STOPPED);
	                        	changed = true;
	                        }
    					}
                        // The current row takes its state straight from the service. changed is
                        // set even when the state was already the same, so the list redraws on
                        // every player state change. A stopped service leaves the row untouched
                        // here.
                        if (playing && isCurrentItem) {
                        	if (radio.audioService.isPlaying()) {
	                        	if (radio.audioService.isStreaming()) {
	                        		radio.cacheService.setItemStatus(audioId, CacheItem.CacheState.STREAMING);
		                        } else {                        	
		                        	radio.cacheService.setItemStatus(audioId, CacheItem.CacheState.PLAYING);
		                        }
	                        	changed = true;
                        	} else if (radio.audioService.isPaused()) {
	                        	radio.cacheService.setItemStatus(audioId, CacheItem.CacheState.PAUSED);
	                        	changed = true;
                        	}
                        }
                    }
				} else {
					// Without a bound audio service there is no current item, so only the cached
					// flag and the DOWNLOADED state are reconciled, and queued entries are not
					// started.
					final int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                        	continue;
						String audioId = item.uri;
    					// Rows the cache service has never seen have nothing to reconcile.
    					if (!radio.cacheService.isItemKnown(audioId)) {
    						continue;
    					}
    					CacheItem cache = radio.cacheService.getItem(audioId);
    					if (cache.cached) {
    						// A cached row whose file still exists with caching on needs no write,
    						// so the loop skips the changed flag.
    						if (enabled && radio.isCachedFileAvailable(cache.fileName)) {
    	    					continue;    							
    						}
							radio.cacheService.setItemFlag(audioId, false);
    					} else {						
	    					// Only DOWNLOADED entries that are not yet flagged are reconciled;
	    					// QUEUED, PLAYING and other states are left alone without the audio
	    					// service.
	    					if (cache.state != CacheItem.CacheState.DOWNLOADED) {
	    						continue;
	    					}
    						if (enabled && radio.isCachedFileAvailable(cache.fileName)) {
								radio.cacheService.setItemFlag(audioId, true);
    						} else {
    							radio.cacheService.setItemStatus(audioId, CacheItem.CacheState.NONE);
    						}
    					}
    					changed = true;
                    }
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			// The primitive is boxed into the Boolean that onPostExecute unpacks.
			return changed;
		}

		/**
		 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled run
		 * never touches the list.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The whole adapter is redrawn only when a cache entry changed, the task is still live
			// and the list view exists.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// False keeps the base activity from applying its own window colour handling to this
		// screen.
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Category label under which this screen's analytics events are grouped.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114327_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		// Marks this as a list screen, not a detail screen, for the base activity.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// The toolbar must be on, since onToolbarSwatchReady and applyToolbarColors read its theme
		// and colours.
		return true;
	}

	/**
	 * A permission was requested. Check the result and take appropriate action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Request codes 1, 2 and 3 are the same codes setRingtoneWithPermission uses. They select
	    // ringtone, notification sound and alarm sound. The row to use is taken from
	    // permissionItemIndex, stored before the request was made.
	    switch (requestCode) {
		    case 1:
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
		    case 2:
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
		    case 3:
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
		    default:
		    	// Any other request code belongs to the base activity.
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    	break;
	    }		
		// The pending request is cleared in every case, so a later permission result cannot reuse
		// a stale row index.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Used to show a simple dialog/alert.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    	// OK and Cancel share one click listener that tells them apart by the which argument.
    	// Dismissing with back or an outside touch goes to cancelListener instead.
    	new AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok, clickListener)
    			.setNegativeButton(android.R.string.cancel, clickListener)
    			.setOnCancelListener(cancelListener)
    			.create().show();
	}
	
	/**
	 * Pending permission request: the ringtone type code (1 to 3) and the playlist row it applies
	 * to. -1 means nothing is pending. Set by setRingtoneWithPermission and
	 * requestWriteSettingsPermission; cleared when the request finishes, is refused or is
	 * cancelled. Neither value is written to the saved state bundle.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * If WRITE_EXTERNAL_STORAGE permission is not granted, request it.
	 * Otherwise attempt to set the selected track as a ringtone,
	 * notification sound, or alarm sound.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		// Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
		// can all find the request later.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {  
            // True when the user has refused the permission before without asking never to be
            // asked again; the explanation dialog is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
			            	// Uses the stored field, which holds the same code as the requestCode
			            	// argument, so the answer reaches the matching case in
			            	// onRequestPermissionsResult.
			            	ActivityCompat.requestPermissions(Radio114327.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
            	}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
            	});
            } else {
                // The answer comes back asynchronously in onRequestPermissionsResult with this
                // same request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
	    } else {
		    // The permission is already held, so the ringtone is set at once. Codes outside 1 to 3
		    // do nothing.
		    switch (requestCode) {
		    case 1: setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
		    case 2: setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
		    case 3: setRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
		    default: break;
		    }
		    permissionRequestCode = -1;
		    permissionItemIndex = -1;
	    }
	}
	
	/**
	 * Show a dialog asking the user to allow Settings modifications on the device.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Remembered because the system settings screen returns through onActivityResult, which
		// replays setRingtoneWithPermission with these values.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
			        // Opens the system page that grants WRITE_SETTINGS to this package.
			        // REQUEST_WRITE_SETTINGS identifies the return in onActivityResult.
			        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
			        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
    	}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
    	});
	}

	/**
	 * Return true if android.permission.WRITE_SETTINGS permission is granted,
	 * or if we're running on an older version of Android where no such
	 * permission has to be granted at runtime.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23. Earlier versions grant this permission
		// at install, so true is returned.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;	
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is not consulted; the permission is checked directly. If it is granted and a
        // request is pending, the storage permission step runs next, which may prompt again before
        // the ringtone is set.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
            	if (permissionRequestCode != -1 && permissionItemIndex != -1) {
            		setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
            	}
            } else {
            	permissionRequestCode = -1;
            	permissionItemIndex = -1;
            }
        }
        // The base activity always sees the result too, including for request codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int titleColor) {
		// -1 means the swatch gave no background colour, so the bar keeps its current colour. The
		// title colour is still applied, and applyToolbarColors resolves -1 from the theme.
		if (bgColor != -1) {
	        toolbarColor = bgColor;
	        LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (playerControls != null) {
	        	playerControls.setBackgroundColor(toolbarColor);
	        }
		}
        applyToolbarColors(titleColor);
	}

	/**
	 * Tint the player controls. A color of -1 means the color is taken from
	 * the toolbar theme.
	 */
	private void applyToolbarColors(int color) {
		// With -1 the text colour comes from the toolbar theme. If that theme attribute does not
		// resolve (id 0), themeColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		// tintColor starts as themeColor and becomes the theme's accent colour when the toolbar
		// theme resolves, with themeColor passed as the fallback.
		tintColor = themeColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}
		// Each control is looked up and tinted separately, because any of them may be missing when
		// the control bar stub did not inflate.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Content of the track info dialog. The fields are filled by showTrackInfo or a task callback
	 * before showDialog is called, and they are saved and restored across recreation, so the
	 * dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog body, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog is up. A non-null value is saved
	 * as "GettingTrackInfo", which restarts the fetch after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by every completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by ShoutcastInfoCallback.onError from the task callback, hence volatile.
	 * isNewTrackHtml compares item uris against it: a stream whose uri equals the stored value
	 * skips the Shoutcast fetch.
	 */
	volatile String lastBadTrackInfoHtml;
	private AudioCacheService cacheService;
	/**
	 * True from a successful bindService call in onStart until onStop unbinds or the service
	 * disconnects.
	 */
	private boolean cacheServiceBound;
	private TrackInfoLoader cacheMonitor;
	/**
	 * Latest cache reconciliation task; only this one is cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True while the track info dialog is open. It is saved with the state, so a recreated
	 * activity re-prepares the dialog, and it forces a zero maximum age on the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Show track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing these first means a save during the post below will not restart the fetch.
		trackInfoTask = null;
		pendingItem = null;
		// Posted to the main thread because callers can run on a task callback; the dialog calls
		// and field writes below must run on the UI thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					String title = "";
					String shoutcast = "";
					// StreamInfo.empty() is compared by reference, so only the shared empty
					// instance is treated as no info.
					if (info != null && info != StreamInfo.empty()) {
				    	final String eol = System.getProperty("line.separator");
						// Example: station "Jazz FM" with song "Blue" gives "Jazz FM", two line
						// separators, then "Blue". With no song title, only the station title
						// remains.
						if (info.getSongTitle().length() > 0) {
							title =
								item.title +
								eol +
								eol +
								info.getSongTitle();
						} else {
							title = item.title; 
						}
						// Builds one line each for status (any non-zero status counts as online),
						// current and unique listeners, peak, maximum and bitrate, joined with the
						// platform line separator.
						shoutcast =
							getString(info.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline) +
							eol +
							getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) +
							eol +
							getString(R.string.metadata_peak_listeners,
									info.peakListeners) +
							eol +
							getString(R.string.metadata_max_listeners,
									info.maxListeners) +
							eol +
							getString(R.string.metadata_bitrate,
									info.bitrate)
							;
					} else {
						title = item.title; 
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Streams have no file tags, so artist, album and year are blanked and their
					// dialog sections are hidden by setTrackInfoSection.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label records whether the stream's uri differed from the last
					// stored error page.
					Analytics.trackEvent("Radio", "Show Track Info",
							isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void savePlaylist() {
		// Asks the manager service to write the playlist to the same JSON file that onCreate
		// loads. The playlist object is handed over through the static setter before the service
		// is started.
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.action.SAVE", null,
				Radio114327.this, Radio114327_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114327_playlist.json");
		Radio114327_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Both are set in onCreate. Many methods use recyclerView without a null check, so they rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Shuffle mode for new playlists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The order chosen from the menu (setShuffleMode) comes first.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
		// The fallbacks, in order, are the activity's playlist, the service's mode, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Uses the activity's own private preferences, not getPrefs, so the scroll position is
		// kept apart from the repeat and shuffle modes. The default is row 0.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION, for example with an empty list,
			// is stored as 0.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						// Besides the scroll row, the playback state name and current index of the
						// playlist are recorded. commit writes synchronously, so the values are on
						// disk before onPause returns.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Return true if the audio service is playing this playlist.
	 */
	private boolean isPlayingPlaylist() {
		// False whenever the service is unbound or no playlist is loaded; many UI updates and
		// broadcasts are gated on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		// The order matters: the control bar must be inflated before the buttons are looked up,
		// and the list before the playlist is built, because refreshPlaylistView needs
		// recyclerView.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio114327_activity_title);

		// show player control bar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the radio control bar into the stub. -1 equals View.NO_ID, so the inflated
			// layout keeps its own root id instead of taking the stub's.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View result = stub.inflate();
			if (result == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Each button is looked up only if not already held, and the activity receives its clicks
        // in onClick.
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        	stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, which lets RecyclerView skip full relayouts on data
        // changes.
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean showingTrackInfoOnStart = false;
        // Restores the dialog and title state after recreation. showingTrackInfoOnStart is set
        // when the info dialog was open or a fetch was pending, which forces a fresh playlist load
        // below.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	if (showingTrackInfo) {
        		showingTrackInfoOnStart = true;
        	}
        	
        	lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		showingTrackInfoOnStart = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title text is put back into the control bar immediately.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// A spinner request made before the menu existed, and whether the refresh item is
			// offered, carry over so onCreateOptionsMenu can honour them.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check if we should start to play
        boolean fromNotification = false;
        
        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not replay an AutoPlayTrack
        // request.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher sets autoPlayPending; a launch from the
        // playback notification or a recreation does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

		// Skipped while the manager is already loading or expanding, because that work will
		// broadcast the playlist anyway.
		if (!Radio114327_PlaylistManager.isLoadingOrExpanding(Radio114327.this)) {
			playlistExpandable = Playlist.isExpandable(Radio114327.this,
					R.array.Radio114327_track_types,
					R.array.Radio114327_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Saved playlist files older than 24 * 60 * 60 * 1000 = 86,400,000 ms are not
				// reused. With the info dialog involved the age is 0. The manager answers with
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				final long maxAge =
						(!showingTrackInfo && !showingTrackInfoOnStart
						? 24 * 60 * 60 * 1000l
						: 0l);
				Intent loadPlaylist = new Intent("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.action.LOAD", null,
						Radio114327.this, Radio114327_PlaylistManager.class);
				loadPlaylist.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114327_playlist.json");
				loadPlaylist.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadPlaylist);
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio114327/radio_playlist_11";
				Playlist.PlaylistExpander tracks = expander.fromResources(
						Radio114327.this,
						R.array.Radio114327_track_files,
						R.array.Radio114327_track_titles,
						R.array.Radio114327_track_descriptions,
						R.array.Radio114327_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				// The service is normally not bound yet at this point, so any autoplay is usually
				// done later in onServiceConnected.
				refreshPlaylistView();
			}
		} else {
			// The manager is busy. Only the flags are set on a fresh start; the playlist itself
			// will arrive by broadcast, and the spinner shows while expanding.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								Radio114327.this,
								R.array.Radio114327_track_types,
								R.array.Radio114327_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio114327_PlaylistManager.isExpanding(Radio114327.this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// start the ad load
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			// The display rotation at creation is recorded only when a display is available.
			displayRotation = d.getRotation();
		}

		// -1 makes applyToolbarColors take the player control colours from the toolbar theme.
		applyToolbarColors(-1);
		
	}
	
	private ImageButton playButton;	
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Ids for the managed dialogs created in onCreateDialog, and the request code for the return
	 * from the write settings screen.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_INFO = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queuing.
	 */
	private Toast ringtoneToast = null;
	private Playlist playlist;		
	/**
	 * Overwritten from the podcast preferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set once the connection arrives. serviceBinding marks a bind that has
	 * started, so onStart does not bind twice; both are cleared in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Registered in onStart and unregistered in onStop, so manager results arriving while
			// stopped are lost.
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update for new playlist.
				// The service may have a different playlist running.
				boolean playNewPlaylist = false;
				// Worked out before the swap. If the service has no playlist, or plays the same
				// playlist the activity had, it is given the new one.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					playNewPlaylist =
							serviceList == null ||
							serviceList.isSamePlaylist(playlist);
				}
				// Repeat mode comes from the saved preference (default "OFF"); an unknown stored
				// name makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist =
						Radio114327_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat mode comes from the menu's choice and shuffle mode from getPlaylistMode(),
					// so a loaded file never carries its own modes over.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order: hand to the service keeping its track, refresh the list (which may
					// autoplay), then save the file. playNewPlaylist can be true only when
					// audioService is non-null.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;						
					}
					updateNowPlaying();
					// A paused track resumes blinking its time display once the new list is in
					// place.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist must be built and saved.
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, but no save is issued here, because expandPlaylist
				// already asked the manager to save after expanding. The spinner stops whether or
				// not a playlist came back.
				boolean playNewPlaylist = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					playNewPlaylist =
							serviceList == null ||
							serviceList.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist =
						Radio114327_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;						
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No-op. Playlist saved to file.
			} else if ("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status text is turned into a PlaylistStatus. Only ERROR_EXPANDING needs UI
				// work: stopping the refresh spinner.
				String errorStatus =
						intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(errorStatus);
					switch (error) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the track the
	 * service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The field playlist already refers to newPlaylist when the receiver calls this. If the
		// service list differs and is not the same playlist, the method returns early and the
		// service keeps its own list. If it is the same playlist, the new copy takes over the
		// service's track position and playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Makes sure playlist data is loaded before matches compares the two lists.
				Playlist.ensureLoaded();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first as an equal
					// item and then by uri. Example: the service is playing uri X and the new list
					// has X at row 4, so row 4 becomes current.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Carried over so the new list reports the same playing or paused state as the
				// service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Registered in onStart and removed in onStop, for results from SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	private String getRingtoneTypeName(int ringtoneType) {
		int description;
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, so callers must pass one of those constants.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			description = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			description = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			description = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(description);		
	}
	
	private void setRingtone(int targetIndex,
			                 int ringtoneType) {
		// Checked in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and phone hardware for the ringtone type. Each failure shows its own long toast, and
		// only full success starts SetRingtoneService.
		boolean hasExternalStorage = isExternalStorageMounted();
		// Validate target and existence
		if (hasExternalStorage) {
	    	if (playlist != null) {
	    		AudioItem selectedItem = (playlist.isValidIndex(targetIndex)
	    				                    ? playlist.getItem(targetIndex)
	    				                	: null);
		    	if (selectedItem != null) {
		    		// A live stream has no fixed file to copy, so it cannot become a sound.
		    		if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
		    		} else {
		    			// Wifi-only devices may still set notification and alarm sounds; only the
		    			// ringtone type needs telephony.
		    			if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				    		// The service receives the item, the playlist's asset folder and the
				    		// type, and reports back through broadcasts to SetRingtoneReceiver.
				    		Intent intent = new Intent(this, SetRingtoneService.class);
				    		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", selectedItem);
				    		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    		startService(intent);
		    			} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
		    			}	    				
		    		}
		    	} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();		    		
		    	}
	    	} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
	    	}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}	
	}
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or missing storage is rejected.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Return true if this phone has telephony hardware
	 * (SIM card, radio, etc). Return false if it is a wifi-only device.
	 */
	private boolean hasPhoneHardware() {
		// If the TelephonyManager cannot be obtained, the device is assumed to have a phone.
		boolean hasPhone = true;
	    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (manager != null) {
		    switch (manager.getPhoneType()) {
		        case TelephonyManager.PHONE_TYPE_NONE:
		        	hasPhone = false;
		        	break;
		        default:
		        	hasPhone = true;
		        	break;
		    }
	    }		
		return hasPhone;
	}
	
	
	/**
	 * Override onCreateDialog to show our dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// These are managed dialogs: each id is created once and reused, and onPrepareDialog runs
		// before every show. removeDialog forces a fresh create the next time.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so the dialog is not reshown
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				}
				break;
			case DIALOG_GETTING_INFO: {
				// An indeterminate spinner, shown while a metadata task runs.
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling stops the running task and clears pendingItem so it is not
						// restarted after recreation. The dialog is then removed, so the next
						// showDialog creates it again and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Filled only when showingTrackInfo is set; otherwise the view keeps its previous
			// text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows a placeholder string instead of a blank
					// line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				setTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
						trackInfoView.findViewById(R.id.artist_line),
						(TextView) trackInfoView.findViewById(R.id.artist_text),
						trackInfoArtist);
				setTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
						trackInfoView.findViewById(R.id.album_line),
						(TextView) trackInfoView.findViewById(R.id.album_text),
						trackInfoAlbum);
				setTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
						trackInfoView.findViewById(R.id.year_line),
						(TextView) trackInfoView.findViewById(R.id.year_text),
						trackInfoYear);
				setTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
						trackInfoView.findViewById(R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text),
						trackInfoShoutcast);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				setTrackInfoSection(trackInfoView.findViewById(R.id.description_heading),
						trackInfoView.findViewById(R.id.description_line),
						descriptionText,
						trackInfoDescription);
				// The scroll is restored only when there is a description, and it is posted so it
				// runs after the dialog has been laid out; scrolling earlier would be clamped to
				// 0.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
					// restore the scroll position of the dialog
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// Preparing this progress dialog starts the metadata fetch. If pendingItem was
			// restored from the bundle after recreation, the fetch starts again. Only one of the
			// branches below runs, and each ends in showTrackInfo, onMetadata or the dialog
			// being removed.
			final AudioItem item = pendingItem;
			if (item != null) {
				// For a live stream, a uri different from the stored error value starts a
				// Shoutcast status fetch. A uri equal to it shows the dialog straight away without
				// stream info.
				if (item.type.isLiveStream()) {
					if (isNewTrackHtml(item.uri)) {
						pendingItem = item;
						ShoutcastInfoCallback streamInfoListener = new ShoutcastInfoCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						// Returning here skips the null-item path below. The callback later calls
						// showTrackInfo, or onError.
						streamInfoTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				MetadataLoadCallback metadataListener = new MetadataLoadCallback(this, item);
				// For bundled assets the path is the playlist folder plus the uri. Example: folder
				// "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder uses the uri
				// alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, for example when it is missing.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// On failure the state is cleared and the dialog falls back to title and
						// description only. The fallback is posted because this runs inside the
						// dialog's prepare step.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Any other item has its tags read from its uri by a background task.
				UrlInfoTask metadataTask = new UrlInfoTask(metadataListener);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[] { item.uri });
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed,
			// in a post that runs after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Show a heading, separator line and text of the track info dialog if
	 * there's a value, hide them otherwise.
	 */
	private static void setTrackInfoSection(View heading, View line, TextView textView, String value) {
		// A null or empty value hides the heading, separator and text together. The text is not
		// cleared, only hidden, so the view may keep an older value while out of sight.
		boolean hasValue = value != null && value.length() > 0;
		int visibility = hasValue ? View.VISIBLE : View.GONE;
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		if (line != null) {
			line.setVisibility(visibility);
		}
		if (textView != null) {
			if (hasValue) {
				textView.setText(value);
			}
			textView.setVisibility(visibility);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode,
			            String toastMessage) {
		// Updates the activity's playlist, the service's playlist (possibly the same object) and
		// the PLAYLIST_MODE preference, which getPlaylistMode reads first. The toast appears only
		// for a non-empty message; the options menu passes null.
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		Playlist aPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}				    				
	}
	
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
            String toastMessage) {
		// The service, the activity playlist and the REPEAT_MODE preference are all updated; the
		// preference is what the playlist receivers and the repeat indicator read later.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }
	
	private void showToast(String message) {
		// Empty or null messages are ignored, and the single shared Toast is reused for each
		// message.
		if (message != null && message.length() > 0) {
			if (ringtoneToast == null) {
				ringtoneToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (ringtoneToast != null) {
				ringtoneToast.setText(message);
				ringtoneToast.show();
			}
		}
	}
	
	private int displayRotation = -1;
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
	 * remote items, and wraps the result in the listening_to string. Example: title "Song", album
	 * "A", artist "B", no year gives "Song (A, B)". With no title, the uri is used. A null item
	 * wraps an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
				String title = item.title;
				if (title != null && title.length() > 0) {
					String album = item.album;
					String artist = item.artist;
					String year = item.year;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasYear = year != null && year.length() > 0;
					// Parentheses are added only when at least one of album, artist or year is
					// present; the parts are joined with ", ".
					if (hasAlbum || hasArtist || hasYear) {
						title +=
								" (";
						if (hasAlbum) {
							title +=
								album;
							if (hasArtist)
								title +=
									", " +
									artist;
							if (hasYear) {
								title +=
									", " +
									year;
							}
						} else if (hasArtist) {
							title +=
								artist;
							if (hasYear) {
								title +=
									", " +
									year;
							}
						} else if (hasYear) {
							title +=
								year;
						}
						title +=
								")";
					}
					// Remote items have the uri appended after a space, so shared text includes a
					// link to the stream.
					if (item.isRemote()) {
						if (title.length() > 0) {
							title +=
								" " +
								item.uri; 
						} else {
							title +=
								item.uri; 
						}
					}
					nowPlaying = title;  			
				} else {
					String url = item.uri;
					if (url != null && url.length() > 0) {
						nowPlaying = item.uri;
					}
				}
		}
		nowPlaying =
				getString(R.string.listening_to,
						  nowPlaying);
		return nowPlaying;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When shareActionShown is set, the share item is pinned to the action bar with the share
		// icon; otherwise it is removed from the menu.
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItem item = shareItem;
				if (item != null) {
		    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	item.setIcon(R.drawable.ic_share_black_24dp);
				} 
			}
		} else {
			menu.removeItem(R.id.share);
		}
	
		// The refresh item exists only when needRefresh is set, and it is kept in refreshMenuItem
		// so the spinner can attach to it. A spin requested before the menu existed starts here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }

	private SharedPreferences getPrefs() {
		// A named preference file for the repeat and shuffle modes, separate from the
		// activity-private preferences that hold the scroll position.
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem type) {

		boolean handled;

        // A menu choice counts as handled only when handled is true; otherwise the item also goes
        // to the base class.
        switch (type.getItemId()) {

            case R.id.goto_current_track: {
            	// Always answers with a "no current track" toast on this screen.
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            }
				break;

            case R.id.refresh: {		            		            	
		    	// The scroll position is saved before the re-expansion replaces the list contents.
		    	// The manager later answers with PLAYLIST_EXPANDED.
		    	saveScrollPosition();
		    	expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114327");
				Analytics.trackEvent("Radio", "Refresh", null);
            	handled = true;
            }
            break;

            // Repeat choices need a loaded playlist; without one, the item falls through to the
            // base class.
            case R.id.repeat_mode_all: {
			    	if (playlist != null) {
			    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			    		handled = true;
			    	} else {
			    		handled = false;
			    	}
            }
            break;
            case R.id.repeat_mode_off: {
			    	if (playlist != null) {
			    		setRepeatMode(Playlist.RepeatMode.OFF, null);
			    		handled = true;
			    	} else {
			    		handled = false;
			    	}
            }
            break;
            case R.id.repeat_mode_single: {
			    	if (playlist != null) {
			    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			    		handled = true;
			    	} else {
			    		handled = false;
			    	}
            }
            break;

            case R.id.share: {
            	String shareText = "";
            	// Text priority: the service's now-playing text (unless it is the no_track text)
            	// with a remote uri appended; otherwise the activity playlist's current item;
            	// otherwise "listening to" plus the app name.
            	if (audioService != null && audioService.hasCurrentTrack()) {
            		String title = audioService.getNowPlayingText();
            		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            			shareText =
            				getString(R.string.listening_to,
            						  title);
            		}
            	    AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (shareText.length() > 0) {
							shareText +=
									" ";
						}
						shareText +=
								item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText =
							getNowPlayingText(playlist.getCurrentItem());
				}
            	if (shareText.length() == 0) {
            		shareText =
            			getString(R.string.listening_to,
            					AppUtils.getAppName(this, appNameResId)); 
            	}
    			// Plain text is shared through the system chooser by ACTION_SEND.
    			Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, shareText);
    			startActivity(intent);
            	handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
	    		// handled stays false, so after the mode is set the item is also passed to the
	    		// base class.
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	handled = false;
            }
            break;

            case R.id.stop: {
            	// Stopping goes through a service intent, not a direct call, so the service
            	// handles it like any other stop request.
            	if (audioService != null)
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	handled = true;
            }
			    break;

            default:
            	handled = false;
            	break;
        }

        return handled || super.onOptionsItemSelected(type);
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist row index and the group id selects the action. An id of -1
		// carries no row and goes to the base class.
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 is track info: the row becomes pendingItem, and showing the progress dialog
		// makes onPrepareDialog start the fetch.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (groupId) {
		// Groups 1 to 3 set ringtone, notification or alarm sound. WRITE_SETTINGS is obtained
		// first through the settings screen, then the storage permission, before setRingtone runs.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			// Group 4 shares the selected row's now-playing text, falling back to the app name.
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String shareText = getNowPlayingText(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Group 11 downloads, then plays. A PendingIntent for AudioService PLAY carries the row,
		// player type 3, playlist id, manager prefix and title, plus a nested PendingIntent that
		// reloads the playlist file. The cache service fires it when the download ends. Each
		// PendingIntent gets its own RequestCodes.next() value so one does not replace the other.
		case 11:
			// download the track, then play it
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
							Radio114327_PlaylistManager.getPackagePrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
					}
					Intent loadIntent = Radio114327_PlaylistManager.createLoadIntent(this, "Radio114327_playlist.json");
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// When the cache service is bound it is called directly. Otherwise it is
						// started with a DOWNLOAD intent that carries the same autoplay intent.
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, pendingPlay);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						logPlay = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Group 12 downloads only. Live streams and items that cannot be downloaded are skipped.
		case 12:
			// download the track
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.downloadFile(selectedItem.uri);
					}
				}
			}
			break;
		case 13:
			// Group 13 cancels a download and needs the bound cache service; without it, nothing
			// happens.
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Groups 14 and 15 both play the row through playTrack.
			playTrack(itemId);
			logPlay = true;
			break;
		case 16:
			// Group 16 pauses, and only when the row is the service's current track in this same
			// playlist. Autoplay is turned off first.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Group 17 stops, under the same current-track condition as pause.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Group 18 resets the saved progress of the row to 0. If the row is playing in the
			// service, playback stops first. The list is redrawn only if something was reset.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete the downloaded file
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteFile(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Only the play actions, groups 11, 14 and 15, log a play event.
		if (logPlay) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio114327");
		}
		return true;
	}

	private void setTrackTitle(String title) {
		// The text is stored in statusText, which is saved with the instance state. The view is
		// looked up lazily, because onStop and playTrack clear trackTitleView.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private TextView currentTimeView;
	
	private void setCurrentTime(String time) {
		// The view is looked up on first use and then kept for later calls.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void resetProgress() {
		// The seek bar is re-found after onStop nulls it, then set back to the start along with
		// the "0:00" label.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
    @Override
    public void onClick(View v) {
    	if (v == null) return;
    	int id = v.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index (0 without a playlist). Nothing happens until the service is bound.
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 3;
                // Issue a start intent
                Intent start = new Intent(audioService.getPlayAction(), null, 
                                          this, audioService.getClass());
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                start.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", currentIndex);
                start.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(start);       
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        	Analytics.trackEvent("Radio", "Play", "Radio114327");
            }
        } else if (id == R.id.pause) {	
            if (audioService != null) {
                Intent start = new Intent(audioService.getPauseAction(), null, 
                                          this, audioService.getClass());
	            startService(start);
            }
        } else if (id == R.id.stop) {	
            if (audioService != null) {
                Intent start = new Intent(audioService.getStopAction(), null, 
                                          this, audioService.getClass());
	            startService(start);
            }
        } else if (id == R.id.prev) {
			// When the service is not on this playlist, previous and next only move the local
			// selection and redraw the list. Otherwise the service skips tracks.
			if (!isPlayingPlaylist()) {
				if (playlist != null) {
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else {
                Intent next = new Intent(audioService.getPreviousAction(), null, 
                        this, audioService.getClass());
				startService(next);
			}
        } else if (id == R.id.next) {
			if (!isPlayingPlaylist()) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else {
                Intent next = new Intent(audioService.getNextAction(), null, 
                                         this, audioService.getClass());
				startService(next);
			}
        } else if (id == R.id.indicator_shuffle) {	
        	// Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
        	// getPlaylistMode reports.
        	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        } else if (id == R.id.indicator_repeat) {	
        	// Cycles the saved repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        	// toast for each step.
        	Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            switch (newRepeatMode) {
                case OFF:
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                	break;
            	case ONE_TRACK:
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                	break;
            	case ALL_TRACKS:
                	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                	break;
            	default:
            		break;
            } 			
        }
    }

    /**
     * Interval, in milliseconds, between progress refreshes while playing.
     */
    private final int PROGRESS_UPDATE_DELAY = 1000;

    /**
     * Each tick flips the current-time view between visible and invisible. It runs while paused
     * and is stopped on Preparing, Playing and Stopped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
		    if (currentTimeView != null) {
		    	currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
		    	titleVisible = !titleVisible;
		    }
		}
    }); 

	private boolean titleVisible = false;
	
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Updates the seek bar and time label from the service, then schedules itself again one second
     * later, but only while playing. A position of -1 shows "0:00". It posts through the seek bar
     * when present, otherwise through the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    	if (audioService != null) {
        	if (seekBar != null) {
	        	final int position = audioService.getPosition();
	        	if (position != -1) {
		    		seekBar.setProgress(position);
			        setCurrentTime(TimeFormatter.format(position));
				} else {
		        	seekBar.setProgress(position);
			        setCurrentTime("0:00");
	        	}
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
	    		}
        	} else {
	        	final int position = audioService.getPosition();
	        	if (position != -1) {
			        setCurrentTime(TimeFormatter.format(position));
				} else {
			        setCurrentTime("0:00");
	        	}
	    		if (audioService.isPlaying()) {
	    			currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
	    		}
        	}
		}
    	}
    };

	private void startBlinking() {
		// Blinking needs the time view to have been found already; the view starts visible, then
		// the timer flips it.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			// The view is left visible after stopping, whatever phase the blink had reached.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Update state of player controls.
     */
    private void updateNowPlaying() {
        // Does nothing unless the service plays this playlist.
        if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
	            // The title is taken from the service only while trackTitleView is unset, as after
	            // playTrack or onStop; otherwise broadcasts keep it current.
	            if (trackTitleView == null)
	            	setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
			    } else {
			        setCurrentTime("0:00");
			    }
	    		if (audioService.isPlaying() && currentTimeView != null) {
	    			// Removing before posting keeps a single progress chain alive instead of
	    			// stacking a new one on each call.
	    			currentTimeView.removeCallbacks(progressUpdater);
	    			currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
	    		}
	    	} else {
	            setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Row requested by the AutoPlayTrack extra; -1 means none. It is consumed once by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh, non-notification launch; cleared after the first autoplay attempt.
	 */
	private boolean autoPlayPending;
	
	/**
	 * True when the spinner was requested before the refresh menu item existed.
	 */
	private boolean refreshSpinning = false;
	/**
	 * Whether the refresh menu item is offered; true for expandable playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when a configuration change is retaining state; reset in onPause.
	 */
	private boolean retainingConfig;
	private String statusText;

	void expandPlaylist() {
		// Seeds the manager with an empty playlist that carries the owner, source and modes. The
		// service then fills it from the resource arrays and saves it to the JSON file. The
		// spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio114327_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio114327/radio_playlist_11";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114327_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114327_track_files);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114327_track_titles);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114327_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114327_track_types);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114327_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private MenuItem refreshMenuItem;
	
	private void startRefreshAnimation() {
		// Without the menu item, only the request is remembered; onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;			
		}												
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private boolean shareActionShown = true;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	void refreshPlaylistView() {
		// The first call creates the adapter with the activity as its click and context menu
		// listener; later calls swap in the new playlist and keep the adapter.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114327));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			// A track from the AutoPlayTrack extra takes priority over default autoplay of track 0
			// and is used only once. Either plays only when the service is stopped or is paused on
			// a different playlist. Without a bound service, onServiceConnected handles the
			// autoplay instead.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// Nothing was pending, so the clear below is skipped.
					return;
				}
			}
			// Cleared after one attempt even if nothing played, so a later refresh cannot start
			// playback unexpectedly.
			autoPlayPending = false;
		}
	}

	private boolean isNewTrackHtml(final String htmlText) {
		// A null value is never new. Any other value is new unless it equals the stored error
		// value.
		return htmlText != null && (!htmlText.equals(lastBadTrackInfoHtml));
	}

	private boolean isCachedFileAvailable(String path) {
		// False when the cache service is unbound or the name is empty. Otherwise the name is
		// resolved to a path by the service and the file must exist.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Common analytics event name.
	 */
	private static String getAnalyticsEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing this same
		// playlist.
		boolean showIndicator = playing && isPlayingPlaylist();
		final int showPlay = android.view.View.VISIBLE;
		final int showPause = android.view.View.GONE;
		if (playButton == null)	playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showIndicator) {
				playButton.setVisibility(showPause);
			} else {
				playButton.setVisibility(showPlay);
			}
		}
		if (pauseButton == null)	pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showIndicator) {
				pauseButton.setVisibility(showPlay);
			} else {
				pauseButton.setVisibility(showPause);
			}
		}	
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is bound and on this playlist,
			// so another screen's playback does not change this bar.
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState) {
				// Preparing shows the new title, switches to the pause button and resets the
				// progress to zero before the track starts.
				case Preparing: {
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, the title is blanked unless it already reads no_track.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
					
				}
				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				// A new reconciliation task starts on every state change. The list is also redrawn
				// right away, then again by the task if any cache entry changed.
				cacheTask.radio = Radio114327.this;
				cacheTask.execute();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// Position updates move the seek bar and time label; without a seek bar, only
					// the label changes.
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text is blanked while the service is
				// stopped, unless the title already reads no_track.
				if (newText == null ||
					newText.length() == 0) {
					newText =
							getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								newText = "";
							}
						}
					}
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				// Player errors replace the title with the message when one is given.
				String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
		
	}
	
	private ServiceConnection songPlayerServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(
		    final ComponentName className,
		    final IBinder binder) {
			// The binder carries a reference to the service. Once connected, the UI is refreshed,
			// and a paused track on this playlist resumes blinking.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// An empty service receives this playlist with autoplay off. If the service
				// already plays the same playlist, its copy is adopted, because it knows the
				// current track.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(existingPlaylist)) {
						// keep the service's copy, which knows the current track
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay may start only when the service is stopped, or paused on a different
				// playlist. AutoPlayTrack wins over the default track 0, and both requests are
				// consumed here.
				boolean mayPlay = audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (mayPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private void playTrack(int listIndex) {
		// The current index is set even if nothing can play. Playing needs both an adapter row at
		// that index and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		AudioItem listItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			listItem = adapter.getItem(listIndex);				
		}
		if (listItem != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	    	audioService.playerType = 3;
			audioService.setAutoPlay(false);
            // Issue a start intent
            Intent start = new Intent(audioService.getPlayAction(), null, 
                                      this, audioService.getClass());
            start.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", listIndex);
			startService(start);
			
			// Cleared so updateNowPlaying picks up the new title from the service.
			trackTitleView = null;
		    // If not yet bound, the service is bound with the same play intent, and
		    // onServiceConnected refreshes the UI.
		    if (!serviceBound) {
		    	serviceBinding = true;
		    	bindService(start, songPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		    } else {
		    	updateNowPlaying();
		    }
		}
	}
	

	@Override
	public void onItemClick(int listItemPosition) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (listItemPosition < 0) return;
		playTrack(listItemPosition);

    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
    	Analytics.trackEvent("Radio", "Play", "Radio114327");
	}
	
	private ServiceConnection songCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
			    final ComponentName className,
			    final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache service is pointed at its current data file before this screen's cache
			// file is preloaded.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Radio114327_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheServiceBound = false;
			// cacheService keeps its reference; only the bound flag and cacheMonitor are cleared.
			cacheMonitor = null;
		}

	};

	/**
	 * Add a context menu to the music list.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listItemPosition) {
        // Rows with an invalid index get no menu at all. Each entry's group id is the action and
        // its item id is the row, which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(listItemPosition)) {
        	return;
        }
		
		AudioItem listItem = playlist.getItem(listItemPosition);
		if (listItem != null) {		
			menu.setHeaderTitle(listItem.title);
			menu.add(6,
					listItemPosition, 
					ContextMenu.NONE, 
					R.string.audio_context_menu_track_info);
		} else {		
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        // The ringtone entry also needs phone hardware, which setRingtone checks again.
        if (ringtoneAllowed && hasPhoneHardware()) {
			menu.add(1, 
					listItemPosition, 
					ContextMenu.NONE, 
					R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
			menu.add(2, 
					listItemPosition, 
					ContextMenu.NONE,
					R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
	        menu.add(3,
					listItemPosition,
					ContextMenu.NONE,
					R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
	        menu.add(4,
					listItemPosition,
					ContextMenu.NONE,
					R.string.audio_context_menu_share);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending fetch is saved so onPrepareDialog can restart it after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while it is showing; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Spinner, refresh and expandable flags are saved so onCreate can restore the menu state
		// without asking the manager again.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private TextView trackTitleView;
	private SeekBar seekBar;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Player type is re-read from preferences on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is already under way, so repeated starts do not bind
		// twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(intent, songPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns whether binding began, which is stored as the bound flag.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), songCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered at most once, through LocalBroadcastManager, so only
		// broadcasts from within this process arrive.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114327.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the bar from whatever service state is already known.
		updateNowPlaying();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
    }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
    }

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingConfig = false;
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause resets it.
		retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist can change, so save it unless the manager will.
		if (playlistExpandable && !Radio114327_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
		}
		
	    // Only the latest reconciliation task is tracked and cancelled.
	    if (cacheTask != null) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }
	    
	    // Both services are unbound and all three receivers unregistered, undoing onStart.
	    if (serviceBound) {
			unbindService(songPlayerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
	    }
	    if (cacheServiceBound) {
			unbindService(songCacheServiceConnection);
			cacheServiceBound = false;
	    }

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updater may be queued on either view, so both are cleared.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// The running info task is cancelled, and the blinker and service reference are released
		// before the base teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shows the track info dialog without metadata when reading the metadata failed.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		/**
		 * Field values are set at construction, and run applies them on the thread that executes
		 * it.
		 */
		final Radio114327 radio;
		final AudioItem item;

		TrackInfoErrorRunnable(Radio114327 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Dismiss our "loading metadata. . ." progress dialog.
			radio.removeDialog(DIALOG_GETTING_INFO);
			radio.trackInfoTask = null;
			radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;

			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			// Track info dialog.
			radio.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Shows a message that the track info could not be retrieved.
	 */
	static final class UnableToGetTrackInfoRunnable implements Runnable {
		final Radio114327 radio;

		UnableToGetTrackInfoRunnable(Radio114327 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Dismiss our "loading metadata. . ." progress dialog.
			radio.removeDialog(DIALOG_GETTING_INFO);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callback that shows the track info dialog once the media metadata has been read.
	 */
	static final class MetadataLoadCallback implements MetadataCallback {
		final Radio114327 radio;
		final AudioItem item;

		MetadataLoadCallback(Radio114327 radio, AudioItem item){
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadata(MediaMetadata metadata) {
			// Dismiss our "loading metadata. . ." progress dialog.
			radio.removeDialog(DIALOG_GETTING_INFO);
			radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;

			// Display the metadata, if any, to the user.
			if (metadata != null) {
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			} else {
				// No metadata was found.
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// All fields are set before the dialog is shown.
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.pendingItem = null;
			// Track info dialog.
			radio.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Generic callback for streams that support Shoutcast metadata.
	 */
	static final class ShoutcastInfoCallback implements StreamInfoTask.Callback {
		final Radio114327 radio;
		final AudioItem item;

		ShoutcastInfoCallback(Radio114327 radio, AudioItem item){
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			// showTrackInfo posts the dialog work to the main thread, so this may be called from
			// the task's callback thread.
			radio.showTrackInfo(this.item, streamInfo);
		}

		@Override
		public final void onError(String errorPage, int responseCode) {
			// Remember the error page for these failure codes.
			if (responseCode == -3 || responseCode == -1)
				radio.lastBadTrackInfoHtml = errorPage;
		}
	}
}
