/*
 * Checks that ScrimInsetsFrameLayout, once it is given system window insets, draws its scrim
 * drawable over each inset strip. It also checks that without an insetForeground attribute the
 * layout stays a view that does not draw. The layout is built in a live activity and sized 100 by
 * 200 before any insets are applied.
 */
package com.mivorio.dev516441.app488490;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsFrameLayoutTest
{
	/**
	 * Records the bounds seen by each draw call instead of painting, so the test can read where
	 * the layout placed the scrim.
	 */
	static class RecordingDrawable extends ColorDrawable
	{
		final List<Rect> drawn = new ArrayList<>();

		@Override
		public void draw(Canvas canvas)
		{
			drawn.add(new Rect(getBounds()));
		}
	}

	private ScrimInsetsFrameLayout layout(boolean withScrim)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the presence of insetForeground decides whether the layout gets a scrim.
		AttributeSet attrs = withScrim
				? Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build()
				: Robolectric.buildAttributeSet().build();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 200);
		return layout;
	}

	@Test
	public void drawsTheScrimOverEachInset() throws Exception
	{
		ScrimInsetsFrameLayout layout = layout(true);
		// The insets are left 5, top 24, right 10 and bottom 48.
		layout.fitSystemWindows(new Rect(5, 24, 10, 48));
		assertFalse(layout.willNotDraw());

		RecordingDrawable scrim = new RecordingDrawable();
		Field field = ScrimInsetsFrameLayout.class.getDeclaredField("scrimDrawable");
		field.setAccessible(true);
		// scrimDrawable is private, so reflection swaps in the recorder after the insets are set
		// and before draw.
		field.set(layout, scrim);
		layout.draw(new Canvas());

		// The strips are expected in the order top, bottom, left, right. The top strip spans rows
		// 0 to 24 across the full width, and the bottom strip starts at 200 - 48 = 152. The left
		// strip is 5 wide between 24 and 152, and the right strip starts at 100 - 10 = 90.
		assertEquals(new Rect(0, 0, 100, 24), scrim.drawn.get(0));
		assertEquals(new Rect(0, 152, 100, 200), scrim.drawn.get(1));
		assertEquals(new Rect(0, 24, 5, 152), scrim.drawn.get(2));
		assertEquals(new Rect(90, 24, 100, 152), scrim.drawn.get(3));
	}

	@Test
	public void drawsNothingWithoutAScrim()
	{
		ScrimInsetsFrameLayout layout = layout(false);
		// fitSystemWindows returns true even without a scrim, yet willNotDraw stays set.
		assertTrue(layout.fitSystemWindows(new Rect(0, 24, 0, 0)));
		assertTrue(layout.willNotDraw());
	}
}
