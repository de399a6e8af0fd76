/*
 * Runs a radio playlist screen: a RecyclerView of tracks, a play, pause and stop bar, and context
 * and options menus, all driving a bound AudioService and AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio114383_PlaylistManager.
 * The manager's results come back as local broadcasts to PlaylistManagerReceiver and are handed to
 * the service through syncPlaylistWithService. AudioServiceReceiver turns playback broadcasts into
 * control updates, a blinking time while paused, and a CacheSyncTask that reconciles each row's
 * cache state. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so the service fields are null before the first connection and most
 * methods check for that.
 */
package com.mivorio.dev516441.app488490;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Radio114383
  extends
    MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Background of the control bar, kept only when onToolbarSwatchReady receives a colour other
   * than -1.
   */
  private int swatchColor;
  /**
   * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
   * "StatusText" and replayed in onCreate, and the Stopped handling compares it with the no_track
   * string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * Taken from the binder in playbackConnection. It is null before the first connection and after
   * onDestroy, and stays set after onServiceDisconnected, so most callers test it for null rather
   * than relying on serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return of bindService in onStart and again by cacheConnection; it stops onStart
   * from binding twice and tells onStop whether to unbind.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The last sync started from a STATE_CHANGED broadcast; onStop cancels it so its loop stops at
   * the next item check.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog (id 2), created in onCreateDialog; onPrepareDialog fills
   * it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The fields from here through trackInfoDescription hold what the track info dialog shows.
   * applyStreamInfo or the metadata callback fills them, and they are saved to and restored from
   * the instance state, so onPrepareDialog can refill dialog 2 after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being fetched while progress dialog 3 is up, null otherwise. It is
   * saved as "GettingTrackInfo", and onCreate uses its presence to set the load max age to 0.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
   * cancel it; cleared when its result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose info request reported an error, written from the task
   * callback; isNewHtml treats only this uri as not worth fetching again. volatile makes a write
   * from another thread visible here.
   */
  volatile String lastBadHtml;
  /**
   * Result of Playlist.isExpandable for the track arrays: when true the list goes through the
   * manager and onStop saves it, when false onCreate builds it from resources.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh creation not launched with "fromNotification". The first of updateList
   * or onServiceConnected that has both a playlist and a service clears it, so at most one auto
   * start happens.
   */
  private boolean autoPlayOnStart;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null while the menu is not built or the refresh item was removed;
   * startRefreshAnim and stopRefreshAnim act through it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation is asked for before refreshMenuItem exists, so
   * onCreateOptionsMenu can start it once the item is there; saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
   * lists and it is saved across recreation.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog should be on screen; OK and cancel clear it, and
   * onPrepareDialog fills dialog 2 only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. Loaded or expanded lists from the manager replace it, and
   * onServiceConnected may swap in the service's own instance of the same playlist so both sides
   * use one object.
   */
  private Playlist playlist;
  private TrackInfoLoader trackInfoLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Resource id of the application name, looked up once in onCreate; the share actions fall back
   * to it when there is no track text.
   */
  int appNameId = -1;
  /**
   * Ringtone request held across a permission dialog or the write-settings screen. Codes 1, 2 and
   * 3 stand for ringtone, notification and alarm, and -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Replaced in onStart with PodcastPreferences.getPlayerType.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast kept for showToast, so each new message reuses it rather than creating another.
   */
  private Toast toast = null;
  /**
   * Both colour values are replaced by applyToolbarColor, which onCreate calls with -1.
   */
  private int toolbarColor = -536870913;
  private int toolbarAccent = -536870913;
  /**
   * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
   * bindService call made but not yet answered, so onStart does not bind the playback connection
   * again while one is pending. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which context menu entries onCreateItemContextMenu adds and which ones
   * onContextItemSelected still acts on; as initialised, only sharing is on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Whether the next blink tick shows the time; flipped on each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
   * the asset error path use it to run dialog changes as a later message rather than inside the
   * calling code.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate; -1 until then.
   */
  private int lastRotation = -1;
  /**
   * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra on a fresh
   * creation only; -1 means none. It is consumed once, before autoPlayOnStart is considered.
   */
  private int autoPlayIndex = -1;

  /**
   * Playback connection. On connect it takes the service, refreshes the controls, then reconciles
   * playlists: a service list that is the same playlist replaces the local one, an empty or
   * missing service list receives the local one, and a different non-empty service list is left
   * alone. Finally it performs the one pending auto start.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder exposes the service through serviceRef; audioService may still end up null,
      // which the later steps check.
      ServiceBinder binder = (ServiceBinder) service;
      Radio114383.this.audioService = ((AudioService) binder.serviceRef.get());
      Radio114383.this.serviceBound = true;
      Radio114383.this.updateControls();

      // Binding to a service already paused on this list starts the blink timer, as the Paused
      // broadcast does.
      if ((Radio114383.this.audioService != null) && (Radio114383.this.isPlayingThisPlaylist()) && (Radio114383.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        if (Radio114383.this.blinkTimer != null)
          Radio114383.this.blinkTimer.start();
      }

      if ((Radio114383.this.playlist != null) && (Radio114383.this.audioService != null))
      {
        Playlist servicePlaylist = Radio114383.this.audioService.getPlaylist();

        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Adopting the service's instance rather than pushing ours makes the screen share the
          // object the service plays from, with its current index and state, and the adapter is
          // pointed at the same object so rows match the player.
          if (Radio114383.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Radio114383.this.playlist = servicePlaylist;
            Radio114383.this.audioService.playerType = 3;
            Radio114383.this.audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) Radio114383.this.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no tracks, so this screen's list becomes its list.
          Radio114383.this.audioService.setPlaylist(Radio114383.this.playlist);
          Radio114383.this.audioService.playerType = 3;
          Radio114383.this.audioService.setAutoPlay(false);
        }

        // A start is allowed when the service is stopped, or paused on a different playlist.
        // Example: a fresh launch while the service is paused on this same playlist gives false,
        // so the paused track is not restarted.
        boolean canStart = (Radio114383.this.audioService.isStopped()) || ((Radio114383.this.audioService.isPaused()) && (!Radio114383.this.playlist.isSamePlaylist(Radio114383.this.audioService.getPlaylist())));
        // The explicit index wins over the generic start. Both flags are cleared even when
        // canStart is false, so a refused auto start is not retried on the next connection, and
        // the return skips the track 0 case.
        if (Radio114383.this.autoPlayIndex >= 0)
        {
          if (canStart)
          {
            Radio114383.this.playTrack(Radio114383.this.autoPlayIndex);
          }
          Radio114383.this.autoPlayIndex = -1;
          Radio114383.this.autoPlayOnStart = false;
          return;
        }
        // A fresh launch without an explicit index starts track 0 under the same condition.
        if (Radio114383.this.autoPlayOnStart)
        {
          if (canStart)
          {
            Radio114383.this.playTrack(0);
          }
          Radio114383.this.autoPlayOnStart = false;
        }
      }
    }

    // Only the flag changes; audioService keeps its last reference until onDestroy clears it.
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Radio114383.this.serviceBound = false;
    }
  };

  /**
   * Cache connection: on connect it stores the service and points it at its files, calling
   * switchCurrentFile before preloadCache with this screen's cache file. On disconnect the flag is
   * cleared so onStart binds again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      Radio114383.this.audioCacheService = ((AudioCacheService) binder.serviceRef.get());
      Radio114383.this.cacheBound = true;
      Radio114383.this.audioCacheService.switchCurrentFile("audio_cache.dat");
      Radio114383.this.audioCacheService.preloadCache("Radio114383_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Radio114383.this.cacheBound = false;
      Radio114383.this.trackInfoLoader = null;
    }
  };

  // Toggles the time display on each tick so it blinks
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run() {
      // With no time view nothing happens. The view alternates between VISIBLE (0) and INVISIBLE
      // (4); INVISIBLE keeps the text's space, so the bar does not shift while blinking. Starting
      // with blinkVisible false, the first tick hides the time and the second shows it.
      if (Radio114383.this.timeCurrentView != null) {
        if (Radio114383.this.blinkVisible) {
          Radio114383.this.timeCurrentView.setVisibility(0);
        } else {
          Radio114383.this.timeCurrentView.setVisibility(4);
        }
        Radio114383.this.blinkVisible = (!Radio114383.this.blinkVisible);
      }
    }
  });

  /**
   * Ticker for the position display. It reads the position, shows it on the seek bar (if found)
   * and as text, then reposts itself every 1000 ms only while the service is playing, so it stops
   * by itself after pause or stop. updateControls starts it and onStop removes it from both
   * possible hosts.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Radio114383.this.audioService != null) {
        int position;
        if (Radio114383.this.seekBar != null) {
          position = Radio114383.this.audioService.getPosition();
          if (position != -1) {
            Radio114383.this.seekBar.setProgress(position);
            Radio114383.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio114383.this.seekBar.setProgress(position);
            Radio114383.this.setTimeText("0:00");
          }

          if (Radio114383.this.audioService.isPlaying())
            Radio114383.this.seekBar.postDelayed(Radio114383.this.progressRunnable, 1000L);
        }
        else
        {
          position = Radio114383.this.audioService.getPosition();
          if (position != -1) {
            Radio114383.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio114383.this.setTimeText("0:00");
          }

          if (Radio114383.this.audioService.isPlaying())
            Radio114383.this.timeCurrentView.postDelayed(Radio114383.this.progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item: the title with artist, album and year in brackets, only
   * the non-empty parts and joined by ", ", plus the uri for remote items; with no title it uses
   * the uri. The result goes through the listening_to format string. Example: title "Song", no
   * artist, album "A", year "1999" gives "Song (A, 1999)"; only year "2001" gives "Song (2001)".
   */
  private String formatTitle(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items get a space and their uri appended, so the shared text points at the
        // stream.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // Untitled item: falls back to its uri; with neither, an empty string goes into the format
        // string.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Storage permission step before setting a sound. The request code and row are stored first so
   * the dialog listeners and onRequestPermissionsResult can find them. Without
   * WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED) it asks, after an explanation dialog when the
   * platform calls for one, and returns; the answer continues in onRequestPermissionsResult under
   * the same code. With the permission it maps code 1 to type 1, 2 to 2 and 3 to 4 and calls
   * setRingtone directly.
   */
  private void setRingtoneChecked(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which)
              {
                // -1 is the positive button: request with the stored code. -2, the negative
                // button, and any other value drop the pending request.
                case -1:
                  ActivityCompat.requestPermissions(Radio114383.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio114383.this.pendingRequestCode);
                  return;
                case -2:
                default:
                  Radio114383.this.pendingRequestCode = -1;
                  Radio114383.this.pendingItemIndex = -1;
                  return;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Radio114383.this.pendingRequestCode = -1;
              Radio114383.this.pendingItemIndex = -1;
            }
          });
        return;
      }
      // The request code doubles as the permission request code, which is how
      // onRequestPermissionsResult knows which sound type to set.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
      case 1:
        setRingtone(itemIndex, 1);
        break;
      case 2:
        setRingtone(itemIndex, 2);
        break;
      case 3:
        setRingtone(itemIndex, 4);
        break;
      default:
        break;
    }
    // Cleared after a direct call, including for unknown codes, so a later result cannot replay
    // it.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Completion of a track info fetch, reached from StreamInfoTask's callback or directly with
   * empty info. It clears the task and pending item at once, so cancelling the progress dialog no
   * longer cancels anything and onSaveInstanceState no longer records a fetch in progress. The
   * dialog work runs in a posted runnable: close progress dialog 3, fill the fields, reset the
   * scroll, show dialog 2.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog, rather than dismiss, drops the managed dialog so the next showDialog(3)
          // builds a new one.
          Radio114383.this.removeDialog(3);
          Radio114383.this.applyStreamInfo(item, streamInfo);
          Radio114383.this.trackInfoScrollY = 0;
          Radio114383.this.showingTrackInfo = true;
          Radio114383.this.showDialog(2);
          // The analytics label depends on whether the uri is the last failing one.
          Analytics.trackEvent("Radio", "Show Track Info", Radio114383.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Writes the mode to the local list and to the service's list, which may be another object, then
   * saves its name under PLAYLIST_MODE, the key getShuffleMode reads first. commit writes
   * synchronously. A toast appears only for a non-empty message, so the options menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist serviceList = null;
    if (this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Same pattern for repeat: the service gets it through setRepeatMode, the local list directly,
   * and the name is saved under REPEAT_MODE, which the repeat indicator and
   * PlaylistManagerReceiver read back with OFF as default.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Fills the dialog fields for a live stream. With real stream info the title gains the current
   * song after two line separators, and the info text has five lines: status, current and unique
   * listeners, peak, max and bitrate. Otherwise only the item title is set and the info text is
   * empty. Artist, album and year are blanked in both cases; the description comes from the item.
   * Example: item "Station" playing "Tune" gives "Station", a blank line, then "Tune".
   */
  private void applyStreamInfo(AudioItem item, StreamInfo streamInfo)
  {
    String infoText;
    // StreamInfo.empty() is the value passed when the fetch is skipped; it is compared by
    // reference.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
        ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
      // Any nonzero status shows the online string.
      infoText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
        + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator
        + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator
        + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator
        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }
    else
    {
      this.trackInfoTitle = item.title;
      infoText = "";
    }
    this.trackInfoShoutcast = infoText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which value; the
   * cancel listener covers back and touches outside.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Play and pause share one slot: exactly one is VISIBLE (0) and the other GONE (8). Pause shows
   * only when the service reports playing and is on this playlist; the buttons are looked up
   * lazily.
   */
  private void updatePlayPause(boolean isPlaying)
  {
    boolean playing = (isPlaying) && (isPlayingThisPlaylist());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(8);
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (playing)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  /**
   * fileName comes from the cache record and is resolved to a path by the cache service; false
   * when that service is not bound or the name is empty.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
      && new File(this.audioCacheService.getItemPath(path)).exists();
  }

  /**
   * True for any non-null uri except the last one that failed, so a stream whose info request
   * errored is not asked again until a different stream fails.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  /**
   * Write-settings step, used when canWriteSettings is false. After storing the pending request it
   * explains, then opens the system screen for this package with request code 50; onActivityResult
   * handles 50 by checking the grant again and resuming through setRingtoneChecked.
   */
  private void requestWriteSettings(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which)
          {
            case -1:
              Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
              Radio114383.this.startActivityForResult(settingsIntent, 50);
              return;
            case -2:
            default:
              Radio114383.this.pendingRequestCode = -1;
              Radio114383.this.pendingItemIndex = -1;
              return;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Radio114383.this.pendingRequestCode = -1;
          Radio114383.this.pendingItemIndex = -1;
        }
      });
  }

  /**
   * Hands a newly loaded or expanded list to the service while keeping its place. When the
   * service's list differs from the old local one, it continues only if the new list is the same
   * playlist, and then locates the current track in the new list. The service's playback state is
   * copied over in both cases and the new list becomes the service's list. A service without a
   * list simply receives it.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        if (!servicePlaylist.matches(this.playlist))
        {
          // The service is on another playlist: leave it untouched.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if its item there is still the service's current
          // item; otherwise the current item is searched in the new list, first as an item, then
          // by uri. Example: the service is at index 2 but item 2 differs from its current item;
          // the current item found at 5 becomes the new current index.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index not valid in the new list, such as -1 when nothing was found, leaves its
          // current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Empty or null messages are ignored; the toast is created once with duration 0, LENGTH_SHORT.
   */
  private void showToast(String msg)
  {
    if ((msg != null) && (msg.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(msg);
        this.toast.show();
      }
    }
  }

  /**
   * Colours the control bar. -1 means take the text colour of the theme's toolbar_theme; if that
   * attribute is missing, toolbarColor keeps its previous value. The accent comes from the same
   * theme with toolbarColor as fallback. Icons are tinted with SRC_IN, which keeps their shape and
   * replaces their colour; the title and time text take the colour directly.
   */
  private void applyToolbarColor(int color)
  {
    int toolbarTheme;
    if (color == -1)
    {
      toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        Context currentStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
        color = ThemeUtils.getTextColor(currentStyle);
        this.toolbarColor = color;
      }
    }
    else {
      this.toolbarColor = color;
    }

    this.toolbarAccent = this.toolbarColor;
    toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
    {
      Context currentStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
      this.toolbarAccent = ThemeUtils.getAccentColor(currentStyle, this.toolbarColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);

    if (playIcon != null)
    {
      playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
    {
      titleText.setTextColor(this.toolbarColor);
    }

    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null)
    {
      timeText.setTextColor(this.toolbarColor);
    }

    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null)
      stopIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order external storage, a playlist, a valid row, a non-live item and, for type 1, a
   * phone, with a long toast for each failure. It then hands the item, the playlist folder and the
   * type to SetRingtoneService, which reports through the RINGTONE_SET or ERROR broadcast.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          // A live stream is refused, with the type's name in the message.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Type 1 is the ringtone per getRingtoneTypeName; a device without telephony is refused
          // it.
          if ((!hasPhone()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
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

  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Starts a row: the local list's current index is set, the item is read from the adapter, and
   * the service receives the list and a play intent with TRACK_INDEX through startService, so the
   * service is started and not only bound. Nothing happens without an item or a service.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);

      startService(playIntent);

      // updateControls sets the title only while trackTitleView is null, so clearing it here makes
      // the title refresh for the new track.
      this.trackTitleView = null;
      // Not bound yet: bind (flag 1 is BIND_AUTO_CREATE) and let onServiceConnected update the
      // controls.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(playIntent, this.playbackConnection, 1);
        return;
      }
      updateControls();
    }
  }

  /**
   * statusText is stored before the lookup, so it survives even when the view is missing.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * Accepts 1, 2 and 4, the types setRingtoneChecked produces; anything else throws
   * IllegalArgumentException. Example: request code 3 reaches here as 4 and reads alarm_sound.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Returns "radio_event".
   */
  private static String eventKey() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to rebuild the list from the resource arrays. A description with the path,
   * automatic source, current shuffle mode, repeat OFF and this class as owner is stored as the
   * manager's current playlist before the EXPAND intent is sent with the four array ids and the
   * file name, with saving afterwards requested. PLAYLIST_EXPANDED, or an ERROR with
   * ERROR_EXPANDING, later stops the animation started here.
   */
  private void refreshPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114383_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio114383/radio_playlist_33";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio114383_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114383_track_files);
    expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114383_track_titles);
    expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114383_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114383_track_types);
    expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114383_playlist.json");
    expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshAnim();
  }

  /**
   * Shows this.playlist: the first call creates the adapter with the radio row layout, later calls
   * swap its list, then the saved scroll position is restored. It then performs the pending auto
   * start once: the explicit index if any, else row 0 when autoPlayOnStart is set, and only when
   * the service is stopped or paused on another playlist. Nothing happens before the RecyclerView
   * exists.
   */
  private void updateList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114383);

      this.recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();

    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayIndex >= 0)
      {
        boolean sameAsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsCurrent)))
        {
          playTrack(this.autoPlayIndex);
        }
        this.autoPlayIndex = -1;
      }
      else
      {
        // Nothing pending; autoPlayOnStart is already false here.
        if (!this.autoPlayOnStart) {
          return;
        }
        boolean sameAsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsCurrent)))
        {
          playTrack(0);
        }
      }
      this.autoPlayOnStart = false;
    }
  }

  /**
   * MODE_PRIVATE file that holds REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The order chosen from the menu (setShuffleMode) comes first.
    String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
    // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
    Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

    // Fallback chain: local list, then the service, then SEQUENTIAL.
    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Scrolls to the row saved by saveListPosition in this activity's own preferences, or row 0 if
   * none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
  }

  /**
   * Saves the first fully visible row, with -1 (no row fully visible, for example an empty list)
   * stored as 0, plus the list's playback state name and current index. Runs from onPause and
   * before a refresh.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1)
      {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The gate for reacting to the service: it must exist and be on the same playlist as this
   * screen.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Below API 23 writing settings needs no user grant.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE (0) means none.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view; with no item yet, progressWhenReady records the
   * request so onCreateOptionsMenu can replay it.
   */
  private void startRefreshAnim() {
    boolean update = false;

    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
    else {
      update = true;
    }
    this.progressWhenReady = update;
  }

  private void stopRefreshAnim() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  /**
   * Redraws the bar from the service, but only when the service is on this playlist. With a
   * current track it shows the position ("0:00" for -1) and, while playing, restarts the ticker;
   * removing before posting keeps a single tick chain. Play and pause then follow isPlaying.
   */
  private void updateControls() {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasCurrentTrack())
      {
        if (this.trackTitleView == null) {
          // Only when the view has not been looked up yet; setTrackTitle then caches it.
          setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();

        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }
        if ((this.audioService.isPlaying()) &&
          (this.timeCurrentView != null)) {
          this.timeCurrentView.removeCallbacks(this.progressRunnable);
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPause(this.audioService.isPlaying());
    }
  }

  /**
   * The list is placed in the manager's static slot before the SAVE intent starts, since the
   * intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.SAVE", null, this, Radio114383_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114383_playlist.json");
    Radio114383_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  /**
   * Negative indices are ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    eventKey();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio114383");
  }

  /**
   * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
   * ids carry the row index; onContextItemSelected decodes both. Invalid rows get no entries,
   * track info needs a non-null item, and the ringtone entry also needs a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if ((this.ringtoneAllowed) && (hasPhone()))
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationAllowed)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmAllowed)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareAllowed)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio114383_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Code 50 is the write-settings screen from requestWriteSettings: with the grant and a stored
   * request it resumes at setRingtoneChecked, otherwise the pending request is dropped. Every
   * result also goes to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        if (canWriteSettings())
        {
          if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1))
            setRingtoneChecked(this.pendingRequestCode, this.pendingItemIndex);
        }
        else
        {
          this.pendingRequestCode = -1;
          this.pendingItemIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;

        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Plays the local list's current index, or 0 with no list; the service receives this list
        // first.
        int nowIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", nowIndex);
        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        eventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114383");
      }
      return;
    }

    if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
      }
      return;
    }
    if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      return;
    }

    // When the service is on this list, previous goes to it; otherwise only the local current
    // index moves and the rows redraw, without starting playback.
    if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(prevIntent);
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter a = this.recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(nextIntent);
      } else if (this.playlist != null)
      {
        // MANUAL advance, the same local-only move as previous.
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter a = this.recyclerView.getAdapter();
        if (a != null)
          a.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      return;
    }
    if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved value,
      // OFF if none.
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Context menu actions. The item id is the row index, and -1 goes to the base class. Group 6
   * stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch. Groups 1
   * to 3 set a sound, through requestWriteSettings first when settings cannot be written; 4
   * shares; 11 to 19 handle download, playback and cache actions for the row. Unknown groups go to
   * the base class, and handled ones return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId)
    {
      case 1:
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneChecked(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        if (this.notificationAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneChecked(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        if (this.alarmAllowed)
        {
          if (canWriteSettings()) {
            setRingtoneChecked(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case 4:
        if (this.shareAllowed)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              String title = formatTitle(item);
              // Falls back to the app name only when formatTitle returns an empty string.
              String shareText = title.length() == 0
                ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : title;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download then play: the cache service is given a PendingIntent that plays this row once
      // the download completes. Only downloadable, non-live items qualify.
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            // Each PendingIntent gets its own code from RequestCodes.next(), with flags 0.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114383_PlaylistManager.getPackagePrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
            }
            Intent loadIntent = Radio114383_PlaylistManager.createLoadIntent(this, "Radio114383_playlist.json");
            // The play intent carries the playlist id, manager prefix, title and a PendingIntent
            // that asks the manager to load the saved playlist file.
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null)
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true carries the same PendingIntent.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              eventKey();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio114383");
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only: same eligibility, with AUTOPLAY false when sent as an intent.
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.audioCacheService == null)
            {
              Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else
            {
              this.audioCacheService.downloadFile(item.uri);
            }
          }
        }
        break;
      // Cancel needs the bound cache service; without it nothing happens.
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      // Both groups play the row through playTrack.
      case 14:
      case 15:
        playTrack(itemId);
        eventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114383");
        break;
      // Pause and stop apply only when the service is on this list and the item is its current track.
      case 16:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        break;
      case 18:
        // Restart from the beginning: the saved progress of the row is set to 0, and if the row is
        // the service's current track on this list, playback is stopped first. Rows redraw only
        // when something changed.
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;

          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stopPlayback();
            if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter a = this.recyclerView.getAdapter();

            if (a != null) {
              a.notifyDataSetChanged();
            }
          }
        }
        break;
      // Delete the cached file through the bound service or, when unbound, a DELETE intent.
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);

          if (item != null)
          {
            if (this.audioCacheService == null)
            {
              Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
            else
            {
              this.audioCacheService.deleteCachedFile(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Setup order: the control stub is inflated and the buttons wired, the RecyclerView is built,
   * saved state is restored, launch extras are read only on a fresh start, then the playlist is
   * obtained. If the manager is already loading, the activity waits for its broadcast; otherwise
   * an expandable list is loaded from the saved file and a fixed one is built from the arrays and
   * shown at once. Volume, ad, rotation and colours come last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio114383_activity_title);

    boolean fromNotification = false;

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null)
    {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1)
    {
      this.appNameId = AppUtils.getAppNameResId(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the dialog fields, the status text, the refresh state and expandability so a
    // recreated screen matches the old one.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = this.pendingTrackItem != null;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }

      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    if ((getIntent() != null) && (savedInstanceState == null))
    {
      this.autoPlayIndex = getIntent().getIntExtra("AutoPlayTrack", -1);
      fromNotification = getIntent().getBooleanExtra("fromNotification", false);
    }
    // Example: a rotation brings saved state, so false; a launch from a notification is also
    // false.
    this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

    if (!Radio114383_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114383_track_types, R.array.Radio114383_track_files);

      if (this.playlistExpandable)
      {
        this.needRefresh = true;

        // 86400000 ms is 24 hours; the age is 0 when the track info dialog is showing or a fetch
        // was in progress.
        long maxAge = (!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.action.LOAD", null, this, Radio114383_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114383_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        // Fixed list: built synchronously from the four resource arrays with the current shuffle
        // mode and repeat OFF, then displayed.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114383/radio_playlist_33";
        expander = expander.fromResources(this, R.array.Radio114383_track_files, R.array.Radio114383_track_titles, R.array.Radio114383_track_descriptions, R.array.Radio114383_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        updateList();
      }
    }
    else
    {
      // The manager is already loading; its PLAYLIST_LOADED broadcast delivers the list.
      // Expandability is recomputed only when no saved state holds it.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114383_track_types, R.array.Radio114383_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Radio114383_PlaylistManager.isExpanding(this)) {
        startRefreshAnim();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display d = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (d != null) {
      this.lastRotation = d.getRotation();
    }
    // -1 makes applyToolbarColor use the theme's toolbar text colour.
    applyToolbarColor(-1);
  }

  /**
   * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView, and OK or
   * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops
   * the fetch, forgets the item and removes the dialog, doing nothing when no task is running.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    android.support.v7.app.AlertDialog.Builder dialogBuilder;
    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.track_info_dialog_title);
        dialogBuilder.setView(this.trackInfoView);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio114383.this.showingTrackInfo = false;
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio114383.this.showingTrackInfo = false;
          }
        });
        dialog = dialogBuilder.create();
        break;
      case 3:
        ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Radio114383.this.trackInfoTask != null)
            {
              Radio114383.this.trackInfoTask.cancel(true);
              Radio114383.this.trackInfoTask = null;

              Radio114383.this.pendingTrackItem = null;
              Radio114383.this.removeDialog(3);
            }
          }
        });
        dialog = pdialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // 2 is SHOW_AS_ACTION_ALWAYS; with sharing disabled the item is removed.
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only while needRefresh is set, and a pending animation starts now
    // that the item exists.
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        startRefreshAnim();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops the fetch and the blink timer and drops the service reference; unbinding already
   * happened in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    if (this.blinkTimer != null)
    {
      this.blinkTimer.stop();
    }
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Options menu; unhandled items and both shuffle items also go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    int id = menuItem.getItemId();

    boolean handled = true;
    switch (id)
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        saveListPosition();
        refreshPlaylist();

        eventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio114383");
        Analytics.trackEvent("Radio", "Refresh", null);
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String shareText = "";

        // Share text: the service's now playing text when it has a track, ignoring the no_track
        // placeholder, plus the uri for remote items; without a track, the formatted current list
        // item. Example: "Tune" from a remote item becomes the listening_to text for "Tune", a
        // space, then the uri. Empty text falls back to the app name.
        if ((this.audioService == null) || (!this.audioService.hasCurrentTrack())) {
          AudioItem item;
          if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
          {
            item = this.playlist.getCurrentItem();
            shareText = formatTitle(item);
          }
        } else {
          String nowPlaying = this.audioService.getNowPlayingText();

          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, new Object[] { nowPlaying });
          }
          AudioItem item = this.audioService.getCurrentItem();
          if ((item != null) && (item.isRemote()))
          {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + item.uri;
          }
        }
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appNameId) });
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);

        startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        handled = false;
    }

    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  /**
   * Saving the row here keeps the scroll position in preferences once the screen goes to the
   * background.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    saveListPosition();
    this.retaining = false;
  }

  /**
   * Dialog 2: each optional section (artist, album, year, stream info, description) shows its
   * heading, divider and text only when the text is non-empty, otherwise all three are GONE.
   * Dialog 3: starts the fetch for pendingTrackItem; with no item the progress dialog is closed
   * and an error event is logged.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(0);
        }
        if (artistLine != null) {
          artistLine.setVisibility(0);
        }
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(0);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(8);
        }
        if (artistLine != null) {
          artistLine.setVisibility(8);
        }
        if (artistText != null) {
          artistText.setVisibility(8);
        }
      }

      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(0);
        }
        if (albumLine != null) {
          albumLine.setVisibility(0);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(0);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(8);
        }
        if (albumLine != null) {
          albumLine.setVisibility(8);
        }
        if (albumText != null) {
          albumText.setVisibility(8);
        }
      }

      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(0);
        }
        if (yearLine != null) {
          yearLine.setVisibility(0);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(0);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(8);
        }
        if (yearLine != null) {
          yearLine.setVisibility(8);
        }
        if (yearText != null) {
          yearText.setVisibility(8);
        }
      }

      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(0);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(0);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(0);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(8);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(8);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(8);
        }
      }

      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(0);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(0);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(0);

          // The scroll is posted so it runs after layout; trackInfoScrollY is 0 for new info and
          // the saved offset after recreation.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Radio114383.this.trackInfoScrollY);
              }
            });
        }
      }
      else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(8);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(8);
        }
        if (descriptionText != null)
          descriptionText.setVisibility(8);
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackItem;

      if (item != null)
      {
        boolean live = item.type.isLiveStream();
        String uri = item.uri;

        // Live streams get stream info unless the uri is the last failing one, which goes straight
        // to the dialog with empty info.
        if (live) {
          if (isNewHtml(uri))
          {
            this.pendingTrackItem = item;
            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Callback()
            {
              @Override
              public final void onStreamInfo(StreamInfo streamInfo)
              {
                Radio114383.this.showTrackInfo(item, streamInfo);
              }

              @Override
              public final void onError(String url, int code)
              {
                // Only the uri is recorded, so the next request for it skips the fetch.
                Radio114383.this.lastBadHtml = item.uri;
              }
            });
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { uri });
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else
        {
          this.pendingTrackItem = item;
          // Shared by both non-live paths: clears the task and pending item, sets the title and,
          // when metadata exists, artist, album and year (blank otherwise), then closes the
          // progress dialog and shows dialog 2.
          MetadataCallback callback = new MetadataCallback()
          {
            @Override
            public final void onMetadata(MediaMetadata metadata)
            {
              Radio114383.this.trackInfoTask = null;
              Radio114383.this.pendingTrackItem = null;

              if (metadata != null)
              {
                Radio114383.this.trackInfoTitle = item.title;
                Radio114383.this.trackInfoArtist = metadata.artist;
                Radio114383.this.trackInfoAlbum = metadata.album;
                Radio114383.this.trackInfoYear = metadata.year;
              }
              else
              {
                Radio114383.this.trackInfoTitle = item.title;
                Radio114383.this.trackInfoArtist = "";
                Radio114383.this.trackInfoAlbum = "";
                Radio114383.this.trackInfoYear = "";
              }
              Radio114383.this.trackInfoShoutcast = "";
              Radio114383.this.trackInfoDescription = item.description;
              Radio114383.this.trackInfoScrollY = 0;
              Radio114383.this.removeDialog(3);
              Radio114383.this.showingTrackInfo = true;
              Radio114383.this.showDialog(2);
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            this.trackInfoTask = assetInfoTask;
            try
            {
              // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty folder
              // leaves the uri as is.
              String folder = this.playlist != null ? this.playlist.folder : null;
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // Opening the asset failed, so the fetch state is cleared and the progress dialog
              // removed in a posted runnable.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;

              if (this.handler != null)
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio114383.this.removeDialog(3);
                  }
                });
            }
          }
          else
          {
            // Other items: metadata read from the uri.
            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
            this.trackInfoTask = urlInfoTask;
            urlInfoTask.execute(new String[] { uri });
          }
        }
      }
      else
      {
        if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public final void run() {
              Radio114383.this.removeDialog(3);
            }
          });
        }
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Result of a storage permission request. Codes 1 to 3 set the matching type (3 becomes 4) for
   * the stored row, but only when the first grant result is 0, PERMISSION_GRANTED; an empty result
   * array, as when the request is interrupted, sets nothing. Other codes go to the base class. The
   * pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
          setRingtone(this.pendingItemIndex, 1);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
          setRingtone(this.pendingItemIndex, 2);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
          setRingtone(this.pendingItemIndex, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Refreshes ads when returning to an expandable list.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (this.playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate needs to rebuild the dialogs and status. The scroll offset is read from
   * the live dialog view, and only while it is showing; otherwise no offset is saved and onCreate
   * reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service with the START action unless it is bound or binding, binds the
   * cache service, and registers three local receivers, each only if not already registered.
   * updateControls does nothing until the service connects.
   */
  @Override
  public void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
      bindService(startIntent, this.playbackConnection, 1);
    }
    // bindService returns whether the bind was accepted, so a refused bind leaves cacheBound false
    // and the next onStart tries again.
    if (!this.cacheBound) {
      this.cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
      updateFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
      updateFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
      updateFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
      updateFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
      updateFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, updateFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter listFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_LOADED");
      listFilter.addAction("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      listFilter.addAction("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_SAVED");
      listFilter.addAction("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      listFilter.addAction("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.ERROR");
      listFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, listFilter);
      }
    }
    updateControls();
  }

  /**
   * Saves an expandable list unless the manager is already saving, cancels the sync, unbinds both
   * services, unregisters the receivers and stops the ticker. The cached title and seek bar views
   * are dropped so they are looked up again, and the refresh animation stops.
   */
  @Override
  public void onStop() {
    super.onStop();

    if ((this.playlistExpandable) && (!Radio114383_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (this.serviceBound) {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressRunnable);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressRunnable);
    }

    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnim();
  }

  /**
   * -1 means no swatch colour; the text colour is passed on either way, and -1 there falls back to
   * the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      this.swatchColor = color;

      LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles manager results. PLAYLIST_NOT_LOADED starts an expansion from resources.
   * PLAYLIST_EXPANDED adopts the list like PLAYLIST_LOADED but without saving it, since the EXPAND
   * intent already asked the manager to save, and stops the animation. ERROR stops the animation
   * only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver
    extends
      BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // sameAsCurrent is computed before this.playlist is replaced, so it compares the service
      // list with the old local one. A service without a list counts as the same. The repeat mode
      // chosen from the menu (OFF until one is) and the current shuffle mode are applied, and the
      // loaded list is saved back.
      if ("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean sameAsCurrent = (Radio114383.this.audioService != null) && ((Radio114383.this.audioService.getPlaylist() == null) || (Radio114383.this.audioService.getPlaylist().isSamePlaylist(Radio114383.this.playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = Radio114383.this.getShuffleMode();
        Playlist loadedPlaylist = Radio114383_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          Radio114383.this.playlist = loadedPlaylist;
          Radio114383.this.playlist.repeatMode = repeatMode;
          Radio114383.this.playlist.shuffleMode = shuffleMode;

          Radio114383.this.syncPlaylistWithService(Radio114383.this.playlist);
          Radio114383.this.updateList();
          Radio114383.this.savePlaylist();

          // The new object also replaces the service's list whenever the service was on the old
          // local list or had none.
          if (sameAsCurrent)
          {
            Radio114383.this.audioService.setPlaylist(Radio114383.this.playlist);
            Radio114383.this.audioService.playerType = 3;
          }

          Radio114383.this.updateControls();
          // The blink timer restarts when the newly shown list is paused in the service.
          if ((Radio114383.this.audioService != null) && (Radio114383.this.isPlayingThisPlaylist()) && (Radio114383.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (Radio114383.this.blinkTimer != null)
              Radio114383.this.blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be used, so the list is expanded from the resource arrays.
        Radio114383.this.refreshPlaylist();
      }
      else if ("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean sameAsCurrent = (Radio114383.this.audioService != null) && ((Radio114383.this.audioService.getPlaylist() == null) || (Radio114383.this.audioService.getPlaylist().isSamePlaylist(Radio114383.this.playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = Radio114383.this.getShuffleMode();
        Playlist expandedPlaylist = Radio114383_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null)
        {
          Radio114383.this.playlist = expandedPlaylist;
          Radio114383.this.playlist.repeatMode = repeatMode;
          Radio114383.this.playlist.shuffleMode = shuffleMode;

          Radio114383.this.syncPlaylistWithService(Radio114383.this.playlist);
          Radio114383.this.updateList();

          if (sameAsCurrent)
          {
            Radio114383.this.audioService.setPlaylist(Radio114383.this.playlist);
            Radio114383.this.audioService.playerType = 3;
          }
        }
        // The animation stops even when no list was delivered.
        Radio114383.this.stopRefreshAnim();
      }
      else if ("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev516441.app488490.Radio114383.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // The STATUS extra must be a PlaylistStatus name; valueOf throws on any other text.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Radio114383.this.stopRefreshAnim();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends
      BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Relays playback broadcasts while the service is on this playlist and ignores the rest.
   * STATE_CHANGED updates the bar per state, then starts a CacheSyncTask and redraws the rows.
   * POSITION_CHANGED updates the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and
   * ERROR shows its message as the title.
   */
  public class AudioServiceReceiver
    extends
      BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!Radio114383.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState; a missing or other value makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateString))
        {
          // Preparing shows pause early, stops the blink and makes the time visible again, since a
          // tick may have left it INVISIBLE, and resets progress to 0.
          case Preparing:
            if (Radio114383.this.audioService != null) {
              Radio114383.this.setTrackTitle(Radio114383.this.audioService.getNowPlayingText());
            }
            Radio114383.this.updatePlayPause(true);

            if ((Radio114383.this.blinkTimer != null) && (Radio114383.this.timeCurrentView != null))
            {
              Radio114383.this.blinkTimer.stop();
              Radio114383.this.timeCurrentView.setVisibility(0);
            }

            if (Radio114383.this.seekBar != null) {
              Radio114383.this.seekBar.setProgress(0);
            }
            Radio114383.this.setTimeText("0:00");
            break;
          case Stopped:
            if (Radio114383.this.seekBar == null) {
              Radio114383.this.seekBar = ((SeekBar) Radio114383.this.findViewById(R.id.seekbar));
            }
            if (Radio114383.this.seekBar != null) {
              Radio114383.this.seekBar.setProgress(0);
            }
            Radio114383.this.setTimeText("0:00");
            Radio114383.this.updatePlayPause(false);

            if ((Radio114383.this.blinkTimer != null) && (Radio114383.this.timeCurrentView != null))
            {
              Radio114383.this.blinkTimer.stop();
              Radio114383.this.timeCurrentView.setVisibility(0);
            }

            // The title is blanked unless it is the no_track placeholder.
            if ((Radio114383.this.statusText != null) &&
              (!Radio114383.this.statusText.equals(Radio114383.this.getString(R.string.no_track))))
            {
              Radio114383.this.setTrackTitle("");
            }
            break;
          // updateControls shows the position and restarts the ticker.
          case Playing:
            Radio114383.this.updateControls();
            Radio114383.this.updatePlayPause(true);

            if ((Radio114383.this.blinkTimer != null) && (Radio114383.this.timeCurrentView != null))
            {
              Radio114383.this.blinkTimer.stop();
              Radio114383.this.timeCurrentView.setVisibility(0);
            }
            break;
          // Paused shows play and starts the blinking time.
          case Paused:
            Radio114383.this.updatePlayPause(false);
            if (Radio114383.this.blinkTimer != null)
              Radio114383.this.blinkTimer.start();
            break;
          default:
            break;
        }
        // The rows' cache states follow the player.
        Radio114383.this.cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread through this reference.
        Radio114383.this.cacheSyncTask.activity = Radio114383.this;
        Radio114383.this.cacheSyncTask.execute();
        RecyclerView.Adapter a = Radio114383.this.recyclerView.getAdapter();

        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio114383.this.seekBar == null) {
          Radio114383.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (Radio114383.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
          Radio114383.this.seekBar.setProgress(position);
          Radio114383.this.setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
          Radio114383.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");

        if ((nowPlayingString != null) && (nowPlayingString.length() != 0))
        {
          // While stopped, a new text is replaced with blank unless the title is the no_track
          // placeholder; empty text becomes no_track. Example: stopped with title "Tune", then
          // "Next" arrives: the title becomes blank.
          if ((Radio114383.this.audioService != null) && (Radio114383.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (Radio114383.this.statusText != null) &&
            (!Radio114383.this.statusText.equals(Radio114383.this.getString(R.string.no_track))))
          {
            nowPlayingString = "";
          }
        }
        else {
          nowPlayingString = Radio114383.this.getString(R.string.no_track);
        }

        Radio114383.this.setTrackTitle(nowPlayingString);
      }
      else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio114383.this.setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache states of the playlist items in line with the cached files and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set before execute; the background loop reads the playlist and both services through it.
     */
    Radio114383 activity;

    /**
     * Bound-player path per item known to the cache: a cached flag is cleared when caching is off
     * or the file is gone; a DOWNLOADED item without the flag gets it when caching is on and the
     * file exists, else returns to NONE. Queued items then download if auto download is on, and
     * PLAYING or STREAMING items that are not the player's current item on this list become
     * STOPPED. The current item takes STREAMING, PLAYING or PAUSED from the player. The result
     * tells onPostExecute whether rows need redrawing.
     */
    @Override
    protected final Object doInBackground(Object ... params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;

      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null)
        {
          boolean thisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is on another playlist, thisPlaylist is false and every test that
          // uses sameItem also involves thisPlaylist, so the empty item only fills the slot.
          AudioItem currentItem = thisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          changed = false;

          // isCancelled is checked before each item, so onStop's cancel ends the loop between
          // items.
          for (int i = 0; (i < size) && (!this.isCancelled()); ++i)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean sameItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.isItemKnown(uri))
              {
                CacheItem cache = this.activity.audioCacheService.getItem(uri);

                if (cache.cached)
                {
                  if (!(keepCached && this.activity.isCachedFileAvailable(cache.fileName)))
                  {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepCached && this.activity.isCachedFileAvailable(cache.fileName)) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // state comes from the record fetched above, before the flag or status updates.
                CacheItem.CacheState state = cache.state;

                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !sameItem))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (thisPlaylist && sameItem)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                } else {
                  // Current item neither playing nor paused: no status is set and changed is
                  // untouched.
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // No player bound: only the cached flag and DOWNLOADED states are reconciled, by the
          // same rules; playing states are not touched.
          int size = this.activity.playlist.size();
          changed = false;

          for (int i = 0; (i < size) && (!this.isCancelled()); ++i)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.isItemKnown(uri))
              {
                CacheItem cache = this.activity.audioCacheService.getItem(uri);

                if (cache.cached)
                {
                  if (keepCached && this.activity.isCachedFileAvailable(cache.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && this.activity.isCachedFileAvailable(cache.fileName)) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Rows redraw only when the task was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;

      if ((!this.isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();

        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }
  }
}
