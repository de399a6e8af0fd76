/*
 * Exercises how Playlist moves its current index. Advance is checked under each repeat mode,
 * previous is checked wrapping, and shuffle is checked to visit every track once before advance
 * reports the end.
 */
package com.mivorio.dev516441.app488490;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Expands parallel arrays of uris, titles, descriptions and types; the first track is a live
	 * stream and the other two are files.
	 */
	private static Playlist threeTracks()
	{
		String[] files = {"http://localhost/1", "http://localhost/2", "http://localhost/3"};
		return (new Playlist.PlaylistExpander("id", "title").expand(files, files, files,
				new String[] {"LIVE_STREAM", "FILE", "FILE"}).build());
	}

	@Test
	public void advanceFollowsTheRepeatModeOnlyWhenAutomatic()
	{
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// No repeat mode has been set yet, so an automatic advance from the last track returns
		// false and leaves the index at 2.
		assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		// A manual advance ignores ONE_TRACK and wraps from 2 to 0; previous then wraps from 0
		// back to 2.
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceBeforeTheEnd()
	{
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<Integer>();
		// Every advance that returns true must land on an index not yet played. The loop therefore
		// ends only after all three indexes have been added once.
		while (playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
			assertTrue(played.add(playlist.getCurrentIndex()));
		assertEquals(3, played.size());
	}
}
