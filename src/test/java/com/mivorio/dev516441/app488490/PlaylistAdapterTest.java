/*
 * Binds a three-track playlist and a prepared cache state through PlaylistAdapter into a
 * RecyclerView. It then checks each row's title, description, state text and activated flag, and
 * checks that a tap and a context menu request reach the two callbacks with the row index. The
 * cache is registered under "audio_cache.dat" only while the list is measured and laid out, and
 * the rows still show its states afterwards, so binding reads the cache then. It is cleared right
 * after so that later tests do not see it.
 */
package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	@Test
	public void rowsShowEachTrackWithItsStateAndPassTapsAndLongPressesByIndex()
	{
		Application context = RuntimeEnvironment.getApplication();
		context.setTheme(R.style.AppTheme);
		Playlist playlist = new Playlist("id", "title", Arrays.asList(
				new AudioItem("http://localhost/1", "One", "First", AudioItem.TrackType.FILE),
				new AudioItem("http://localhost/2", "Two", "Second", AudioItem.TrackType.FILE),
				new AudioItem("http://localhost/3", "Three", "Third", AudioItem.TrackType.FILE)));
		// Index 1 is current, so only the second row is expected to be activated.
		playlist.setCurrentIndex(1);
		// Track 1 is marked downloaded ("In cache") and track 2 PLAYING ("Playing"). Track 3 has
		// no entry, so its state text is empty and its expected string ends in a space.
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setDownloaded("http://localhost/1", true);
		cache.setStatus("http://localhost/2", CacheItem.CacheState.PLAYING);
		AudioCacheService.putCache("audio_cache.dat", cache);
		final List<String> calls = new ArrayList<>();

		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new PlaylistAdapter(context, index -> calls.add("tap " + index),
				(menu, index) -> calls.add("menu " + index), playlist, R.layout.audio_list_row_radio114309));
		// A fixed 480 by 800 measure and layout makes the RecyclerView create and bind its rows;
		// without it getChildAt would have no rows to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		AudioCacheService.putCache("audio_cache.dat", null);

		String[] expected = { "One First In cache", "Two Second Playing", "Three Third " };
		for (int index = 0; index < 3; index++)
		{
			View row = list.getChildAt(index);
			assertEquals(expected[index], ((TextView) row.findViewById(R.id.row_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.row_description)).getText() + " "
					+ ((TextView) row.findViewById(R.id.row_state)).getText());
			assertEquals(index == 1, row.isActivated());
		}
		list.getChildAt(2).performClick();
		// The long press path is driven by calling the row's context menu listener directly with a
		// null menu, so the adapter's listener must pass that menu on to the callback without
		// using it.
		shadowOf(list.getChildAt(0)).getOnCreateContextMenuListener().onCreateContextMenu(null, list.getChildAt(0), null);
		// The order of the calls is checked as well as their content: the tap on row 2 comes
		// before the menu on row 0.
		assertEquals(Arrays.asList("tap 2", "menu 0"), calls);
	}
}
