/*
 * Runs a radio playlist screen. In onStart it binds to a playback service and a cache service and
 * registers three local broadcast receivers, and it undoes all of that in onStop. Broadcasts keep
 * the track list, title, time readout and play/pause buttons in step with the player. A playlist
 * is either built from resource arrays in onCreate or loaded and expanded by a playlist-manager
 * service, whose results arrive by broadcast. refreshList puts the playlist into the adapter and
 * may start auto-play. Context-menu and toolbar actions start playback, caching, sharing,
 * track-info dialogs and permission-gated sound setting; shuffle and repeat choices persist in
 * shared preferences.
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
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio114394 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate. onStart registers all three receivers through it and onStop
     * unregisters them, so they only hear broadcasts sent through the same in-process manager.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that checks each playlist row's cache record against the files on disk and
     * against the player's state, then returns whether anything the rows display changed. The
     * audio receiver starts a new task on every STATE_CHANGED broadcast. onStop cancels the latest
     * one, and the loops stop before the next row once cancellation is seen.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Assigned by the creator right after construction and before execute(). doInBackground
         * reads it with no null check, so the assignment must come first.
         */
        Radio114394 activity;

        @Override
        protected final Boolean doInBackground(Void ... voids)
        {
            // Becomes true on any flag or status change and is returned as the task's result,
            // which decides whether onPostExecute redraws the list.
            boolean playlistChanged = false;
            Playlist playlist = activity.currentPlaylist;
            // Without both a playlist and a bound cache service nothing is checked and false comes
            // back, so the list is not redrawn.
            if ((playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once, so every row in this pass is judged against the
                // same values even if they change mid-run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a playback service bound, rows are also matched against what it is playing.
                // Otherwise only the disk checks in the second loop run and recorded play states
                // stay as they are.
                if (activity.audioService != null)
                {
                    // When the service holds another playlist, currentItem is the empty item. The
                    // play-state step below also needs isCurrent, so no row of this list is marked
                    // as playing in that case.
                    boolean isCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // count is read once before the loop. Cancellation is tested before each row,
                    // so a cancelled task finishes the row it is on and then returns.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        // Null rows are skipped entirely.
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Only URLs the cache service already knows get the file and queue
                            // checks. The play-state step further down still runs for unknown rows
                            // that are the current item.
                            if (activity.cacheService.isItemKnown(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A row flagged as cached keeps the flag only while its file can
                                // be found. fileExists is false when caching is disabled, when the
                                // file name is null or empty, or when no file exists at
                                // getItemPath.
                                if (cacheItem.cached)
                                {
                                    // With caching turned off, fileExists is false for every row,
                                    // so one pass clears the cached flag on all of them.
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet flagged: with its file
                                    // present the cached flag is set; with the file gone the
                                    // status falls back to NONE. Either way the row's look
                                    // changes, so playlistChanged is set.
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                // Queued rows start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream. The queued and
                                // playing branches exclude each other, so a queued row never gets
                                // the stale-playing check.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item in this list is reset to STOPPED.
                                    // Example: after the service moves from row 2 to row 3, row
                                    // 2's leftover PLAYING mark is cleared here.
                                    if (!isCurrent || !sameItem)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // This runs after the stale check, so the current row is never reset
                            // to STOPPED in the same pass. It becomes STREAMING or PLAYING while
                            // the service plays, or PAUSED while paused. A stopped service leaves
                            // the row's status as it was.
                            if (isCurrent && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // isStreaming chooses which of the two playing states the row
                                    // shows.
                                    CacheItem.CacheState playState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(url, playState);
                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState playState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(url, playState);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No playback service: the same disk checks as in the first loop run, but
                    // queued downloads and play states are left untouched.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isItemKnown(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                // No cache service
                AudioCacheService cacheService = activity.cacheService;
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged)
        {
            // Runs on the UI thread. A cancelled task or a pass that changed nothing leaves the
            // list alone. Any row may have changed, so the whole adapter is notified rather than
            // single positions.
            if (!isCancelled() && playlistChanged && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds only the most recently started sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text for one item. The title comes first, then whichever of album, artist and
     * the year field are non-empty, in parentheses and separated by commas. For remote items a
     * space and the URI follow. Example: title "Song", album "A", no artist, year "1999" gives
     * "Song (A, 1999)". An item with no title uses its URI alone. A null item, or one with neither
     * title nor URI, gives an empty description, which is still passed through
     * R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                // This variable holds item.year and serves as the third detail inside the
                // parentheses.
                String shoutcast = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays bare.
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if (hasShoutcast)
                        {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasShoutcast)
                        {
                            details += ", " + shoutcast;
                        }
                    }
                    else
                    {
                        // Only the third detail
                        details += shoutcast;
                    }
                    details += ")";
                    title = details;
                }
                // Remote items also carry their URI after a space. Example: "Song (A)" becomes
                // "Song (A)" followed by a space and the item's URI.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else
            {
                // Without a title the URI is used as it is; no details and no remote check apply
                // on this path.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The metadata fetch that is running for the track-info progress dialog. The progress dialog's
     * cancel listener cancels it; showTrackInfo and onDestroy drop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stores the request in pendingType and pendingItemIndex so it survives the asynchronous
     * permission dialogs. It then asks for storage write permission, or sets the sound at once
     * when the permission is already granted. type is the context-menu code 1, 2 or 3 and doubles
     * as the permission request code, which onRequestPermissionsResult maps back to the
     * setRingtone types 1, 2 and 4.
     */
    private void setItemAsSound(final int type, final int itemIndex)
    {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio114394.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, this screen's own dialog explains the request
            // first. Only its OK button goes on to the system prompt; Cancel, any other button, or
            // dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio114394.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(Radio114394.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingType, which still holds
                                    // this type unless another request replaced it while the
                                    // dialog was open.
                                    ActivityCompat.requestPermissions(
                                            Radio114394.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // We can request the permission.
                ActivityCompat.requestPermissions(Radio114394.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We can use the file.
            switch (type)
            {
                // Context-menu code 3 (alarm) becomes setRingtone type 4, matching getTypeLabel;
                // codes 1 and 2 pass through unchanged. Any other code sets nothing, but the
                // pending fields are still cleared below.
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
            }
            // Clearing the fields after a direct set means a later write-settings result in
            // onActivityResult finds no request to resume.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Fills the track-info fields from the item and any stream info, then swaps the progress
     * dialog for the info dialog. The work is posted to handler, which belongs to the thread that
     * created the activity, so the dialog calls run on the UI thread wherever this is called from.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Both references are dropped first. After this, onSaveInstanceState saves no item to
        // fetch again, and the progress dialog's cancel listener finds no task to cancel.
        trackInfoItem = null;
        if (trackInfoTask != null)
        {
            trackInfoTask = null;
        }
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutCastInfo;
                    // With no stream info, or the empty marker, only the item's own title is shown
                    // and the stream text stays empty; onPrepareDialog then hides that section.
                    if ((info == null) || (info == StreamInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        shoutCastInfo = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title after a
                        // blank line, for example "Station", two line breaks, then "Song". An
                        // empty song title leaves just the item title.
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + trackInfoTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online. The
                        // listener, peak, maximum and bitrate lines follow, each ending with the
                        // system line separator except the last.
                        int statusId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutCastInfo = getString(statusId) + newLine;
                        shoutCastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutCastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutCastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutCastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutCastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // On this path only the title, the stream text and the item description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog content is new, so the saved scroll offset starts again at the
                    // top.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether this URL differs from lastBad7Html;
                    // isNewHtml also returns false for a null URL.
                    boolean hasValid7HtmlFile = isNewHtml(item.uri);
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            (hasValid7HtmlFile) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Puts the mode on this screen's playlist and on the service's playlist, which may be the same
     * object or a different one. It then stores the mode under PLAYLIST_MODE, where getShuffleMode
     * looks first. The toast appears only for a non-empty message, so menu choices are silent
     * while the shuffle indicator announces the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = newMode;
        }

        Playlist playlist = null;
        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The constant's name is stored and read back with valueOf, so renaming a
                // ShuffleMode constant would make a stored value throw on the next read.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and directly on this screen's playlist,
     * then stores it under REPEAT_MODE. The repeat indicator and the playlist-manager receiver
     * read the stored value, not the playlist, so the stored string is the mode that matters
     * across loads.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Resource id for the app name, looked up in onCreate while it is still -1. It supplies the
     * fallback share text when nothing else describes the current track.
     */
    int appIcon = -1;
    /**
     * A sound-setting request waiting for a permission answer; -1 in both fields means none is
     * waiting. setItemAsSound and requestWriteSettings set them, and every denial, cancel or
     * completed set clears them.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * playbackBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested stops onStart and playTrack from binding a second time while a
     * bind is still pending.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context-menu entries. Each one is checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Each blink tick applies this value to the readout's visibility and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity. It runs showTrackInfo's dialog work and the track-info error
     * paths on the activity's thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id. onCancel
     * covers back-button or outside-tap dismissal, which sends no button click.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Radio114394.this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and this screen's
     * playlist is the one the service holds; every other case shows play. Both buttons are looked
     * up lazily because they come from the controls layout inflated out of a ViewStub.
     */
    private void updateControls(boolean playing)
    {
        boolean hidePlayButton = playing && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hidePlayButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hidePlayButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * On connect it takes the service from the binder, refreshes the readouts and resumes blinking
     * if paused. It then reconciles playlists. If the service holds a non-empty copy of this
     * playlist, that instance replaces the local one so both sides share state. If the service has
     * no playlist or an empty one, it is given this one. A non-empty, different playlist in the
     * service is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playbackBound = true;
            updateFromService();

            // If we're already paused, make the time readout blink
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }
            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (currentPlaylist.isSamePlaylist(serviceList))
                    {
                        // Use the instance the service already has.
                        currentPlaylist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over autoPlayFirst. Both are cleared so a launch request
                // plays once, and the return skips the first-track path. As in refreshList, a
                // playing service is never interrupted.
                boolean autoPlayReady = audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayReady means the service is stopped, or paused on a different playlist.
                // Example: the service is paused on this same list, so the paused track is not
                // replaced, yet the request is still used up.
                if (autoPlayTrack >= 0)
                {
                    if (autoPlayReady)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    if (autoPlayReady)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            playbackBound = false;
        }
    };

    /**
     * On connect the cache service is told which data files to use. cacheBound is set both here
     * and from bindService's return value in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Radio114394_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Marks position as current in the local playlist, hands that playlist to the service and
     * starts the service with its play action and the track index. With no adapter, no item at
     * that position or no bound service, nothing happens beyond setting the index. After starting
     * playback it binds if not yet bound, or otherwise refreshes the readouts straight away.
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }

        // Get the AudioItem for the selected track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter while the index sent to the service refers to
        // currentPlaylist. refreshList and onServiceConnected both put currentPlaylist into the
        // adapter, so the two match.
        AudioItem item = (adapter != null) ?
                adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the view reference makes the next updateFromService write the
                // now-playing title, which it does only while this reference is null; setTitleText
                // then finds the view again.
                trackTitleView = null;
                // The bind reuses the play intent; bindRequested marks the bind as pending until
                // onServiceConnected sets playbackBound.
                if (!playbackBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateFromService();
                }
            }
        }
    }

    /**
     * The last text written to the title. It is saved with instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private TextView trackTitleView;
    private void setTitleText(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * setRingtone refuses to proceed unless external storage reports the mounted state.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything but NONE. It hides
     * the ringtone menu entry, and setRingtone refuses ringtones when it is false.
     */
    private boolean isPhoneAvailable()
    {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            available = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return available;
    }

    /**
     * Codes 1, 2 and 4 are the setRingtone types. Context-menu code 3 is turned into 4 before it
     * gets here, and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Checks storage, the playlist, the index and the item, then hands the item, the playlist
     * folder and the type to SetRingtoneService. Only that path returns without a toast; every
     * refusal ends in one long toast carrying the message gathered on the way.
     */
    private void setRingtone(int index, int type)
    {
        String errorMessage = "";

        if (!isExternalStorageMounted())
        {
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
        }
        else
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index))
                {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        errorMessage = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type));
                    }
                    else if (!(isPhoneAvailable() || (type != 1)))
                    {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                else
                {
                    // Could not get selected item
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else
            {
                // No playlist
                errorMessage = getString(R.string.error_no_playlist);
            }
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }


    /**
     * Row entries carry the row position as item id and an action code as group id, so getItemId
     * gives the row and getGroupId picks the action. Each known group returns true even when its
     * checks skip the action, so the event is consumed. NO_POSITION and unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Ringtone
                    if (showRingtoneMenu)
                    {
                        // The write-settings grant is checked first. Without it,
                        // requestWriteSettings sends the user to the system settings screen, and
                        // onActivityResult resumes the request on return.
                        if (canWriteSettings())
                        {
                            setItemAsSound(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    return true;
                case 2:
                    // Notification sound
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    return true;
                case 3:
                    // Alarm sound
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Share
                    if (showContextShare)
                    {
                        // The share text comes from describeItem, with the app name as a fallback
                        // when that result is empty. A missing item or playlist shows a toast and
                        // starts nothing.
                        Intent intent = null;
                        if (currentPlaylist != null)
                        {
                            AudioItem chapter = currentPlaylist.getItem(position);
                            if (chapter != null)
                            {
                                String output = describeItem(chapter);
                                if (output.length() == 0)
                                {
                                    String mediaTitle = AppUtils.getAppName(this, appIcon);
                                    output = getString(R.string.listening_to, mediaTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, output);
                            }
                            else
                            {
                                // Could not get selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // No playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    // Track info
                    if (currentPlaylist != null)
                    {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if (audio != null)
                        {
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the right fetch.
                            trackInfoItem = audio;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case 12:
                    // Cache track
                    if (currentPlaylist != null)
                    {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if (audio != null)
                        {
                            // Only downloadable items that are not live streams are cached. With
                            // no bound cache service, the request goes as a DOWNLOAD intent with
                            // auto-play off, which also starts the service.
                            if (audio.isDownloadable() && !audio.type.isLiveStream())
                            {
                                if (cacheService == null)
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audio.uri);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                else
                                {
                                    cacheService.downloadFile(audio.uri);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Remove from cache
                    if ((currentPlaylist != null) && (cacheService != null))
                    {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if (audio != null)
                        {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    return true;
                case 19:
                    // Delete cached file
                    if (currentPlaylist != null)
                    {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if (audio != null)
                        {
                            // Deleting works without a bound cache service too, by sending a
                            // DELETE intent for the item's URI.
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audio.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(audio.uri);
                            }
                        }
                    }
                    return true;
                case 11:
                    // Download and play
                    if (currentPlaylist != null)
                    {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if (audio != null)
                        {
                            // Builds a PendingIntent that plays this row once the download
                            // finishes. It carries the playlist id, the manager prefix, the title
                            // and a second PendingIntent that reloads the playlist file. Both go
                            // to the cache service, directly or through a DOWNLOAD intent with
                            // auto-play on.
                            if (audio.isDownloadable() && !audio.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next. With flags 0, a matching PendingIntent that
                                // already exists would be reused with its old extras; a fresh code
                                // avoids that.
                                int requestId = RequestCodes.next();
                                Playlist playlist = currentPlaylist;
                                String audioTitle = audio.title;

                                Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                                if (playlist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio114394_PlaylistManager.getPrefix());
                                if ((audioTitle != null) && !audioTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", audioTitle);
                                }
                                Intent intent = Radio114394_PlaylistManager.createLoadIntent(this, "Radio114394_playlist.json");
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                        requestId,
                                        playIntent,
                                        0);
                                if (autoPlayIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audio.uri, false, true, autoPlayIntent);
                                    }
                                    else
                                    {
                                        Intent download = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audio.uri);
                                        download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                        download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(download);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio114394");
                                }
                                else
                                {
                                    String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Both codes play the chosen row, exactly like a tap on the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114394");
                    return true;
                case 16:
                    // Pause
                    if ((audioService != null) && (currentPlaylist != null))
                    {
                        // Pause is sent only when the service holds this playlist and the chosen
                        // row is its current track; otherwise the entry does nothing.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (currentPlaylist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 17:
                    // Stop
                    if ((audioService != null) && (currentPlaylist != null))
                    {
                        // Stop follows the same rule as pause: the service must hold this playlist
                        // and the row must be its current track.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (currentPlaylist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 18:
                    // Resets the row's saved progress to 0. When the row is the service's current
                    // track in this list, playback is stopped first; progress is reset only when
                    // the cache service is bound. The list is redrawn only when something was
                    // done.
                    if ((audioService != null) && (currentPlaylist != null))
                    {
                        boolean selectedTrackPlaying = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                            }
                            selectedTrackPlaying = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                            selectedTrackPlaying = true;
                        }
                        if (selectedTrackPlaying)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

        }
        else
        {
            // No selected item
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Content of the track-info dialog. It is kept in fields so onPrepareDialog can fill the views
     * and so onSaveInstanceState can carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * True while the info dialog should show its content. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * A stream URL whose stream info is treated as bad, compared in isNewHtml and carried across
     * recreation. volatile makes a write from another thread visible to the next read.
     */
    volatile String lastBad7Html;

    /**
     * Null or empty text shows nothing. Otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio114394.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL unless it equals lastBad7Html. Example: once lastBad7Html holds a
     * stream's URL, asking for that stream's info shows what is already known instead of fetching
     * again.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && (!url.equals(lastBad7Html));
    }

    /**
     * A color of -1 means the toolbar theme's text color is used. If that theme attribute is
     * missing, themeColor keeps its previous value. The accent color comes from the toolbar theme
     * when one resolves, and otherwise equals themeColor. The play, pause and stop icons and the
     * title and time text are then tinted with themeColor.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }
        accentColor = themeColor;
        int toolbarAccentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarAccentTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarAccentTheme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 no runtime write-settings grant exists, so the check always passes there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Each tick toggles the time readout between visible and invisible. Ticks do nothing until the
     * readout has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Also forces the readout visible, so stopping mid-blink never leaves it hidden. The timer is
     * stopped only when the readout view exists.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and sets the readout to "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Shows the service's position and re-posts itself 1000 ms later only while the service is
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00".
     * updateFromService removes any pending copy before posting, which keeps a single chain
     * running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The next tick is posted on the seek bar or the time view, whichever
                        // exists; onStop removes callbacks from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView timeCurrentView;

    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this screen's playlist. STATE_CHANGED
     * updates the controls, blinking and readouts and then resyncs cache states. The other actions
     * update the seek position, the title text or an error line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isRelevant = isPlaylistActive();
            if (!isRelevant)
            {
                // Only pay attention to events from this playlist.
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // null or any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState)
                {
                    // Preparing shows pause at once, so the button matches the coming playback
                    // before any audio plays.
                    case Preparing:
                        // Set the track title and reset the play time readout.
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the no_track text; a
                        // null statusText leaves the title as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes everything from the service, which also restarts the
                        // progress chain.
                        updateFromService();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused brings back the play button and makes the time readout blink until
                    // playback changes again.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio114394.this;
                cacheSyncTask.execute();
                // The list is redrawn at once for the new player state, and again from the sync
                // task if it changes any cache states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra is read as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped and the title is not no_track blanks the title. Example:
                // a late title update after Stop leaves the title blank instead of showing the old
                // track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Service is stopped, so the title is cleared.
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Set by playbackConnection and cleared in onDestroy. Most actions check it for null and do
     * nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. Several menu actions fall back to sending intents to the cache
     * service when it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's loaded
     * playlist with the stored repeat mode and getShuffleMode's shuffle mode, sync it with the
     * service and refresh the list. LOADED also saves it and refreshes the readouts. NOT_LOADED
     * starts an expansion. EXPANDED and ERROR_EXPANDING hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is updated only when it exists and holds no playlist or this same
                // playlist. Example: the service playing another screen's list keeps that list.
                boolean playerNeedsSync = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    playerNeedsSync = false;
                }
                // A loaded playlist gets the repeat mode chosen from the menu (OFF until one is);
                // the shuffle mode comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio114394_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    // currentPlaylist is replaced before syncPlaylistWithService runs, because
                    // that method compares the service's playlist against currentPlaylist.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    // Saving sets the manager's loaded playlist to this instance and writes it to
                    // the playlist file.
                    savePlaylist();
                    if (playerNeedsSync)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updateFromService();
                    // Playlist changes can happen while paused, so blinking is restarted when the
                    // service is paused on this list.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Requery the collection for updated files.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerNeedsSync = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    playerNeedsSync = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio114394_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();

                    if (playerNeedsSync)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has a visible effect: it ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Carries the service's current track position over to the given playlist and hands it to the service.
    private void syncPlaylistWithService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service's playlist already matches currentPlaylist, the index is left
                // alone and only the playback state is copied.
                if (!servicePlaylist.matches(currentPlaylist))
                {
                    // A service holding a different playlist is left untouched: the early return
                    // skips both the state copy and the hand-over.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first with indexOf and then by URI. Example: service index 4, but
                    // after re-expansion the item sits at 6, so indexOf finds 6.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // When nothing is found the index stays -1, and the new list keeps its own
                    // current index.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist, so the service adopts this
            // one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114394");
    }

    /**
     * Entries use the row position as item id and the action code as group id;
     * onContextItemSelected reads both back. Track info is added only for an existing item, and
     * the ringtone entry also requires a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio114394_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean initialized = true;

    /**
     * Display rotation, read from the default display in onCreate.
     */
    private int rotation = -1;
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the theme name "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        String theme = "material";
        return parentChecker.isReachable(this, theme);
    }

    /**
     * Code 50 is the write-settings request from requestWriteSettings. The grant is checked again
     * here instead of trusting resultCode. If granted, setItemAsSound resumes the stored request,
     * which may still ask for storage permission. If not, the request is dropped. Every result
     * also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingItemIndex != -1))
                {
                    setItemAsSound(pendingType, pendingItemIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the request and explains it in a dialog. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettings(final int type, final int itemIndex)
    {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Keys in this activity's private preferences. saveListPosition writes all three, and
     * restoreListPosition reads LIST_INDEX.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * True when the playlist comes from the manager service rather than being built from resource
     * arrays. It is saved across recreation and decides whether onStop saves the playlist and
     * whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of refreshList and
     * onServiceConnected first finds both a playlist and a service clears it.
     */
    private boolean autoPlayFirst;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;

    private TrackInfoLoader trackInfoLoader;

    /**
     * refreshItem exists only while needRefresh keeps the refresh entry in the menu.
     * progressWhenReady remembers a spinner request made before the menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefresh;

    /**
     * Can be replaced by the service's own instance in onServiceConnected or by the manager's
     * loaded playlist in the playlist receiver.
     */
    private Playlist currentPlaylist;

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", 0);
    }

    /**
     * The stored menu choice comes first. Without one, the mode comes from the current playlist,
     * then from the service, and finally defaults to SEQUENTIAL. A stored string that names no
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listPosition = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Row index from the AutoPlayTrack launch extra on a fresh start; -1 means none. It is cleared
     * once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. Once both a playlist and a service exist, it handles one pending auto-play: a
     * requested track wins over the first track. It plays only if the service is stopped, or
     * paused on another list, and clears both requests either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Create a new adapter related to the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as both the row-click and the context-menu listener for the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio114394));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore scroll position. This has to happen after the adapter is set.
        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameDocument = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlayReady =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !sameDocument);
                if (autoPlayReady)
                {
                    // Start playing the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean sameDocument = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlayReady =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !sameDocument);
                if (autoPlayReady)
                {
                    // Start playing the first track
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for the managed dialog API; showDialog and removeDialog refer to them, and
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores dialog and refresh
     * state from a saved bundle. It decides auto-play, then gets a playlist either through the
     * manager service or by building it from resource arrays. The volume stream, ad banner,
     * rotation and theme tint are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114394_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so the play, pause
            // and stop lookups below find their buttons.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // There was an error. Hide the ViewStub.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIcon == -1)
        {
            appIcon = AppUtils.getAppNameResId(this);
        }

        // The local flag is also true when a fetch was in progress at save time, while the field
        // reflects only a dialog that was showing. Both are checked before the daily refresh.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // auto-play again.
        if (startingIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading, no second load is started; the result arrives
        // through the receiver registered in onStart, and the spinner is shown.
        if (Radio114394_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio114394_track_types,
                                R.array.Radio114394_track_files);
                needRefresh = playlistExpandable;
            }
            boolean loadingPlaylist = Radio114394_PlaylistManager.isLoading(this);
            if (loadingPlaylist)
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio114394_track_types,
                            R.array.Radio114394_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAge = 0;
                if (!this.showingTrackInfo && !showingTrackInfo)
                {
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms. When track info is showing or being
                    // fetched, maxAge stays 0.
                    maxAge = 1000 * 60 * 60 * 24;    // Try to update once a day
                }
                Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.LOAD", null, this, Radio114394_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114394_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays with
                // repeat OFF and the shuffle mode from getShuffleMode, then put in the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114394/radio_playlist_38";
                expander = expander.fromResources(this, R.array.Radio114394_track_files,
                        R.array.Radio114394_track_titles,
                        R.array.Radio114394_track_descriptions,
                        R.array.Radio114394_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();

                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel both clear
                // showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog only when
                // a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is forced onto the toolbar with its icon; when share is turned off it is
        // removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needRefresh is true. A spinner requested before the
        // menu existed is shown now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled and the service reference dropped here; unbinding happens in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the playlist is re-expanded.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114394");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.share:
            {
                String title = "";
                // Prefers the service's now-playing text whenever the service has a track, even
                // one from another playlist, and appends the URI for remote items. Otherwise it
                // describes this list's current item, and as a last resort uses the app name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    title = audioService.getNowPlayingText();
                    if ((title == null) || (title.length() == 0) || (title.equals(getString(R.string.no_track))))
                    {
                        title = "";
                    }
                    else
                    {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (title.length() > 0)
                            {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                }
                else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    title = describeItem(currentItem);
                }
                if (title.length() == 0)
                {
                    title = AppUtils.getAppName(this, appIcon);
                    title = getString(R.string.listening_to, title);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stop playing the audio
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The shuffle cases apply the mode but leave handled false, so the item also reaches
            // super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise the item goes to super.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled)
        {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll row and playback state up to date before the screen can be
        // stopped.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section is hidden when its text is null or empty and shown with the text
                // otherwise. The title falls back to track_has_no_title. Nothing is filled unless
                // showingTrackInfo is true and the view exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        // Don't show artist information, since there isn't any.
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        // Don't show album information, since there isn't any.
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        // Don't show release year information, since there isn't any.
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        // Don't show shoutcast information, since there isn't any.
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        // Don't show description information, since there isn't any.
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null)
                            {
                                // Posting delays the scroll until the new text has been laid out,
                                // so the restored offset is not cut short.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Picks the fetch for trackInfoItem. Live streams use StreamInfoTask unless their URL
            // is in lastBad7Html. Assets use AssetInfoTask on a descriptor from the asset manager.
            // Everything else uses UrlInfoTask. Results return through the listener or callback
            // objects built with this activity.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Start a task that fetches the track info for this audio item
                if (trackInfoItem != null)
                {
                    final AudioItem audioItem = trackInfoItem;
                    if (audioItem.type.isLiveStream())
                    {
                        boolean hasValid7HtmlFile = isNewHtml(audioItem.uri);
                        if (hasValid7HtmlFile)
                        {
                            trackInfoItem = audioItem;
                            StreamInfoTask.Callback callback = new Radio114394_TrackInfoLoadListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // A bad 7.html was already seen for this stream, so show what is known.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        MetadataCallback callback = new Radio114394_MediaMetadataCallback(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String uri = audioItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // A non-empty playlist folder is put in front of the asset name.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor; the catch then shows the basic info
                                // without a fetch.
                                assetTask.execute(getAssets().openFd(uri));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // and an error toast is shown.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio114394.this, R.string.error_retrieving_track_info,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setItemAsSound. Code 3 sets type 4, matching getTypeLabel. A
        // denial sets nothing, and the pending request is cleared after any result, including
        // codes passed to super.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Start playing the audio

                if (audioService != null)
                {
                    // Play hands the local playlist to the service and sends its current index, so
                    // the track marked in the list is the one that starts.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int initialChapterIndex =
                            (currentPlaylist != null) ?
                                    currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", initialChapterIndex);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114394");
                }
            }
            else if (id == R.id.pause)
            {
                // Pause playing the audio
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop playing the audio
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Go to the previous track
                boolean isCurrent = isPlaylistActive();
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // the local current index moves and the list is redrawn without starting playback.
                if (isCurrent)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Go to the next track
                boolean isCurrent = isPlaylistActive();
                if (isCurrent)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes based on getShuffleMode, and a toast
                // announces the new one.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the stored
                // value (OFF when none is stored), with a toast for each step.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Puts a playlist built from the expander in the manager as its loaded playlist, with only
     * path, source, modes and owner set and none of the resource arrays onCreate passes. The
     * EXPAND intent carries the resource ids and file name and asks for a save afterwards. The
     * result arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114394_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114394/radio_playlist_38";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();

        Radio114394_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114394_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114394_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114394_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114394_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114394_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.action.SAVE", null, this, Radio114394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114394_playlist.json");
        // The manager's loaded playlist is set before the SAVE intent is sent, so the service
        // saves this instance.
        Radio114394_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
            // as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
            {
                listPosition = 0;
            }

            // Save current position in list (per activity)
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listPosition);
                    if (currentPlaylist != null)
                    {
                        editor.putString(PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag records a configuration-change restart, and onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog view is showing. Otherwise no offset is
        // written and onCreate reads the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private ImageButton stopButton;

    private boolean isPlaylistActive()
    {
        // True only when both references exist and the service holds this screen's playlist; the
        // readout and control updates depend on it.
        return (audioService != null) && (currentPlaylist != null) &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only while
     * trackTitleView is null, so callers clear that reference to force a title refresh. The time
     * readout, the progress chain and the buttons follow the service.
     */
    private void updateFromService()
    {
        if ((audioService != null) && isPlaylistActive())
        {
            boolean hasTrack = audioService.hasCurrentTrack();
            if (hasTrack)
            {
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && (timeCurrentView != null))
                {
                    // Removing before posting keeps exactly one progress chain running when this
                    // is called again while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The body color goes to
     * applyThemeColor, where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyColor);
    }

    /**
     * Binds to both services and registers the three receivers, each guarded so a repeated onStart
     * does not bind or register twice, then refreshes the readouts from the service if it is
     * already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!playbackBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a bind that failed is not unbound in
            // onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateFromService();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio114394_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The latest cache sync is cancelled so it stops before its next row.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the timer again after the next onStart if still paused.
        stopBlinking();

        // Unbind from the audio service
        if (playbackBound)
        {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these references makes the title and seek bar be looked up again after restart,
        // and makes updateFromService rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * True while the cache service binding is in place; it guards the unbind in onStop.
     */
    private boolean cacheBound;
}
