/*
 * Lists a radio playlist with play, pause and stop controls, a now-playing title and a running
 * time, and passes playback to a bound AudioService while a bound AudioCacheService tracks each
 * track's cache state. The playlist is built from resource arrays, either directly or through
 * Radio114311_PlaylistManager, whose broadcasts replace the playlist field and sync it into the
 * service. Player state comes back as local broadcasts to AudioServiceReceiver, which updates the
 * buttons, seek bar and blinking time and starts a CacheSyncTask to reconcile cache states.
 * Shuffle and repeat choices live in shared preferences and are copied into both the local and the
 * service playlist. Context-menu groups lead to ringtone setting (after write-settings and storage
 * permission steps), sharing, a track-info dialog, downloads and playback commands. onStart binds
 * the services and registers the receivers, and onStop undoes all of it.
 */
package com.mivorio.dev516441.app488490;

import android.Manifest;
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
import android.content.SharedPreferences.Editor;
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

import com.mivorio.dev516441.app488490.Playlist.AdvanceMode;
import com.mivorio.dev516441.app488490.Playlist.RepeatMode;
import com.mivorio.dev516441.app488490.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so refreshList passes this activity to the adapter in all three roles.
 */
public class Radio114311 extends MivorioActivity implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the RecyclerView. Playlist manager broadcasts replace it wholesale, and on
	 * service connection it may be swapped for the service's own instance of the same list so both
	 * share index and state.
	 */
	private Playlist playlist;
	
	/**
	 * View references below are looked up lazily with findViewById; onStop and playTrack null some
	 * of them so the next use fetches them again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved in instance state and compared with the no-track
	 * string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	
	/**
	 * Type code of a ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3
	 * alarm, -1 none. It also serves as the storage-permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position for the pending ringtone request, or -1. Both pending fields are cleared
	 * together whenever the request finishes or is refused.
	 */
	private int pendingRingtoneTrack = -1;
	
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is kept and reused by showToast so a new message replaces the text on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once the refresh item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * showTrackInfo relies on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private TrackInfoLoader trackInfoLoader;
	
	/**
	 * Writes the order into the shown playlist, into the service's playlist and into the
	 * PLAYLIST_MODE preference. getPlaylistOrder reads that preference first, so it wins over any
	 * playlist value afterwards. A null or empty message keeps the change silent, as the options
	 * menu does.
	 */
	private void setPlaylistMode(ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		
        // The service may hold a different Playlist object than this.playlist, so both are updated
        // to keep the next track choice consistent.
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	if (audioPlaylist != null) {
    		audioPlaylist.shuffleMode = order;
    	}
		// Persist the playlist order setting
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so a toggle right after this sees the new value in
				// getPlaylistOrder.
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}
	
	/**
	 * Repeat mode reaches the service through its setter and the local playlist through its field;
	 * the REPEAT_MODE preference is what toggleRepeatMode and the playlist receivers read back as
	 * the current choice.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		// Persist the repeat setting
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeat.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Defaults for the control colors, a partly transparent white, until applyThemeColor derives
	 * values from the toolbar theme.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * The swatch's primary color tints the controls bar only when it is not -1; the text color
	 * always goes through applyThemeColor, which treats -1 as a request to derive it from the
	 * toolbar theme.
	 */
	@SuppressWarnings("ResourceType")
	@Override
	protected void onToolbarSwatchReady(int primary, int text) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(text);
	}

	/**
	 * With -1, the text color comes from the toolbar_theme attribute; if that attribute does not
	 * resolve (0), textColor keeps its previous value. The result tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				textColor = color;
			}
		}
		else {
			textColor = color;
		}
		// Accent starts equal to the text color so it has a value even when no toolbar theme
		// resolves; the themed lookup receives textColor as its fallback.
		accentColor = textColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its colors with textColor.
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Newest reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Background pass that makes the cache service's per-uri state agree with the files on disk
	 * and with the player. It returns whether any row changed, and onPostExecute then refreshes
	 * the adapter on the main thread. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio114311 activity;
		
		@Override
		protected Boolean doInBackground(Void... arg) {
			// Becomes true whenever a cache entry is rewritten, so the list is redrawn only when
			// needed.
			boolean changed = false;			
			// Without both a list and a bound cache service there is nothing to reconcile, and
			// false avoids a redraw.
			if ((activity.playlist == null) || (activity.cacheService == null)) {
				return changed;
			}
			
			// Settings are read once so the whole pass uses the same values.
			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean offlineMode = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// A placeholder item stands in when the service plays another list; every later
				// use of isCurrent is also guarded by isCurrentPlaylist.
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// isCancelled is checked for each row so a cancel from onStop ends the loop early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String fromUri = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);
					if (activity.cacheService.isItemKnown(fromUri)) {
						// current status in cache map
						CacheItem cachedItem = activity.cacheService.getItem(fromUri);
						// An entry marked cached counts only if caching is on, it has a file name
						// and that file exists; otherwise the flag is cleared. Example: caching
						// turned off makes cached false, so the flag is cleared and changed
						// becomes true.
						if (cachedItem.cached) {
							boolean cached = (cachingEnabled && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) ? new File(activity.cacheService.getItemPath(cachedItem.fileName)).exists() : false;
							if (!cached) {
								activity.cacheService.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
							// DOWNLOADED without the cached flag: an existing file sets the flag,
							// a missing one resets the state to NONE; either way the row changes.
							boolean cached = (cachingEnabled && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) ? new File(activity.cacheService.getItemPath(cachedItem.fileName)).exists() : false;
							if (cached) {
								activity.cacheService.setItemFlag(fromUri, true);
							}
							else {
								// No longer cached. Update the cache status in the cache map
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// State is taken from the entry fetched at the start of this row.
						CacheItem.CacheState currentState = cachedItem.state;
						// With auto-download on, queued downloadable non-live items start
						// downloading here. Otherwise a row left in PLAYING or STREAMING that is
						// not the service's current track is set to STOPPED.
						if (offlineMode && (currentState == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.downloadFile(item.uri);
							}
						}
						else if (
							((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) &&
							(!isCurrentPlaylist || !isCurrent)
						) {
							// We are not playing that track/playlist so flush its status
							activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// For the service's current track the state follows the player: STREAMING or
					// PLAYING while playing, PAUSED when paused; any other player state leaves the
					// entry as it is.
					if (isCurrentPlaylist && isCurrent) {
						// if current playlist & current item then ensure its status in the cache is right
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								changed = true;
							}
							else {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
							changed = true;
						}						
					}
				}
			}
			else {
				// Without an audio service only the file checks run, since there is no player
				// state to copy.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String fromUri = item.uri;
					if (activity.cacheService.isItemKnown(fromUri)) {
						// current status in cache map
						CacheItem cachedItem = activity.cacheService.getItem(fromUri);
						if (cachedItem.cached) {
							boolean cached = (cachingEnabled && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) ? new File(activity.cacheService.getItemPath(cachedItem.fileName)).exists() : false;
							if (!cached) {
								activity.cacheService.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean cached = (cachingEnabled && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) ? new File(activity.cacheService.getItemPath(cachedItem.fileName)).exists() : false;
							if (cached) {
								activity.cacheService.setItemFlag(fromUri, true);
							}
							else {
								// No longer cached. Update the cache status in the cache map
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task skips the redraw; notifyDataSetChanged rebinds every row so the new
			// cache states show.
			if (!this.isCancelled()) {
				if (changed && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}		
	}	
	
	/**
	 * Anything other than SEQUENTIAL counts as shuffled, so the toggle goes SEQUENTIAL to SHUFFLE
	 * and every other mode to SEQUENTIAL, each with its toast.
	 */
	private void togglePlaylistOrder() {
		ShuffleMode current = getPlaylistOrder();
		if (current == ShuffleMode.SEQUENTIAL) {
			setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		}
		else {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	}

	/**
	 * Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the stored preference (OFF if
	 * absent). The stored text comes from RepeatMode.name() in setRepeatMode, which is what
	 * valueOf expects.
	 */
	private void toggleRepeatMode() {
		RepeatMode repeat = RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
		switch (repeat) {
		case OFF:
			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			break;
		case ONE_TRACK:
			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			break;
		case ALL_TRACKS:
			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
			break;			
		default:
			break;
		}
	}
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Capability flags checked both when the context menu is built and when an entry is chosen.
	 * With these initial values only the share entry of the four is added.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114311_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * From API 23 writing system settings needs a separate user grant, checked with
	 * Settings.System.canWrite; older versions need no such grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as unable to ring; a missing
	 * TelephonyManager is treated as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting a sound.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Stores the request, then asks for storage permission if it is missing, first showing an
	 * explanation dialog when the system says one is due. With permission already granted it
	 * dispatches right away by type code and clears the pending fields.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int requestId) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneTrack = requestId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the type code 1, 2 or 3, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Radio114311.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } , pendingRingtoneType);
		                        break;
		                    case DialogInterface.BUTTON_NEGATIVE:
		                    	// Cancel, or any other button, drops the pending request so a
		                    	// later grant does not act on it.
		                    	pendingRingtoneType = -1;
		                    	pendingRingtoneTrack = -1;
		                        break;
		                    default:
		                    	pendingRingtoneType = -1;
		                    	pendingRingtoneTrack = -1;
		                        break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
	                  	  pendingRingtoneType = -1;
	                  	  pendingRingtoneTrack = -1;
						}
					}
				);
	        } else {
	            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } , pendingRingtoneType);
	        }
			
		}
		else {
			// Codes 1 to 3 map to ringtone, notification and alarm; any other code does nothing,
			// but the pending fields are still cleared.
			switch (pendingRingtoneType) {
			case 1:
				startSetRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingRingtoneTrack = -1;
		}			
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index accepted by isValidIndex, item
	 * not a live stream, and a phone radio for ringtones. Each failure shows a long toast and
	 * stops; success sends the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void startSetRingtone(int track, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass a real type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * Codes 1 to 3 are the type codes used as request codes above. An empty grantResults counts as
	 * a refusal. Pending fields are cleared for every code, including those passed on to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
        final String[] permissions,
        int[] grantResults)
	{
		switch (requestCode) {
		case 1:
		    if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
		    }
		    break;
		case 2:
		    if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
		    }
		    break;
		case 3:
		    if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
		    }
		    break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}
	
	   /**
	    * Keeps the request pending and explains the need; OK opens the system write-settings
	    * screen for this package with request code 50, and onActivityResult continues from there.
	    */
	   private void requestWriteSettingsPermission(
	    	int ringtoneType,
	    	int requestId)
	    {
	    	pendingRingtoneType = ringtoneType;
	    	pendingRingtoneTrack = requestId;
			showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
							startActivityForResult(intent, 50);
	                        break;
	                    case DialogInterface.BUTTON_NEGATIVE:
	                    	pendingRingtoneType = -1;
	                    	pendingRingtoneTrack = -1;
	                        break;
	                    default:
	                    	pendingRingtoneType = -1;
	                    	pendingRingtoneTrack = -1;
	                        break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                  	  pendingRingtoneType = -1;
                  	  pendingRingtoneTrack = -1;
					}
				}
			);
	    }

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. If the grant is still missing the
		// request is dropped; otherwise it moves on to the storage permission step with the same
		// type and position.
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();
			if (!canWriteSettings) {
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
			else if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
				setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}
	
	/**
	 * Resolved once in onCreate and used for the app-name fallback in shared text.
	 */
	int appNameResId = -1;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The view is looked up on first use because onStop does not keep the time view reference
	 * fresh.
	 */
	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the saved instance state still
	 * holds the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * The playlist travels to the manager through its static setter, not the intent, so it is set
	 * before the SAVE service start.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.action.SAVE", null, this, Radio114311_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114311_playlist.json");
		Radio114311_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Builds an empty placeholder list with the path, AUTOMATIC source, current order, repeat OFF
	 * and this class as owner, and places it in the manager's static slot. The intent carries the
	 * resource array ids and the file name with SAVE_AFTER_EXPANDING set. The refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio114311_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio114311/radio_playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114311_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio114311_track_files
		);
		intent.putExtra(
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio114311_track_titles
		);
		intent.putExtra(
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio114311_track_descriptions
		);
		intent.putExtra(
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio114311_track_types
		);
		intent.putExtra(
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
			"Radio114311_playlist.json"
		);
		intent.putExtra(
			"com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on first call with this activity as its three listeners, and later
	 * calls only swap in the playlist. Autoplay runs only when a service is bound; a requested
	 * track index wins over autoPlayOnStart, and both are cleared after one try so later refreshes
	 * do not restart playback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114311));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	
				// Play the autoplay track if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	
				// Play the first track if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}
	/**
	 * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
	 * activity-private preferences used for the list scroll.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Precedence: stored preference, then the shown playlist, then the service, then SEQUENTIAL.
	 * Because the preference wins, a menu choice survives playlist reloads.
	 */
	private ShuffleMode getPlaylistOrder() {
		// The order chosen from the menu (setPlaylistMode) comes first.
		String storedOrder = getAudioPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode order = (storedOrder != null ? ShuffleMode.valueOf(storedOrder) : null);
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Reads listIndex from the activity-private preferences; with none saved it scrolls to the top
	 * (0).
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example an
	 * empty list, and that is stored as 0. The playback state and current index are written too
	 * when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * True while track-info dialog 2 is on screen; its OK and cancel handlers clear it, and it is
	 * saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in dialog 2; captured in onSaveInstanceState and reset to
	 * 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2, filled by showTrackInfo and saved in
	 * instance state; an empty or null one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Marked volatile for visibility across threads; isNewTrackInfoUrl compares a uri against it,
	 * and it round-trips through instance state.
	 */
	volatile String lastBadInfoUrl;
	
	/**
	 * Whether the resource arrays describe a list that must be expanded through the playlist
	 * manager; it decides whether onStop saves the list and onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start not opened from a notification; consumed by the first autoplay check.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True only when a service is bound and its playlist is the same list as the one shown.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in each onPause.
	 */
	private boolean isRetainingConfig;

	/**
	 * Exactly one of play or pause is visible: pause only while the player runs this screen's
	 * list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playerPlaying) {
		final boolean showPause = playerPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Negative positions are ignored; a valid tap plays that row and logs a Play event.
	 */
	@Override
	public void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		Radio114311.getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114311");		
	}
	
	/**
	 * Decides whether the refresh action stays in the options menu; set for expandable lists and
	 * saved in instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * The refresh item is kept only when needRefreshAction is set, and if an expansion began
	 * before the menu existed, the deferred animation starts here. Without the action,
	 * refreshMenuItem is nulled so the animation helpers do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Local copy shadows the field for the rest of this method.
		Playlist playlist = this.playlist;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			{
				Toast.makeText(
		                   this,
		                   getString(R.string.no_current_track),
		                   Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.share:
			{
				// Shared text prefers the service's now-playing text plus the current item's uri
				// when remote, then the local current item, and finally a listening-to line with
				// the app name.
				String sharedText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem feedItem = audioService.getCurrentItem();
					if (feedItem != null && feedItem.isRemote()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += feedItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = buildListeningText(playlist.getCurrentItem());
				}
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, AppUtils.getAppName(Radio114311.this, appNameResId));
				}
				handled = true;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Scroll position is saved first because expansion replaces the list and refreshList
		// scrolls back to the saved index.
		case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				Radio114311.getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114311");

				Analytics.trackEvent("Radio", "Refresh", null);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Moves the local cursor, hands the list to the service and sends a PLAY intent with the
	 * index. The adapter must already exist, since the item is read from it; with no service
	 * nothing plays. If not bound, a bind is requested and onServiceConnected then refreshes the
	 * display.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
	        	audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", track);
                startService(intent);
                // updateNowPlaying sets the title only while trackTitleView is null, so clearing
                // it forces the new track's title to show.
                trackTitleView = null;
                if (!audioServiceBound) {
	                bindRequested = true;
	                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
	                updateNowPlaying();
                }
	        }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Held so onStop can unregister exactly the receiver onStart registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Ignores every broadcast unless the service plays this screen's list. STATE_CHANGED drives
	 * buttons, seek bar, time blinking and the title, then starts a cache reconciliation; the
	 * other actions update position, title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra(
					"com.mivorio.dev516441.app488490.extra.PLAYER_TYPE",
					0
				);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// While paused the blink timer toggles the time's visibility; the other states
				// stop it and force the time visible, since the last tick may have left it hidden.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Stopped resets the seek bar and time to zero and blanks the title unless it
				// already shows the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing already shows the pause button, so playback can be paused before sound
				// starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// The rows' cache states follow the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio114311.this;
				cacheSyncTask.execute();
				// The immediate redraw shows the new state right away; the task redraws again only
				// if it changed any cache entry.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The same position feeds both the seek bar and the formatted time; without a
					// seek bar only the time is updated.
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string. While the player is stopped, any
				// other text becomes empty unless the title already shows no-track, so a stopped
				// player shows a blank title rather than an old station name.
				String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a missing message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}				
		}
	}
	
	/**
	 * Clears the loader bookkeeping, then on the main thread removes progress dialog 3, fills the
	 * trackInfo fields and shows dialog 2. With stream info, the title gains the song title after
	 * a blank line and a status block lists online state, listeners and bitrate; without it only
	 * the item title and description remain. Artist, album and year are always cleared.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					removeDialog(3);
					// Compared by reference with StreamInfo.empty(), and null is handled the same
					// way.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String cr = System.getProperty("line.separator");
						trackInfoTitle =
							trackInfo.getSongTitle().length() > 0 ?
							item.title + cr + cr + trackInfo.getSongTitle() :
							item.title
							;
						StringBuilder trackInfoText = new StringBuilder();
						trackInfoText.append(trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						trackInfoText.append(cr);
						trackInfoText.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
						trackInfoText.append(cr);
						trackInfoText.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						trackInfoText.append(cr);
						trackInfoText.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						trackInfoText.append(cr);
						trackInfoText.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = trackInfoText.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // Track Metadata dialog
					// The analytics label depends on whether the uri matches the last bad uri.
					final String label = isNewTrackInfoUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, then appends the uri for
	 * remote items. Example: title "Song", album "A", artist "B", no year gives "Song (A, B)".
	 * With no title the uri alone is used, and a null track gives an empty text; the result is
	 * always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem track)
	{
		String text = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumTitle = track.album;
				String artistName = track.artist;
				String albumYear = track.year;
				
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbumYear = albumYear != null && albumYear.length() > 0;
				
				if (hasAlbum || hasArtist || hasAlbumYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += albumTitle; 
						if (hasArtist) {
							trackTitle += ", " + artistName;
						}
						if (hasAlbumYear) {
							trackTitle += ", " + albumYear;
						}
					}
					else if (hasArtist) {
							trackTitle += artistName;
							if (hasAlbumYear) {
								trackTitle += ", " + albumYear;
							}
					}
					else if (hasAlbumYear) {
						trackTitle += albumYear;
					}
					trackTitle += ")";
				}
				if (track.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += track.uri;
				}
				text += trackTitle;
			}
			else {
				String streamUrl = track.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					text += track.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * False for a null uri or one equal to lastBadInfoUrl, true for anything else.
	 */
	private boolean isNewTrackInfoUrl(String url)
	{
		if ((url == null) || ((lastBadInfoUrl != null) && url.equals(lastBadInfoUrl))) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Item whose info is being fetched; saved as GettingTrackInfo so the request survives
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info loader, cancelled from the progress dialog's cancel or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Runs on every showDialog, so each showing of dialog 3 starts a fresh load and each showing
	 * of dialog 2 refreshes its text. Dialog 2 shows a heading, rule and text for each non-empty
	 * field and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId)
		{
		case 2:  // Track metadata info dialog
			// trackInfoView exists only after onCreateDialog(2) has inflated it.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleView != null) {
					final String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					}
					else {
						titleText = getString(R.string.track_has_no_title);
					}
					trackTitleView.setText(titleText);
				}
				View trackArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackArtistHeadingView != null) {
						trackArtistHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackArtistLineView != null) {
						trackArtistLineView.setVisibility(View.VISIBLE);
					}
					if (trackArtistView != null) {
						trackArtistView.setText(trackInfoArtist);
						trackArtistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackArtistHeadingView != null) {
						trackArtistHeadingView.setVisibility(View.GONE);
					}
					if (trackArtistLineView != null) {
						trackArtistLineView.setVisibility(View.GONE);
					}
					if (trackArtistView != null) {
						trackArtistView.setVisibility(View.GONE);
					}
				}
				View trackAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackAlbumHeadingView != null) {
						trackAlbumHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackAlbumLineView != null) {
						trackAlbumLineView.setVisibility(View.VISIBLE);
					}
					if (trackAlbumView != null) {
						trackAlbumView.setText(trackInfoAlbum);
						trackAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackAlbumHeadingView != null) {
						trackAlbumHeadingView.setVisibility(View.GONE);
					}
					if (trackAlbumLineView != null) {
						trackAlbumLineView.setVisibility(View.GONE);
					}
					if (trackAlbumView != null) {
						trackAlbumView.setVisibility(View.GONE);
					}
				}
				View trackYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View trackYearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackYearHeadingView != null) {
						trackYearHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackYearLineView != null) {
						trackYearLineView.setVisibility(View.VISIBLE);
					}
					if (trackYearView != null) {
						trackYearView.setText(trackInfoYear);
						trackYearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackYearHeadingView != null) {
						trackYearHeadingView.setVisibility(View.GONE);
					}
					if (trackYearLineView != null) {
						trackYearLineView.setVisibility(View.GONE);
					}
					if (trackYearView != null) {
						trackYearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the view is laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							}); 
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:  // Getting track info progress dialog
			{
				final AudioItem item = pendingTrackItem;
				// Without a pending item nothing can be loaded, so a toast is posted and the error
				// logged.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(
									Radio114311.this,
									getString(R.string.track_info_no_item),
									Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// Live streams use StreamInfoTask unless the uri is the last bad one, in which
				// case the dialog opens at once with no stream block. Other items use
				// AssetInfoTask for bundled assets and UrlInfoTask otherwise.
				if (item.type.isLiveStream()) {
					if (!isNewTrackInfoUrl(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
					}
					else {
						pendingTrackItem = item;
						StreamInfoTask.Callback updateListener = new Radio114311_TrackInfoLoadListener(this, item);
						StreamInfoTask streamInfoTask;
						trackInfoTask = streamInfoTask = new StreamInfoTask(updateListener);
						String uri = item.uri;
						streamInfoTask.execute(uri);
					}
				}
				else {
					pendingTrackItem = item;
					MetadataCallback updateListener = new Radio114311_MediaMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask;
						trackInfoTask = assetInfoTask = new AssetInfoTask(updateListener);
						try {
							String folder = playlist != null ? playlist.folder : null;
							String name = item.uri;
							// Asset names are prefixed with a non-empty playlist folder. Example:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(
											Radio114311.this,
											getString(R.string.track_info_unable_to_get_file_descriptor, item.title),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						UrlInfoTask urlInfoTask;
						trackInfoTask = urlInfoTask = new UrlInfoTask(updateListener);
						String uri = item.uri;
						urlInfoTask.execute(uri);
					}
				}
			}
			break;
		}
		
	}
	/**
	 * Dialog 2 inflates audio_track_info once and keeps the view for onPrepareDialog; OK or cancel
	 * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case 2:  // Track metadata info dialog
			{
				LayoutInflater factory = LayoutInflater.from(this);
				
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                  public void onCancel(DialogInterface dialog) {
		                	  showingTrackInfo = false;
		                  }
		              })
					.create();
			}
			break;
		case 3:  // Getting track info progress dialog
			{
		        // Indeterminate progress (spinner)
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog)
	                {
	                	// Cancelling the dialog cancels the running track info task
	                	if (trackInfoTask != null) {
	                		trackInfoTask.cancel(true);
	                		trackInfoTask = null;
	                		pendingTrackItem = null;
	                		// removeDialog discards the cached dialog so the next showDialog(3)
	                		// creates it again.
	                		removeDialog(3);
	                	}
	                }
	            });
				dialog = progressDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Set by the connection callback; onStop unbinds only when it is true.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Stops a second bindService between the request and the connection callback; reset only in
	 * onStop.
	 */
	private boolean bindRequested = false;
	/**
	 * On connect the service comes from the binder's weak reference; it switches to the shared
	 * cache file and preloads this screen's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
			cacheServiceBound = true;

			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Radio114311_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * On connect the display is refreshed and, if paused on this list, blinking starts. A
	 * non-empty service list that is the same playlist replaces the local one; an empty or missing
	 * one receives the local list; a different non-empty list is left alone. The autoplay rules
	 * match refreshList.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
			audioServiceBound = true;
			updateNowPlaying();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
		            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		            	if (blinkTimer != null) {
		            		blinkTimer.start();
		            	}
		            }
				}
			}

	        if (playlist != null && audioService != null) {
	        	Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(activePlaylist)) {
						// Adopting the service's instance keeps index and playback state shared
						// between screen and player.
						playlist = activePlaylist;
						audioService.playerType = 3;
			        	audioService.setAutoPlay(false);
			        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
		        	audioService.setAutoPlay(false);
				}
				// Computed after any hand-over, so a list just given to the service counts as the
				// same playlist.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
	        }
		}
		// bindRequested stays true, so onStart does not bind again until onStop resets it.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};
    
	
	/**
	 * Local broadcasts stay inside this process; all three receivers go through this manager.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
    /**
     * Track requested by the AutoPlayTrack extra on a fresh start, or -1; consumed by the first
     * autoplay check.
     */
    private int autoPlayTrackIndex = -1;

	// Hands the reloaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list does not match but is the same playlist, the current index is
		// carried over: kept if the service's item at its index is the current item, otherwise
		// searched in the new list by item and then by uri. A service list for another playlist is
		// not replaced. The player's state is copied before hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED applies the stored repeat and order, syncs the service, redraws, saves and refreshes
	 * now-playing. NOT_LOADED falls back to expanding from resources. EXPANDED does the same as
	 * LOADED without saving or refreshing now-playing, then stops the animation; an
	 * ERROR_EXPANDING status also stops it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				            
				// continue playing if service playing current playlist
				
				boolean continuePlaying =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// keep the ordering and repeat that we just set
		        RepeatMode repeatMode = RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
		        // The stored preferences win over whatever the loaded file held, so a reload keeps
		        // the user's choice.
		        ShuffleMode order = getPlaylistOrder();

				// continuePlaying was computed against the old list before the field is replaced;
				// it is also true when the service has no list.
				Playlist newPlaylist = Radio114311_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					// At this point the playlist field already holds newPlaylist. Inside
					// syncServicePlaylist, the matches(playlist) check therefore compares the
					// service's list with the new one.
					syncServicePlaylist(playlist);
	
		            refreshList();

		            // Saving writes the list back with the modes just applied.
		            savePlaylist();

		            if (continuePlaying) {
		            	// We were playing this playlist when it got reloaded so restore
		            	// its settings so that we can resume playing it
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		            }
		            
		            updateNowPlaying();
		            if (audioService != null) {
		            	if (isPlayingPlaylist()) {
				            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				            	if (blinkTimer != null) {
				            		blinkTimer.start();
				            	}
				            }
		            	}
		            }
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or unreadable saved file leads to a full expansion from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            
				// continue playing if service playing current playlist
				
				boolean continuePlaying =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// keep the ordering and repeat that we just set
		        RepeatMode repeatMode = RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
		        ShuffleMode order = getPlaylistOrder();

		        Playlist newPlaylist = Radio114311_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					syncServicePlaylist(playlist);
	
		            refreshList();

		            if (continuePlaying) {
		            	// We were playing this playlist when it got reloaded so restore
		            	// its settings so that we can resume playing it
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		            }
				}
	            // Runs even when the manager returned no list, so the spinner never stays on.
	            stopRefreshAnimation();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Set from bindService's return in onStart and again on connection; cleared in onStop.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	private boolean blinkState = false;
	/**
	 * Each tick flips the time view between visible and invisible; callers that stop it force the
	 * view visible afterwards.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Shows the service position and reschedules itself every 1000 ms while the player is playing,
	 * so the loop ends on its own when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}				
			}
		}
	};
	/**
	 * Rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * With no refresh menu item yet, the request is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared too, so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this list. The title is set only when trackTitleView is
	 * null, which onStop and playTrack arrange, and a playing player gets one progress loop
	 * started one second later.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				// There is a current playlist defined
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Removing pending callbacks first keeps two update loops from running
							// at once.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
		        }
				else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(
					audioService.isPlaying()
				);
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio114311_activity_title);
        
		// The music_controls stub is filled with the radio controls layout; an inflated id of -1
		// lets the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View child = stub.inflate();			
			if (child == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
				
		// The RecyclerView is required; later code calls getAdapter on it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
        
    // True when restoring with the info dialog showing or with a saved pending item, which
    // shortens the playlist max age below.
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {        
    	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    	showingTrackInfo = gettingTrackInfo;
    	lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
	            
	    pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    if (pendingTrackItem != null) {
	    	gettingTrackInfo = true;
	    }
		
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
	            
		statusText = savedInstanceState.getString("StatusText");
    	if (statusText != null) {
    		setTrackTitle(statusText);
    	}
    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	
    }
    else {
    	gettingTrackInfo = false;
    }
    Intent activityIntent = getIntent();
    boolean fromNotification = false;
    // Intent extras are read only on a fresh start, so recreation after rotation does not replay
    // the autoplay request.
    if (activityIntent != null && savedInstanceState == null) {
        autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
        fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
    }
    // Example: launching from the launcher gives true; rotating, or opening from the playback
    // notification, gives false.
    autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : false;
    

        // If the manager is idle, an expandable list is loaded from its saved file, and any other
        // list is built synchronously from the resource arrays and shown at once.
        if (!Radio114311_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio114311_track_types, R.array.Radio114311_track_files);
        	if (playlistExpandable) {
            	needRefreshAction = true;  // so that the options menu will show the action
	            {
	            	// While a track-info dialog is being restored the max age passed is 0 instead
	            	// of the 24-hour default.
	            	long defaultTimeout = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // 24 hours				
					Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.action.LOAD", null, this, Radio114311_PlaylistManager.class);
					intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114311_playlist.json");
					intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultTimeout);
            		startService(intent);
	            }
        	}
        	else {
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.path = "Radio114311/radio_playlist_1";
        		Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio114311_track_files, R.array.Radio114311_track_titles, R.array.Radio114311_track_descriptions, R.array.Radio114311_track_types);
        		loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        		loaded.shuffleMode = getPlaylistOrder();
        		loaded.repeatMode = RepeatMode.OFF;
        		loaded.ownerClassName = getClass().getName();
        		playlist = loaded.build();
        		refreshList();
        	}
    	}
        else {
        	// While the manager is already busy, the flags come from saved state; only a fresh
        	// start recomputes them, and a running expansion resumes the spinner.
        	if (savedInstanceState == null) {
            	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio114311_track_types, R.array.Radio114311_track_files);
        	}
        	if (Radio114311_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
    
	}
	
	/**
	 * Binds the audio service once per start cycle and the cache service, then registers the three
	 * receivers; receivers are created only when null, matching onStop nulling them.
	 * updateNowPlaying does nothing until a service is bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            // Player type 3 matches the playerType value this screen sets on the service
            // elsewhere.
            audioIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114311.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		updateNowPlaying();
	}
	
			
	/**
	 * Scroll position is saved each time the screen leaves the foreground so restoreListScroll
	 * finds it later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		isRetainingConfig = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys match the reads in onCreate. The info dialog's scroll position is captured only while
	 * it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	if (pendingTrackItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
		outState.putString("LastBad7Html", lastBadInfoUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			View scrollView = trackInfoView.findViewById(R.id.scrollview);
    			if (scrollView != null) {
    				trackInfoScrollY = scrollView.getScrollY();
    				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Saves an expandable list unless a save is already running, cancels reconciliation, unbinds
	 * both services, unregisters the receivers and stops progress updates. Cached views are nulled
	 * so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio114311_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
	        // Resetting bindRequested lets the next onStart bind again.
	        bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info loader and stops blinking before the activity goes; the service reference
	 * is dropped as well.
	 */
	@Override
    public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
        super.onDestroy();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The same listener handles OK and Cancel, telling them apart by the button code; back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
        	.setPositiveButton(android.R.string.ok, listener)
        	.setNegativeButton(android.R.string.cancel, listener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
	}

	/**
	 * Play hands the list to the service with the current index (0 without a list). Prev and next
	 * go to the service when it plays this list; otherwise they only move the local cursor and
	 * redraw, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
	            startService(intent);
	    		Radio114311.getEventName();
	    		getActivityTitleForAnalytics();
	    		Analytics.trackEvent("Radio", "Play", "Radio114311");
	        }
			break;
		case R.id.pause:
	        if (audioService != null) {
	        	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
			break;
		case R.id.stop:
	        if (audioService != null) {
	        	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
			break;
		case R.id.prev:
	        if (isPlayingPlaylist()) {
	        	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        }
	        else if (playlist != null) {
	        	playlist.previous();
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
	        }
	        else {
	            Toast.makeText(Radio114311.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
			break;
		case R.id.next:
	        if (isPlayingPlaylist()) {
	        	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        }
	        else if (playlist != null) {
	        	playlist.advance(AdvanceMode.MANUAL);
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
	        }
	        else {
	            Toast.makeText(Radio114311.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
			break;
		case R.id.indicator_shuffle:
			togglePlaylistOrder();
			break;
		case R.id.indicator_repeat:
			toggleRepeatMode();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Group id names the action and item id carries the row position; the info entry is added only
	 * when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Each action's item id is the position of the track in the list

			if (canSetRingtone && isPhoneCapable()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Group ids 1 to 3 set sounds, 4 shares, 6 opens the info dialog, and 11 onward cover
	 * download, playback and cache actions. Handled groups return true; unknown groups and
	 * position -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();  // actually the item index of the item selected
		if (pos != -1) {
			Intent actionIntent;
			AudioItem audioItem;
	        switch(item.getGroupId()) {
	        case 1:
				if (canSetRingtone) {
					// The write-settings grant is sought first; the storage permission step
					// follows in setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, pos);
					}
					else {
						  requestWriteSettingsPermission(1, pos);
					}
				}
	        	break;
	        case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, pos);
					}
					else {
						  requestWriteSettingsPermission(2, pos);
					}
				}
	        	break;
	        case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, pos);
					}
					else {
						  requestWriteSettingsPermission(3, pos);
					}
				}
	        	break;
	        case 4:
				actionIntent = null;
				if (canShare) {
					String message;
					if (playlist != null) {
						audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							// Shares the same listening text as the options menu, falling back to
							// the app name if it comes back empty.
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(Radio114311.this, appNameResId));
							}
							actionIntent = new Intent(android.content.Intent.ACTION_SEND);
			            	actionIntent.setType("text/plain");
			            	actionIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							message = getString(R.string.error_could_not_get_selected_item);
				            Toast.makeText(Radio114311.this, message, Toast.LENGTH_LONG).show();
						}
					}
					else {
						message = getString(R.string.error_no_playlist);
			            Toast.makeText(Radio114311.this, message, Toast.LENGTH_LONG).show();
					}
			 		if (actionIntent != null) {
			            startActivity(actionIntent);
			 		}
				}
	        	break;
			case 6:  // Display the track metadata info
	        	if (playlist != null) {
	        		AudioItem track = playlist.getItem(pos);
					if (track != null) {
		        		pendingTrackItem = track;
		        		showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(pos);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the play and reload PendingIntents distinct,
						// since PendingIntents with equal request codes and intents replace each
						// other.
						int requestId = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114311_PlaylistManager.getIntentPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
						}
						// Build an intent to reload the playlist
						Intent loadIntent = Radio114311_PlaylistManager.loadIntent(Radio114311.this, "Radio114311_playlist.json");
						// The reload request is carried as a PendingIntent extra alongside the
						// play request.
						playIntent.putExtra(
							"com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Radio114311.this, RequestCodes.next(), loadIntent, 0)
						);
						PendingIntent pendingPlayIntent = PendingIntent.getService(Radio114311.this, requestId, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service downloads directly with the play intent
							// attached; otherwise a DOWNLOAD intent with AUTOPLAY and the same
							// PendingIntent starts the service.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else {
							    Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
							    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
							    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							    startService(intent);
							}
							Radio114311.getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio114311");
						}
						else {
							Toast.makeText(
				                   Radio114311.this,
				                   getString(R.string.error_unable_to_start_audio_service),
				                   Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(pos);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent intent;
						// Same download path without autoplay: a direct call when bound, a
						// DOWNLOAD intent otherwise.
						if (cacheService == null) {
						    intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
						    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
						}
						else {
							cacheService.downloadFile(audioItem.uri);
							intent = null;
						}
						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
	        case 15:
				playTrack(pos);
	    		Radio114311.getEventName();
	    		getActivityTitleForAnalytics();
	    		Analytics.trackEvent("Radio", "Play", "Radio114311");		
				break;
	        case 16:
	        	if (audioService != null) {
	        		// Pause and stop act only on the row that is the current track of the list the
	        		// service is playing.
	        		if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
			            audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	    		        actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        	        startService(actionIntent);
	        		}
	        	}
	        	break;
	        case 17:
	        	if (audioService != null) {
	        		if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
			            audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	    		        actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	        startService(actionIntent);
	        		}
	        	}
	        	break;
	        case 18:
	        	if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					// A redraw is needed when the current track was stopped or when the cache
					// service reset a row's progress to 0.
					boolean changed = isCurrentTrack;
					if (isCurrentTrack) {
			            audioService.playerType = 3;
			        	audioService.setAutoPlay(false);
			        	audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(pos), 0);
						}
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(pos), 0);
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
				if (playlist != null) {
					audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						Intent intent;
						if (cacheService == null) {
						    intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						    intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
						}
						else {
							cacheService.deleteCachedFile(audioItem.uri);
							intent = null;
						}
						if (intent != null) {
							startService(intent);
						}
					}
				}
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
			}
			return true;
		}
        return super.onContextItemSelected(item);
	}
}
