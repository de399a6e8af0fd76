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
import android.content.res.AssetFileDescriptor;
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

/**
 * Acts as click listener for its own control buttons and as both the item-click and context-menu
 * callback of PlaylistAdapter, so all row and control input ends up in this class.
 */
public class Radio114412 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Private and static and only read in this class, so every instance reports the toolbar as
     * enabled.
     */
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the one ParentChecker shared by all instances, keyed by the fixed string
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so one checker instance serves every Radio114412 instance.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName()
    {
        // Lower-cases the fixed word, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio114412_activity_title);
    }

    /**
     * Starts at -1 and is replaced in onCreate by AppUtils.getAppNameResId; the value is later
     * handed to AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * These four flags gate the context-menu entries; with the values set here and no assignment
     * in this class, a row's menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    private static boolean primaryActionIsStop()
    {
        return false;
    }

    /**
     * When true, onCreateOptionsMenu keeps the share item and forces it into the action bar; when
     * false the item is removed.
     */
    private boolean showShareAction = true;
    private int toolbarColor;

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance, after which mode changes made through this field reach the service directly.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound and serviceBinding together keep onStart from binding the audio service a
     * second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the bindService return value in onStart and again when the connection arrives;
     * cleared in onStop and on disconnect.
     */
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Row index requested by the launch intent extra "AutoPlayTrack"; -1 means no request.
     * refreshList or onServiceConnected consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshSpinning records a spin request made before the refresh menu item exists;
     * refreshNeeded decides whether that item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    private static boolean isParentAvailable()
    {
        return false;
    }

    private static boolean isViewPagerEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * between manager load and direct build in onCreate, whether the refresh action exists, and
     * whether onStop saves the list.
     */
    private boolean playlistExpandable;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast statusToast = null;
    private TrackInfoLoader pendingTask;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * True only on a fresh launch that did not come from the notification; cleared once autoplay
     * has been checked with a bound service.
     */
    private boolean initialAutoPlay;
    private String statusText;

    /**
     * Request code and row position of a ringtone-type request waiting for a permission answer; -1
     * in both means nothing is pending. They survive the round trip to the system write-settings
     * screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * Overwritten by applyToolbarColor when a colour can be resolved; if neither a swatch nor the
     * toolbar theme attribute is available, these initial values stay.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * A swatchColor of -1 means take the text colour of the toolbar theme; any other value is used
     * as is. Example: called with -1 on a theme without toolbar_theme, primaryColor keeps its
     * previous value. The result tints the play, pause and stop icons and colours the title and
     * time text.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        // The theme attribute is resolved again here; when it is missing, secondaryColor simply
        // stays equal to primaryColor.
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }
        // Each control is looked up on every call and null-checked, because the layout inflated
        // from the stub may not contain every view.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (null != iv)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (null != iv)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv)
            tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (null != iv)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return enabled;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void setTimeText(String text)
    {
        // Looks the view up lazily and caches it; if the layout has no such view, the text is
        // silently dropped.
        if (null == currentTimeView)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored before the view check so it is still saved in onSaveInstanceState
        // and compared in the Stopped handling even when no title view exists.
        statusText = title;
        if (null == titleView)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView)
            titleView.setText(title);
    }

    private void startRefreshAnimation()
    {
        // The refresh item is only known after onCreateOptionsMenu; until then the request is
        // remembered in refreshSpinning and replayed there.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a spin request that was still waiting for the menu.
        refreshSpinning = false;
    }

    @Override
    public void onActivityResult(int request, int result, final Intent data)
    {
        // Returning from the system write-settings screen: if writing is now allowed, the stored
        // request and row continue into the storage-permission step; otherwise the pending pair is
        // discarded.
        if (request == PERMISSION_WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (-1 != pendingPermissionRequest && -1 != pendingPermissionItem)
                    requestStoragePermissionOrRingtone(pendingPermissionRequest, pendingPermissionItem);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The player type is set both on the service object and as an intent extra.
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                audioIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114412");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // isCurrentPlaylistPlaying also guarantees audioService is non-null inside this
            // branch.
            if (isCurrentPlaylistPlaying())
            {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    // recyclerView is set in onCreate before any click can arrive.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes and persists the choice through
            // setPlaylistMode, which also shows the confirmation toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
            // missing key reads as "OFF"; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            switch (repeatMode)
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
                default:
                    break;
            }
        }
    }

    /**
     * Group ids of the row context menu; the item id of every entry carries the row position.
     * Groups 1 to 4 (ringtone, notification sound, alarm sound, share) are written as literals in
     * onCreateItemContextMenu and onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_RESUME = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PLAYER_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_PLAYER_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 marks an entry that does not belong to a row and
        // goes straight to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int id = item.getGroupId();
        // Each handled group returns true even when its preconditions fail and nothing happens;
        // only unknown groups reach the superclass.
        switch (id)
        {
            case CONTEXT_MENU_GROUP_INFO:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (null != selected)
                    {
                        // Storing the item before showDialog matters: onPrepareDialog for the
                        // progress dialog reads trackForInfo to start the lookup.
                        trackForInfo = selected;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed)
                {
                    // Settings must be writable before a sound can be assigned, so a missing
                    // write-settings grant is asked for first and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings())
                        requestStoragePermissionOrRingtone(PERMISSION_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                }
                break;
            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionOrRingtone(PERMISSION_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                }
                break;
            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionOrRingtone(PERMISSION_ALARM, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The share text is the formatted now-playing line for the row, with
                            // an app-name line as fallback when it comes back empty.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
                    if (null != shareIntent)
                        startActivity(shareIntent);
                }
                break;
            // Builds a pending play intent for AudioService that carries the row index, playlist
            // id, manager action prefix, title and a pending intent that reloads the playlist
            // file, then asks the cache service to download the track and fire that play intent.
            // Live streams and rows that are not downloadable are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each of the two PendingIntents gets its own request code from
                        // RequestCodes.next.
                        int intentRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null,
                            this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio114412_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);

                        Intent loadIntent = Radio114412_PlaylistManager.createLoadIntent(this, "Radio114412_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent =
                            PendingIntent.getService(this, intentRequestCode, autoPlayIntent, 0);

                        if (null != autoPlayPendingIntent)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay flag and the pending
                            // play intent as extras.
                            if (null != cacheService)
                                cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114412");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;
            // Download without playback: the bound service's downloadFile is used when available,
            // else a DOWNLOAD intent with AUTOPLAY false starts the cache service.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (null == cacheService)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback, so with
                // no binding nothing happens.
                if (playlist != null && null != cacheService)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Resume and play share one path, which starts the row from the service side via
            // playTrack.
            case CONTEXT_MENU_GROUP_RESUME:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114412");
                break;
            case CONTEXT_MENU_GROUP_PLAYER_PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service holds, so choosing them on any other row does nothing.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_PLAYER_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                }
                break;
            // If the row is the one playing, playback stops and its saved progress is reset to 0;
            // for any other row only the progress reset is done, and only with a bound cache
            // service. The list redraws only when something changed.
            case CONTEXT_MENU_GROUP_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the row, directly through the bound service or by
            // starting the cache service with a DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem)
                    {
                        if (null == cacheService)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSettings()
    {
        // Only Android 6.0 and later need the runtime check; earlier versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114412");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row, each with the row position as item id so
        // onContextItemSelected can find the row again. Without an item, the header falls back to
        // a generic title and the info entry is left out.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, checked through isPhoneAvailable.
            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114412_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // being given one by the stub.
            stub.setInflatedId(View.NO_ID);
            View stubContents = stub.inflate();
            if (null == stubContents)
                stub.setVisibility(View.GONE);
        }
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still at its initial -1.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (null != savedInstanceState)
        {
            // Restores the track-info dialog state, the status text and the refresh flags written
            // by onSaveInstanceState, using the same keys.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackForInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still being fetched also counts as restoring track info,
            // which later sets the playlist cache age to 0.
            if (null != trackForInfo)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not request autoplay
        // again.
        if (null != intent && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch without fromNotification gives true; a rotation (saved state
        // present) or a launch from the notification gives false.
        initialAutoPlay = savedInstanceState == null && !fromNotification ? true : false;

        // When the manager is already loading, no second load is started; only the refresh flags
        // are restored.
        if (!Radio114412_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio114412_track_types, R.array.Radio114412_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 86,400,000 ms, which is 24 hours, in the normal case and 0
                // when track info is shown or being restored.
                long cacheAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent listIntent = new Intent("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.action.LOAD",
                    null, this, Radio114412_PlaylistManager.class);
                listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                    "Radio114412_playlist.json");
                listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
                startService(listIntent);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114412/radio_playlist_47";
                expander = expander.fromResources(this, R.array.Radio114412_track_files,
                    R.array.Radio114412_track_titles, R.array.Radio114412_track_descriptions, R.array.Radio114412_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh start; after a rotation it comes from
            // the saved state read above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114412_track_types, R.array.Radio114412_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio114412_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Records the display rotation at creation time in lastRotation.
        if (null != display)
            lastRotation = display.getRotation();

        // Initial tint from the theme; onToolbarSwatchReady may recolour later.
        applyToolbarColor(-1);
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean isNewTrackInfoHtml(String uri)
    {
        // True for any non-null uri that differs from lastBadHtml; example: with lastBadHtml null
        // every non-null uri counts as new, and a null uri is never new.
        if (null != uri && !uri.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; set before the progress dialog is shown and cleared
     * when the lookup ends, fails or is cancelled.
     */
    AudioItem trackForInfo;
    /**
     * Scroll offset of the info dialog's description, saved from the live view in
     * onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible; its OK button and cancel clear it, so a
     * dismissed dialog is not filled again after a restore.
     */
    boolean showingTrackInfo;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info lookup, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask currentTask;

    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackForInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        if (id == R.id.goto_current_track)
        {
            // Always reports that there is no current track, whatever the player state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (id == R.id.refresh)
        {
            // The scroll position is saved before the rebuild so refreshList can restore it when
            // the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            // Logged twice, once with the activity name as label and once with no label.
            Analytics.trackEvent("Radio", "Refresh", "Radio114412");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
        }
        else if (id == R.id.share)
        {
            // With a current service track the text is "listening to" its now-playing line, plus
            // the uri for remote items; otherwise the playlist's current item is formatted by
            // buildNowPlayingText; an empty result falls back to the app name.
            String text = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                // The placeholder no_track text is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem info = audioService.getCurrentItem();
                if (info != null && info.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += info.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem info = playlist.getCurrentItem();
                text = buildNowPlayingText(info);
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(shareIntent);
            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item then gets a space and its uri appended. Without a title only the uri is used. The
     * result is always wrapped in the listening_to string, so a null item yields that string with
     * an empty title.
     */
    private String buildNowPlayingText(AudioItem info)
    {
        String title = "";

        if (info != null)
        {
            String trackTitle = info.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistTitle = info.artist;
                String albumTitle = info.album;
                String yearTitle = info.year;
                boolean itemHasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean itemHasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean itemHasYear = yearTitle != null && yearTitle.length() > 0;
                // Brackets are added only when at least one of artist, album and year is present,
                // and the present parts are joined with ", ".
                if (itemHasArtist || itemHasAlbum || itemHasYear)
                {
                    trackTitle += " (";
                    if (itemHasArtist)
                    {
                        trackTitle += artistTitle;
                        if (itemHasAlbum)
                        {
                            trackTitle += ", " + albumTitle;
                        }
                        if (itemHasYear)
                            trackTitle += ", " + yearTitle;
                    }
                    else if (itemHasAlbum)
                    {
                        trackTitle += albumTitle;
                        if (itemHasYear)
                            trackTitle += ", " + yearTitle;
                    }
                    else if (itemHasYear)
                        trackTitle += yearTitle;
                    trackTitle += ")";
                }
                title = trackTitle;
                if (info.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += info.uri;
                }
            }
            else
            {
                String mediaUri = info.uri;
                if (mediaUri != null && mediaUri.length() > 0)
                {
                    title = info.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved whenever the activity leaves the foreground so
        // restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Inflated once in onCreateDialog and filled every time in onPrepareDialog.
     */
    View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // removeDialog forces a fresh dialog next time, so onPrepareDialog runs
                        // again and starts a new lookup.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackForInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled only while the dialog is meant to be showing; a missing title falls back
                // to the track_has_no_title text.
                if (showingTrackInfo && null != trackInfoView)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView)
                    {
                        boolean foundTitle = null != trackInfoTitle && trackInfoTitle.length() > 0;
                        String trackTitle = foundTitle ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    View trackInfoHeading;
                    View trackInfoLine;
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    // Each optional section (artist, album, year, stream details, description)
                    // shows its heading, divider line and text together when the value is
                    // non-empty, and hides all three with GONE otherwise.
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (null != textView)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (null != textView)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    if (null != trackInfoYear && trackInfoYear.length() > 0)
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (null != textView)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (null != textView)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (null != textView)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting defers the scroll until the text has been laid out, so
                                // the restored offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (null != trackInfoHeading)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (null != trackInfoLine)
                            trackInfoLine.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem info = trackForInfo;
                if (info != null)
                {
                    // A live source's status page is requested once per uri. A uri whose last
                    // lookup found no status page is kept in lastBadHtml and gets empty info straight
                    // away, without a new request.
                    if (info.type.isLiveStream())
                    {
                        if (isNewTrackInfoHtml(info.uri))
                        {
                            trackForInfo = info;
                            // Kept in currentTask so onDestroy or cancelling the progress dialog
                            // can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio114412_TrackInfoLoadListener(this, info));
                            currentTask = streamTask;
                            streamTask.execute(new String[]{info.uri});
                        }
                        else
                            showTrackInfo(info, StreamInfo.empty());
                        return;
                    }
                    trackForInfo = info;
                    MetadataCallback listener = new Radio114412_MediaMetadataCallback(this, info);
                    // Asset tracks are opened from the app's assets, below audioFolder when one is
                    // set. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                    // empty folder gives "a.mp3". A playlist that is not loaded yet counts as
                    // having no folder.
                    if (info.isAsset())
                    {
                        // Kept in currentTask so it can be cancelled the same way as the other
                        // lookups.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try
                        {
                            String fileName = info.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + fileName : fileName;
                            // openFd throws when the asset cannot be opened as a file descriptor,
                            // for example when it is missing or stored compressed; the catch below
                            // then ends the lookup.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            currentTask = null;
                            trackForInfo = null;
                            // The removal and toast are posted, so they run after the current
                            // showDialog call has finished.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Radio114412.this, getString(R.string.unknown_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Items that are neither live nor assets are looked up by uri.
                    UrlInfoTask urlTask = new UrlInfoTask(listener);
                    currentTask = urlTask;
                    urlTask.execute(new String[]{info.uri});
                }
                else
                {
                    // Reached when the progress dialog is shown with no item, for example after a
                    // restore in which the lookup had already ended.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Radio114412.this, getString(R.string.unknown_track_info), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the mode on the local list and on the service's list (which can be the same object),
     * persists it under PLAYLIST_MODE for getPlaylistMode and shows the message when one is given;
     * menu callers pass null and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if (null != msg && msg.length() > 0)
        {
            showStatusToast(msg);
        }
    }

    /**
     * Applies the mode to the service and the local list and stores it under REPEAT_MODE, which
     * the repeat button and the playlist receivers read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != msg && msg.length() > 0)
        {
            showStatusToast(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
     * several toasts.
     */
    private void showStatusToast(String msg)
    {
        if (null != msg && msg.length() > 0)
        {
            if (null == statusToast)
            {
                statusToast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != statusToast)
            {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A fixed, named preference file for playback modes, separate from the activity's own
        // getPreferences store that holds the list position.
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Reads the activity's own preference store; with nothing saved the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 (no row fully visible, or an empty list) is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The playback state name and current index are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList()
    {
        // The first call creates the adapter with this activity as context, item-click and
        // context-menu listener; later calls only swap the playlist into the existing adapter.
        if (null == recyclerView)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio114412));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        // Autoplay is decided here only when the service is already bound; otherwise
        // onServiceConnected makes the same decision. An explicit track wins over initial
        // autoplay, and playback starts only when the service is stopped, or paused on another
        // list; example: paused on this same list, nothing is started.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (initialAutoPlay)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            else
                return;
            initialAutoPlay = false;
        }
    }

    private void savePlaylist()
    {
        // The manager takes the list from the static handoff in setCurrentPlaylist, not from the
        // intent, so the list must be set before the service is started.
        Intent listIntent = new Intent("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.action.SAVE", null,
            this, Radio114412_PlaylistManager.class);
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114412_playlist.json");
        Radio114412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(listIntent);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path)
    {
        // False without a bound cache service or with a null or empty path; otherwise the cache
        // service maps the path to a file that must exist on disk.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. When the service list
     * differs in content but is the same playlist as newList, the current track is carried over:
     * the service's index is kept if it still points at the playing item, else the item is
     * searched in newList by identity and then by uri. A service list of another playlist makes
     * the method return without handing anything over.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 but row 3 no longer holds its current
                    // item; the item is then found by indexOf, failing that by indexOfUri, and -1
                    // leaves newList's index unchanged.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                        audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentTrack = newList.indexOf(serviceItem);
                            if (currentTrack == -1)
                                currentTrack = newList.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(currentTrack))
                        newList.setCurrentIndex(currentTrack);
                }
                // The service's playback state is copied onto the new list before the service
                // receives it.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the task reads the activity's playlist and services
         * through it.
         */
        Radio114412 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    boolean isSameList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem audioItem = isSameList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean currentAudio = item.isSameAs(audioItem);
                        if (radio.cacheService.isItemKnown(uri))
                        {
                            CacheItem cacheItem = radio.cacheService.getItem(uri);
                            // A flagged record keeps its flag only while caching is on and its
                            // cached file still exists.
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName)))
                                {
                                    radio.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
                                    radio.cacheService.setItemFlag(uri, true);
                                else
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Only downloadable, non-live rows are fetched from the queue.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.cacheService.downloadFile(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isSameList || !currentAudio))
                            {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (isSameList && currentAudio)
                        {
                            CacheItem.CacheState playState;
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                    playState = CacheItem.CacheState.STREAMING;
                                else
                                    playState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // A row that is current but neither playing nor paused keeps its
                                // stored status.
                                if (!radio.audioService.isPaused())
                                    continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            radio.cacheService.setItemStatus(uri, playState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (radio.cacheService.isItemKnown(uri))
                        {
                            CacheItem cacheItem = radio.cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
                                    continue;
                                radio.cacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
                                    radio.cacheService.setItemFlag(uri, true);
                                else
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list redraws only when some row changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && null != radio.recyclerView)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Replaced on every STATE_CHANGED broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the
        // live view only while the dialog is showing; otherwise the last stored value is saved.
        super.onSaveInstanceState(outState);
        if (null != trackForInfo)
        {
            outState.putParcelable("GettingTrackInfo", trackForInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers exactly one of each.
        if (null == audioServiceReceiver)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (null == ringtoneReceiver)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (null == playlistReceiver)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Takes effect only if the service is already connected; otherwise onServiceConnected
        // updates the UI.
        updateNowPlayingUi();
    }

    private void updateNowPlayingUi()
    {
        // Does nothing unless the service holds this playlist. The title is refreshed only while
        // titleView is null, which playTrack and onStop arrange. A position of -1 shows "0:00".
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                if (null == titleView)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing pending callbacks first keeps a single progress loop running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void expandPlaylist()
    {
        Intent listIntent = new Intent("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio114412_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114412/radio_playlist_47";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio114412_PlaylistManager.setCurrentPlaylist(builder.build());
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio114412_track_files);
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio114412_track_titles);
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio114412_track_descriptions);
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio114412_track_types);
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
            "Radio114412_playlist.json");
        listIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(listIntent);
        startRefreshAnimation();
    }

    private void playTrack(int position)
    {
        // The local index moves even when the service is missing, so the row is marked current
        // anyway.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item nothing is sent to the
        // service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Nulling titleView makes updateNowPlayingUi fetch the now-playing text again.
            titleView = null;
            // With no binding, the play intent is reused to bind, and onServiceConnected updates
            // the UI once connected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable lists are saved when leaving, unless the manager is already saving.
        if (playlistExpandable && !Radio114412_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onServiceConnected starts the timer again after the next onStart if still paused.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Services, receivers and progress callbacks are all released here; the view references
        // are dropped so they are looked up again after the next start.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null)
        {
            progressBar.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the task and item at once, then on the main thread replaces the progress dialog
        // with a filled info dialog whose scroll starts at the top. The analytics label depends on
        // isNewTrackInfoHtml for the item's uri.
        currentTask = null;
        trackForInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info",
                        isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With stream info the title becomes the item title, a blank line and the current song, and
     * the stream block lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines; a non-zero status shows online. Example: item "Station" and song "Tune" give
     * "Station", an empty line, then "Tune". With null or empty info only the item title is kept.
     * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        if (info != null && info != StreamInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + nl
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ids of the managed track-info dialog and its progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Reschedules itself every 1000 ms while the service reports playing and stops on the first
     * tick that finds it not playing. It posts on the seek bar when one is known and on the time
     * view otherwise, which is why onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar unchanged and the time shows
                        // "0:00".
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isViewPagerEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing state counts only when the service holds this playlist; then pause is shown
        // and play hidden, otherwise the reverse. The stop button is left unchanged.
        if (isPlaying)
            isPlaying = isCurrentPlaylistPlaying();
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Needs mounted external storage and a valid row. Live streams are refused, and type 1,
        // the ringtone, also needs a phone radio; otherwise the item, the playlist folder and the
        // type go to SetRingtoneService.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4.
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                        msgIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        msgIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(msgIntent);
                    }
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
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneAvailable()
    {
        // PHONE_TYPE_NONE means no phone; a missing TelephonyManager counts as available.
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * Request codes shared by the context-menu groups and the permission requests; 1, 2 and 3
     * become ringtone types 1, 2 and 4 in setRingtone.
     */
    public static final int PERMISSION_RINGTONE = 1;
    public static final int PERMISSION_NOTIFICATION = 2;
    public static final int PERMISSION_ALARM = 3;
    public static final int PERMISSION_WRITE_SETTINGS_REQUEST = 50;

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults)
    {
        switch (request)
        {
            case PERMISSION_RINGTONE:
            {
                // A granted first result sets the sound for the stored row; a denial or an empty
                // result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, 1);
                }
                break;
            }

            case PERMISSION_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, 2);
                }
                break;
            }

            case PERMISSION_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(request, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every answer, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        // The pair is stored first, so onActivityResult can continue the request after the
        // settings screen closes.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;
        String request = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // OK opens the system write-settings screen for this package; its result
                        // arrives in onActivityResult under PERMISSION_WRITE_SETTINGS_REQUEST. Any
                        // other button or a cancel drops the pending pair.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, Radio114412.PERMISSION_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(request, listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestStoragePermissionOrRingtone(final int requestCode, final int itemId)
    {
        // If the storage permission is already held, the sound is set at once and the pending pair
        // cleared. Otherwise the system request is made, directly or after an explanation dialog,
        // and the answer arrives in onRequestPermissionsResult under the same request code.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int accessCode = ContextCompat.checkSelfPermission(this, permission);
        boolean alreadyGranted = false;
        if (accessCode != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldExplain)
            {
                String request = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is read from the field when OK is pressed, not
                                // captured when the dialog was built.
                                ActivityCompat.requestPermissions(Radio114412.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(request, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
            }
        }
        else
        {
            alreadyGranted = true;
        }

        if (alreadyGranted)
        {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; any other code sets
            // nothing but still clears the pending pair.
            switch (requestCode)
            {
                case PERMISSION_RINGTONE:
                {
                    setRingtone(pendingPermissionItem, 1);
                    break;
                }
                case PERMISSION_NOTIFICATION:
                {
                    setRingtone(pendingPermissionItem, 2);
                    break;
                }
                case PERMISSION_ALARM:
                {
                    setRingtone(pendingPermissionItem, 4);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and is
        // treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isParentAvailable();
        }
    }

    private class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; the service is taken from its
            // serviceRef. The cache file is switched to the shared data file and this activity's
            // own cache file is preloaded.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Radio114412_cache.dat");
            isParentAvailable();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is left set when the connection drops; only the bound flag and
            // pendingTask are cleared.
            cacheServiceBound = false;
            pendingTask = null;
            isParentAvailable();
        }
    }

    private class AudioServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // After the UI update, the time starts blinking when the service is paused on this
            // playlist. The playlists are then reconciled: a non-empty service list of the same
            // playlist replaces the local one, an empty or null service list receives the local
            // one, and a non-empty list of another playlist is left alone.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isViewPagerEnabled();

            updateNowPlayingUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here both sides share one object, so later mode changes on playlist
                        // reach the service directly.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isParentAvailable always returns false, so auto-play is switched off
                        // here.
                        audioService.setAutoPlay(isParentAvailable());
                        isParentAvailable();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isParentAvailable());
                }
                isParentAvailable();
                // An explicit track from the launch intent wins over initial autoplay, and both
                // requests are cleared once checked. As in refreshList, playback starts only when
                // the service is stopped or paused on another list.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (autoPlayTrack >= 0)
                {
                    if (isStopped || (audioService.isPaused() && !isSameList))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                    return;
                }
                if (initialAutoPlay)
                {
                    if (isStopped || (audioService.isPaused() && !isSameList))
                        playTrack(0);
                    initialAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // A state extra that is not a PlaybackState name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                    {
                        // While preparing, the pause button is already shown, blinking stops and
                        // the progress and time reset to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != progressBar)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        primaryActionIsStop();
                        isViewPagerEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Pausing switches to the play button and starts the time blinking.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    }
                    case Stopped:
                    {
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != progressBar)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it is already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                cacheTask.radio = Radio114412.this;
                cacheTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
            {
                // progressBar is nulled in onStop and looked up again here.
                if (progressBar == null)
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                if (null != progressBar)
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isViewPagerEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String trackTitle = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped, a non-empty text is
                // replaced by "" when the title currently shows something other than the
                // placeholder.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";
                setTrackTitle(trackTitle);
            }
            else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Each instance holds its own connection objects, so bind and unbind in onStart and onStop
     * always pass the same objects.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Each tick flips the time text between visible and invisible. Pausing starts the blinking;
     * any other playback state stops it and leaves the time shown.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The visibility is applied from blinkVisible before the flag flips; INVISIBLE keeps
            // the view's space, so the controls do not shift while blinking.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Phase of the blink; each tick inverts it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Display rotation captured in onCreate; starts at -1 before that.
     */
    private int lastRotation = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before it is replaced. Example: a service holding
                // no playlist gives true, so the new list is handed to it below.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio114412_PlaylistManager.getCurrentPlaylist();
                if (null != newList)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saved back through the manager after every successful load.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    primaryActionIsStop();
                    isViewPagerEnabled();
                    updateNowPlayingUi();
                    // Resumes blinking when the service is paused on the newly adopted playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                    isParentAvailable();
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays, which ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio114412_PlaylistManager.getCurrentPlaylist();
                if (null != newList)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No savePlaylist here, since expandPlaylist already asks the manager to save
                    // after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isParentAvailable();
                }

                // The spin stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev516441.app488490.Radio114412.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // A status extra that is not a PlaylistStatus name makes valueOf throw; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

}
