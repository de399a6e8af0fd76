/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent handles one
 * action intent at a time on the worker thread, records progress through setStatus, and reports
 * each outcome as a local broadcast. The status is also written to SharedPreferences, so the
 * static isLoading, isExpanding and isSaving queries can read it from other components. The
 * playlist from the last successful load or expansion is kept in a static field, and EXPAND and
 * SAVE work from it. CANCEL is caught in onStartCommand instead, so it can flag and stop the
 * running loader or expander while the worker is still busy.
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

public class Shoutcastradio_1580736751_04787d6533_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Shared by all instances and null until a playlist is loaded, expanded or set through
    * setCurrentPlaylist. While it is null, EXPAND ends in ERROR_EXPANDING and SAVE ends in
    * ERROR_SAVING.
    */
   private static Playlist currentPlaylist = null;
   /**
    * In-memory copy of the last status set. Its name goes into the STATUS extra of not-loaded and
    * error broadcasts.
    */
   private volatile PlaylistStatus status;
   /**
    * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
    * cancel it on the main thread. savePlaylist also puts its saving loader in this field.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by CANCEL. LOAD checks it after loading, and EXPAND checks it before reading any
    * resources.
    */
   private volatile boolean cancelled;

   public Shoutcastradio_1580736751_04787d6533_PlaylistManager() {
      super("Shoutcastradio_1580736751_04787d6533_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static void setCurrentPlaylist(Playlist p) {
      currentPlaylist = p;
   }

   /**
    * Every action string in this class begins with this prefix.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked cancelled unless the status is SAVING, so destroying
      // the service does not flag a save that is in progress.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String act = intent.getAction();
         if("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.LOAD".equals(act)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the default is 86,400,000 ms, which is one day.
            long maxAge = intent.getLongExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename goes straight to ERROR_LOADING without any load attempt.
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Cancellation is checked after the load returns. The CANCEL flag, a cancelled
               // loader or a cancelled expander each turn the result into CANCELLED_LOADING,
               // whatever playlist came back.
               if(!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if(playlist != null) {
                     this.sendLoadedBroadcast(playlist, filename);
                  } else {
                     // A null playlist here leaves the status loadPlaylist set, such as STALE,
                     // NOT_FOUND or ERROR_LOADING, and receivers read it from the STATUS extra.
                     this.sendNotLoadedBroadcast(filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(filename, null);
            }
         } else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.EXPAND".equals(act)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion reads the static current playlist, so a load or setCurrentPlaylist must
            // come first. Otherwise the error broadcast carries no filename and no playlist id.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // Resource ids of four string arrays; each defaults to 0 when absent.
               int filesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off. A missing filename leaves the choice to the
               // extra, and savePlaylist then reports ERROR_SAVING because the name is null.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist;
               // A CANCEL that arrives before this point stops the work before any resource is
               // read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, source.id);
                  return;
               } else {
                  expandedPlaylist = null;
                  if(source != null) {
                     Resources res = this.getResources();
                     if(res != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.playlistExpander != null) {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           // Author, description, image URL and link are copied from the source,
                           // so the expanded playlist keeps the source's metadata.
                           this.playlistExpander.author = source.author;
                           this.playlistExpander.description = source.description;
                           this.playlistExpander.imageUrl = source.imageUrl;
                           this.playlistExpander.link = source.link;
                           expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Cancellation wins over a non-null result, so a cancelled expansion is never
               // handed to AudioService, broadcast or saved.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Receives the expanded playlist.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  // sendExpandedBroadcast replaces currentPlaylist. The save afterwards is passed
                  // expandedPlaylist directly.
                  this.sendExpandedBroadcast(expandedPlaylist);
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendErrorBroadcast(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
            }
         } else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.SAVE".equals(act)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment. A null playlist or filename
            // ends in ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME"));
         } else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.CANCEL".equals(act)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so it reaches the job
      // that is running now. onHandleIntent would only see CANCEL after that job had finished.
      if(intent != null && "com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1580736751_04787d6533_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
      intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if(this.playlistLoader != null) {
         try {
            // The time is read before loading, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled load returns null without changing the status, which stays LOADING; a
            // failed load returns null with ERROR_LOADING.
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
               // For example, with now 10,000, timestamp 2,000 and max age 5,000, the age is
               // 8,000, which exceeds 5,000, so the result is STALE and null. A timestamp later
               // than now gives a negative age, which is also treated as STALE.
               long age = now - this.playlistLoader.timestamp;
               // a non-positive max age accepts a saved playlist of any age
               if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.playlistLoader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
               AudioService.onPlaylistLoaded(playlist);
            } else if(!this.playlistLoader.isCancelled()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, kept apart from other I/O failures.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The new loader wraps the playlist and replaces the one in the field, so a CANCEL during
         // the save acts on this saver.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            // Only a successful save returns early. A failed guard or an IOException falls through
            // to the error report below.
            this.sendSavedBroadcast(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendErrorBroadcast(filename, null);
   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      // The status is persisted on every change, so the static query methods, even in other
      // components, see the latest value.
      this.saveStatusToPrefs("STATUS", newStatus);
   }

   private void sendLoadedBroadcast(Playlist playlist, String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get this
      // playlist.
      currentPlaylist = playlist;
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(broadcast);
   }

   private void sendNotLoadedBroadcast(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
   }

   private void sendSavedBroadcast(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
   }

   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      // The filename and playlist id extras are added only when non-null, so receivers must allow
      // for either one being absent.
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(broadcast);
   }

   private void sendExpandedBroadcast(Playlist playlist) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = playlist;
      broadcast.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(broadcast);
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // Expanding also counts as loading.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // Expanding also counts as saving, because an expansion may end with a save.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   private void saveStatusToPrefs(String key, PlaylistStatus status) {
      // Mode 0 is MODE_PRIVATE. The file name and key must match the ones getStatus reads.
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the stored status is updated before any broadcast
            // that follows.
            editor.commit();
         }
      }

   }

   private static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager", 0);
      if(prefs != null && prefs.contains("STATUS")) {
         // The stored name is parsed back with valueOf. When no status has been stored yet,
         // UNKNOWN is returned.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }
}
