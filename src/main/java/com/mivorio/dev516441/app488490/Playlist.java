/*
 * Tracks are copied in at construction, and the current position moves through an int order array.
 * getOrder builds that array lazily and rebuilds it when the size or shuffle mode changes.
 * PlaylistExpander turns a station's string arrays into a Playlist, fetching any .pls or .m3u
 * entries over HTTP. Its volatile state lets another thread cancel it and break an open fetch.
 * PlaylistLoader writes a Playlist and a save time to a private JSON file and reads them back,
 * checking for cancellation between reads.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station's list of tracks with a current index, a repeat mode and a shuffle mode.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Why the list moves on: MANUAL for the user's next, AUTOMATIC at the end of a track, where
	 * the repeat mode applies.
	 */
	public enum AdvanceMode
	{
		MANUAL,
		AUTOMATIC
	}

	/** how a playlist built from a station's arrays is loaded */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** the playlist's identity, such as "Radio114309/radio_playlist_0" */
	public String id;
	/** where the playlist's asset tracks are, relative to the assets */
	public String folder;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	/** the screen that shows the playlist */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * A copy of the caller's list. No method of Playlist adds, removes or reorders it after
	 * construction.
	 */
	private final List<AudioItem> items;

	/**
	 * The screens call this before they compare the service's playlist with their own. A playlist
	 * holds its items from construction on, so there is nothing left to load.
	 */
	public static void ensureLoaded()
	{
	}

	/**
	 * -1 means no track is current. getCurrentItem then returns null, and advance or previous
	 * start from the ends of the play order.
	 */
	private int currentIndex = -1;
	/** the play order: indexes into items, shuffled when shuffleMode is SHUFFLE */
	private int[] order;
	/**
	 * Holds the shuffle mode that order was built under. getOrder compares it with shuffleMode to
	 * notice a change made through the public field.
	 */
	private ShuffleMode orderMode;

	public Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * Whether a station's arrays list a playlist file, which must be expanded before the
	 * playlist can be shown.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] trackTypes = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		// Only pairs present in both arrays are checked. Each trackTypes entry must be the exact
		// name of a TrackType constant, or valueOf throws IllegalArgumentException.
		for (int i = 0; i < trackTypes.length && i < files.length; i++)
		{
			if (AudioItem.TrackType.valueOf(trackTypes[i]) == AudioItem.TrackType.PLAYLIST)
				return (true);
		}
		return (false);
	}

	public int size()
	{
		return (items.size());
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0 && index < items.size());
	}

	public AudioItem getItem(int index)
	{
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public String getUri(int index)
	{
		return (isValidIndex(index) ? items.get(index).uri : null);
	}

	public int getCurrentIndex()
	{
		return (currentIndex);
	}

	public void setCurrentIndex(int index)
	{
		// Not range-checked. An out-of-range index makes getCurrentItem return null, and advance
		// then moves to the first track of the play order.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return (index == currentIndex);
	}

	public AudioItem getCurrentItem()
	{
		return (getItem(currentIndex));
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return (i);
		}
		return (-1);
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// TextUtils.equals matches two nulls, so a null uri finds the first track whose uri is
			// null.
			if (TextUtils.equals(items.get(i).uri, uri))
				return (i);
		}
		return (-1);
	}

	/** The same playlist, perhaps another copy of it: the same id. */
	public boolean isSamePlaylist(Playlist other)
	{
		return (other != null && TextUtils.equals(id, other.id));
	}

	/** This very playlist object. */
	public boolean matches(Playlist other)
	{
		return (other == this);
	}

	/**
	 * Moves to the next track in play order. A MANUAL move wraps around at the end; an AUTOMATIC
	 * one stays on the track under ONE_TRACK, wraps under ALL_TRACKS and otherwise stops at the
	 * end, returning false.
	 */
	public boolean advance(AdvanceMode mode)
	{
		if (items.isEmpty())
			return (false);
		// ONE_TRACK keeps the current track only when one is set. With currentIndex -1 the code
		// falls through to an ordinary move.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return (true);
		int[] playOrder = getOrder();
		// Example: with order [2, 0, 1] and currentIndex 0, the position is 1, so next is 2 and
		// currentIndex becomes 1. With currentIndex -1, positionOf gives -1, so next is 0 and the
		// first track in order plays.
		int next = positionOf(playOrder, currentIndex) + 1;
		if (next >= playOrder.length)
		{
			// Example: with three sequential tracks, currentIndex 2, AUTOMATIC and repeat OFF,
			// next is 3. That is at least the length 3, so advance returns false and currentIndex
			// stays 2. A MANUAL move wraps to 0 instead.
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
				return (false);
			next = 0;
		}
		currentIndex = playOrder[next];
		return (true);
	}

	/** Moves to the previous track in play order, wrapping around at the start. */
	public void previous()
	{
		if (items.isEmpty())
			return;
		int[] playOrder = getOrder();
		// With no current track, prev is -2, which also wraps to the last position in play order.
		int prev = positionOf(playOrder, currentIndex) - 1;
		if (prev < 0)
			prev = playOrder.length - 1;
		currentIndex = playOrder[prev];
	}

	private int[] getOrder()
	{
		// Each rebuild under SHUFFLE draws a new random order from Collections.shuffle's default
		// source. Turning shuffle off and on again therefore gives a different order, not the
		// earlier one.
		if (order == null || order.length != items.size() || orderMode != shuffleMode)
		{
			List<Integer> indexes = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
				indexes.add(i);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				Collections.shuffle(indexes);
			order = new int[indexes.size()];
			for (int i = 0; i < order.length; i++)
				order[i] = indexes.get(i);
			orderMode = shuffleMode;
		}
		return (order);
	}

	private static int positionOf(int[] playOrder, int index)
	{
		for (int i = 0; i < playOrder.length; i++)
		{
			if (playOrder[i] == index)
				return (i);
		}
		return (-1);
	}

	/**
	 * Builds a playlist from a station's arrays (files, titles, descriptions, track types). A
	 * track of type PLAYLIST is a playlist file (.pls or .m3u) on the station's server: expand
	 * fetches it over HTTP and puts the streams it lists in its place.
	 */
	public static class PlaylistExpander
	{
		/**
		 * expand moves PENDING to RUNNING and then to DONE or FAILED. cancel can set CANCELLED
		 * from any state, and expand never overwrites CANCELLED.
		 */
		private enum State
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** the playlist's id and folder, such as "Radio114309/radio_playlist_0" */
		public String path;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		/**
		 * Holds the fetch that is in progress so that cancel, called from another thread, can
		 * disconnect it. Both fields are volatile so that thread sees the current values.
		 */
		private volatile HttpURLConnection connection;

		/** For the screen given, which owns the playlist. */
		public PlaylistExpander(Context owner)
		{
			// Only ownerClassName is set here. path has to be assigned by the caller, and title
			// stays null for this constructor.
			ownerClassName = owner.getClass().getName();
		}

		/** For another copy of the playlist with this id and title. */
		public PlaylistExpander(String id, String title)
		{
			// build uses the same path value as both the playlist's id and its folder.
			this.path = id;
			this.title = title;
		}

		/** Adds the tracks of the four array resources; see expand. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();
			return (expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)));
		}

		/**
		 * Adds one track per file, and for each playlist file the streams it lists. Stops at the
		 * first playlist file that cannot be fetched, after which build returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Only the first call does any work. A repeated call adds no duplicate tracks and
			// returns at once.
			if (state != State.PENDING)
				return (this);
			state = State.RUNNING;
			try
			{
				// titles, descriptions and trackTypes must be at least as long as files. State is
				// checked before each entry, so a cancel stops the loop at the next file.
				for (int i = 0; i < files.length && state == State.RUNNING; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
					if (type == AudioItem.TrackType.PLAYLIST)
					{
						// Every stream listed by the file becomes a LIVE_STREAM track with that
						// entry's title and description. A file listing nothing adds no tracks.
						for (String stream : fetchStreams(files[i]))
							items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.LIVE_STREAM));
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				if (state == State.RUNNING)
					state = State.DONE;
			}
			catch (IOException e)
			{
				// When cancel disconnects a running fetch, the read ends in an IOException. The
				// state is already CANCELLED at that point, so it is kept rather than replaced by
				// FAILED.
				if (state == State.RUNNING)
					state = State.FAILED;
			}
			return (this);
		}

		/** The stream addresses that a .pls or .m3u file lists, made absolute. */
		private List<String> fetchStreams(String playlistUrl) throws IOException
		{
			List<String> streams = new ArrayList<String>();
			// Relative entries are resolved against the playlist file's own address. For example,
			// "live.mp3" inside ".../dir/list.m3u" becomes ".../dir/live.mp3".
			URL base = new URL(playlistUrl);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Published before getResponseCode, so a cancel that arrives while the connection is
			// opening or reading can still disconnect it.
			connection = conn;
			try
			{
				// Only 200 is accepted here, not the whole 2xx range.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + playlistUrl);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					String entry = null;
					// PLS lines such as "File1=..." are matched in any case. Other lines are taken
					// as M3U entries only when they are not empty, not "#" comments, not
					// "[section]" headers and contain no "=". So "Title1=...", "NumberOfEntries=2"
					// and "[playlist]" are all skipped.
					if (line.matches("(?i)file\\d+=.*"))
						entry = line.substring(line.indexOf('=') + 1).trim();
					else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("="))
						entry = line;
					if (entry != null)
						streams.add(new URL(base, entry).toString());
				}
			}
			finally
			{
				// Cleared before disconnect, so a later cancel finds no connection and leaves this
				// finished one alone.
				connection = null;
				conn.disconnect();
			}
			return (streams);
		}

		public void cancel()
		{
			// The state is set before the disconnect, so the IOException that the disconnect
			// triggers in expand finds CANCELLED already in place.
			state = State.CANCELLED;
			HttpURLConnection conn = connection;
			if (conn != null)
				conn.disconnect();
		}

		public boolean isCancelled()
		{
			return (state == State.CANCELLED);
		}

		public boolean isPending()
		{
			return (state == State.PENDING);
		}

		public boolean isRunning()
		{
			return (state == State.RUNNING);
		}

		/** The playlist, or null when fetching a playlist file failed. */
		public Playlist build()
		{
			// Every state except FAILED builds a playlist. A cancelled or never-expanded expander
			// gives whatever tracks were added, possibly none.
			if (state == State.FAILED)
				return (null);
			Playlist playlist = new Playlist(path, title, items);
			playlist.folder = path;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			// playbackState and the current index are not carried over, so they stay at Stopped
			// and -1.
			playlist.repeatMode = repeatMode;
			return (playlist);
		}
	}

	/**
	 * Saves a playlist with the time of saving to a private file, and loads it back.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Another thread may set CANCELLED to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** when the loaded playlist was saved, in milliseconds since 1970 */
		public long timestamp;

		private Playlist playlist;

		/** For a load. */
		public PlaylistLoader()
		{
		}

		/** For saving the playlist given. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			// Always runs and sets RUNNING, even after an earlier cancel.
			state = LoaderState.RUNNING;
			try
			{
				// The time is taken before anything is written, and it is kept in timestamp even
				// if the write then fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				// MODE_PRIVATE replaces an existing file of the same name rather than appending to
				// it.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				// JSON errors are wrapped, so callers only ever catch IOException.
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that cannot be read as a
		 * playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A load that was cancelled before it started returns without opening the file and
			// stays CANCELLED.
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			InputStream in = context.openFileInput(filename);
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				char[] buffer = new char[4096];
				int n;
				// Cancellation is checked after each read of up to 4096 chars. Text read so far is
				// dropped when the load stops.
				while ((n = reader.read(buffer)) != -1 && state != LoaderState.CANCELLED)
					text.append(buffer, 0, n);
			}
			finally
			{
				in.close();
			}
			if (state == LoaderState.CANCELLED)
				return;
			try
			{
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = fromJson(json.getJSONObject("playlist"));
				// The playlist is parsed before the timestamp is read, and playlist is assigned
				// only after both succeed. A file missing either part therefore changes neither
				// field.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// A cancel that arrives during parsing keeps the parsed result but leaves the
				// state CANCELLED.
				if (state != LoaderState.CANCELLED)
					state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				if (state != LoaderState.CANCELLED)
					state = LoaderState.FAILED;
			}
		}

		public Playlist getPlaylist(Context context)
		{
			return (playlist);
		}

		public boolean isCancelled()
		{
			return (state == LoaderState.CANCELLED);
		}

		public boolean isFailed()
		{
			return (state == LoaderState.FAILED);
		}

		public boolean isPending()
		{
			return (state == LoaderState.PENDING);
		}

		public boolean isRunning()
		{
			return (state == LoaderState.RUNNING);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			// org.json drops a key whose value is null, so null fields are missing from the file.
			// fromJson reads them back with opt, which gives null again.
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("imageUrl", playlist.imageUrl);
			json.put("link", playlist.link);
			json.put("ownerClassName", playlist.ownerClassName);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				// The track type round-trips by constant name, through name() here and valueOf in
				// fromJson.
				jsonItem.put("type", item.type.name());
				jsonItem.put("album", item.album);
				jsonItem.put("artist", item.artist);
				jsonItem.put("year", item.year);
				items.put(jsonItem);
			}
			// Shuffle and repeat modes, playback state and the current index are not written, so a
			// loaded playlist starts with their defaults.
			json.put("items", items);
			return (json);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray jsonItems = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < jsonItems.length(); i++)
			{
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				AudioItem item = new AudioItem((String) jsonItem.opt("uri"), (String) jsonItem.opt("title"),
						(String) jsonItem.opt("description"), AudioItem.TrackType.valueOf(jsonItem.getString("type")));
				item.album = (String) jsonItem.opt("album");
				item.artist = (String) jsonItem.opt("artist");
				item.year = (String) jsonItem.opt("year");
				items.add(item);
			}
			Playlist playlist = new Playlist((String) json.opt("id"), (String) json.opt("title"), items);
			playlist.folder = (String) json.opt("folder");
			playlist.description = (String) json.opt("description");
			playlist.author = (String) json.opt("author");
			playlist.imageUrl = (String) json.opt("imageUrl");
			playlist.link = (String) json.opt("link");
			playlist.ownerClassName = (String) json.opt("ownerClassName");
			return (playlist);
		}
	}
}
