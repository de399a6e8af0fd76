/*
 * Checks that the app's launch intent resolves to the home screen, and that tapping each home row
 * starts the screen whose title string equals that row's text. The started screen's short class
 * name, with its leading dot removed and "_activity_title" added, names the string resource to
 * compare with.
 */
package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Test
	public void theLauncherOpensTheHomeWhichOpensEachStationListed()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent launch = home.getPackageManager().getLaunchIntentForPackage(home.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

		// The list is taken as the first child of the content view, so the home layout must have
		// the ListView at its root.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Radio 114309", list.getItemAtPosition(0));
		for (int position = 0; position < list.getCount(); position++)
		{
			list.performItemClick(null, position, position);
			String screen = shadowOf(home).getNextStartedActivity().getComponent().getShortClassName();
			// For example, a short class name of ".Radio114309" gives the resource name
			// "Radio114309_activity_title".
			int title = home.getResources().getIdentifier(screen.substring(1) + "_activity_title", "string", home.getPackageName());
			assertEquals(home.getString(title), list.getItemAtPosition(position));
		}
	}
}
