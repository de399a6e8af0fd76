package com.mivorio.dev516441.app488490;

import android.text.TextUtils;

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

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** the play order: indexes into items, shuffled when shuffleMode is SHUFFLE */
	private int[] order;
	private ShuffleMode orderMode;

	public Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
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
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return (true);
		int[] playOrder = getOrder();
		int next = positionOf(playOrder, currentIndex) + 1;
		if (next >= playOrder.length)
		{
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
		int prev = positionOf(playOrder, currentIndex) - 1;
		if (prev < 0)
			prev = playOrder.length - 1;
		currentIndex = playOrder[prev];
	}

	private int[] getOrder()
	{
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
}
