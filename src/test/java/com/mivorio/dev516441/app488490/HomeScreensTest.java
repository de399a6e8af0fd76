package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest
{
	@Test
	public void opensEveryScreenListedOnTheHome() throws Exception
	{
		Device device = new Device(Device.STATIONS);
		try
		{
			int count = Device.homeList(Robolectric.buildActivity(HomeActivity.class).setup().get()).getCount();
			for (int position = 0; position < count; position++)
			{
				ActivityController<? extends Activity> screen = device.openFromHome(position);
				RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
				assertTrue(screen.get() + " lists no tracks", list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
				screen.pause().stop().destroy();
			}
		}
		finally
		{
			device.stop();
		}
	}
}
