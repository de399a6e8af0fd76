/*
 * Test-shaped entry point that builds a Device over the stub stations and opens the home. When a
 * station name is given, it taps home entries one by one until that screen opens, then starts its
 * first track and prints every visible text.
 */
package com.mivorio.dev516441.app488490;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what it shows (not one of the tests: surefire's
 * patterns leave it out):
 *
 *   mvn -B -q test -Dtest=AppRunner                          the home
 *   mvn -B -q test -Dtest=AppRunner -Dstation=Radio114309    that screen, opened from the home,
 *                                                            once its first track plays
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner
{
	@Test
	public void run() throws Exception
	{
		String station = System.getProperty("station", "");
		Device device = new Device(Device.STATIONS);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity shown = home;
		ListView stations = Device.homeList(home);
		// The loop runs only when a station is named; each try opens a new home through
		// openFromHome, and a screen of the wrong class is finished before the next position is
		// tried.
		for (int position = 0; position < stations.getCount() && !station.isEmpty(); position++)
		{
			shown = device.openFromHome(position).get();
			if (shown.getClass().getSimpleName().equals(station))
				break;
			shown.finish();
		}
		// With no match, shown is the last screen opened, so the name check fails here.
		if (!shown.getClass().getSimpleName().equals(station) && !station.isEmpty())
			throw new IllegalArgumentException("The home lists no " + station);
		if (shown != home)
		{
			RecyclerView list = (RecyclerView) shown.findViewById(R.id.recycler);
			// Tapping the first row asks for playback; device.run then runs the services that tap
			// started.
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			device.run();
		}
		System.out.println("--- " + shown.getClass().getSimpleName() + " shows:");
		for (String text : Device.shownTexts(shown.getWindow().getDecorView(), new ArrayList<String>()))
			System.out.println(text);
		device.stop();
	}
}
