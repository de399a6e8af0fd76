/*
 * Keeps cache entries keyed by track uri in an access-ordered LinkedHashMap, so every get or put
 * moves an entry to the end and the first entry is the least recently used. The setters create an
 * entry on first use through item(), and put() evicts the first entry once the count passes
 * capacity, deleting its downloaded file. write and read keep the entries in order in a binary
 * file, so a map read back has the same recency order. Public methods lock on the map, and merge
 * locks the other map as well.
 */
package com.mivorio.dev516441.app488490;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by track uri, least recently used first. Past its capacity the oldest entry
 * is dropped and its file deleted, which deleteListener hears of. Each change of an entry's state
 * goes to statusListener. The saver, loader and updater write and read it as a file.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String fileName, String filePath, boolean wasFileDeleted);
	}

	/** Holds nothing: with no room, every entry put in is dropped at once. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public TrackInfoLoader.StatusListener statusListener;
	private final int capacity;
	/**
	 * The true argument makes iteration follow access order rather than insertion order, and
	 * eviction in put relies on that.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Android points java.io.tmpdir at the app's cache folder when the app starts, so the map needs
	 * no Context to find it.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/** A file in getDirectory named after the uri's last segment, with the uri's hash before it. */
	public String generatePath(String uri)
	{
		// The hex hash keeps two uris with the same last segment from sharing a file.
		// Integer.toHexString treats a negative hash as unsigned, so the prefix never has a minus
		// sign: a hash of -1 gives ffffffff_song.mp3.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized boolean isKnown(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		// A null or unknown uri gets a fresh entry that is not stored, so callers read an empty
		// path, state NONE and not cached, and the map does not change.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getKey(String uri)
	{
		return isKnown(uri) ? uri : "";
	}

	public synchronized String getPath(String uri)
	{
		return getItem(uri).downloadPath;
	}

	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}

	/**
	 * Unlike the getters, the setters store an entry for an unknown uri, and in a full map that
	 * evicts the oldest entry.
	 */
	public synchronized void setPath(String uri, String path)
	{
		item(uri).downloadPath = path;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		item(uri).cached = downloaded;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	public synchronized void setProgressState(String uri, int progress, CacheItem.CacheState state)
	{
		setProgress(uri, progress);
		setStatus(uri, state);
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState state)
	{
		CacheItem item = item(uri);
		// Only a real change reaches statusListener, so setting the same state twice reports it
		// once.
		if (item.state != state)
		{
			item.state = state;
			if (statusListener != null)
				statusListener.onStatusChanged(uri, state);
		}
	}

	/** The other map's entries are the newer: they replace this map's entries for the same uri. */
	public synchronized void merge(AudioCacheMap other)
	{
		// Locking other as well keeps its entries from changing while they are copied. The same
		// CacheItem objects end up in both maps, and each put may evict this map's oldest entries
		// once it is past capacity.
		synchronized (other)
		{
			for (CacheItem item : other.items.values())
				put(item);
		}
	}

	public synchronized void write(File file) throws IOException
	{
		// Writing to a .tmp file and then renaming it means the target file is replaced only after
		// every entry has been written.
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try
		{
			// The layout is the entry count, then for each entry its fileName, state name, cached
			// flag, downloadPath and progress, in access order. read must take the fields in
			// exactly this order.
			out.writeInt(items.size());
			for (CacheItem item : items.values())
			{
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.downloadPath);
				out.writeInt(item.progress);
			}
		}
		finally
		{
			out.close();
		}
		if (!temp.renameTo(file))
			throw new IOException("Unable to write " + file);
	}

	public static AudioCacheMap read(File file, int capacity) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// Entries are put in file order, so the first entry written is again the least
			// recently used. A file with more entries than capacity drops its oldest entries as it
			// loads, deleting their files.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.downloadPath = in.readUTF();
				item.progress = in.readInt();
				map.put(item);
			}
		}
		catch (IllegalArgumentException e)
		{
			// valueOf throws IllegalArgumentException for a state name that CacheState lacks, and
			// wrapping it in an IOException gives callers a single failure type.
			throw new IOException("Unknown cache state in " + file, e);
		}
		finally
		{
			in.close();
		}
		return map;
	}

	private synchronized CacheItem item(String uri)
	{
		// items.get also marks the entry as just used.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			item.fileName = uri;
			put(item);
		}
		return item;
	}

	private void put(CacheItem item)
	{
		items.put(item.fileName, item);
		// With capacity 0, as in EMPTY, the entry just added is itself the oldest and is removed
		// at once.
		if (items.size() <= capacity)
			return;
		Iterator<CacheItem> iterator = items.values().iterator();
		CacheItem eldest = iterator.next();
		iterator.remove();
		File file = new File(eldest.downloadPath);
		// An entry with no download path, or whose file is already gone, is dropped without
		// touching the disk or the listener.
		if (eldest.downloadPath.length() > 0 && file.exists())
		{
			boolean deleted = file.delete();
			if (deleteListener != null)
				deleteListener.onFileDeleted(eldest.fileName, eldest.downloadPath, deleted);
		}
	}
}
