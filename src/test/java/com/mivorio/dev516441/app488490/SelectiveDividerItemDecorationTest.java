/*
 * Tests SelectiveDividerItemDecoration. It draws a divider only before rows whose view holder
 * reports hasDivider, and it adds item offsets for the divider and for a material_padding gap at
 * the list's edges. A four-row RecyclerView of 40 by 40 TextViews alternates rows without and with
 * a divider. A recording drawable with intrinsic size 3 by 7 replaces the decoration's divider, so
 * both drawn bounds and offsets can be checked in pixels. Both vertical and horizontal
 * orientations are covered, along with rejection of any other value.
 */
package com.mivorio.dev516441.app488490;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest
{
	/**
	 * The intrinsic width 3 and height 7 are the thicknesses the decoration gives horizontal and
	 * vertical dividers. Draw only records the bounds.
	 */
	static class RecordingDrawable extends ColorDrawable
	{
		final List<Rect> drawn = new ArrayList<>();

		@Override
		public int getIntrinsicWidth()
		{
			return 3;
		}

		@Override
		public int getIntrinsicHeight()
		{
			return 7;
		}

		@Override
		public void draw(Canvas canvas)
		{
			drawn.add(new Rect(getBounds()));
		}
	}

	/**
	 * Implementing DividerProvider lets the decoration ask each row's holder whether it wants a
	 * divider; the flag is set when the row is bound.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider
	{
		boolean divider;

		Holder(View view)
		{
			super(view);
		}

		@Override
		public boolean hasDivider()
		{
			return divider;
		}
	}

	// Rows 1 and 3 ask for a divider; rows 0 and 2 do not.
	private RecyclerView layOut(SelectiveDividerItemDecoration decoration, int orientation) throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
		recycler.setAdapter(new RecyclerView.Adapter<Holder>()
		{
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				TextView view = new TextView(parent.getContext());
				view.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
				return new Holder(view);
			}

			@Override
			public void onBindViewHolder(Holder holder, int position)
			{
				holder.divider = position % 2 == 1;
			}

			@Override
			public int getItemCount()
			{
				return 4;
			}
		});
		recycler.addItemDecoration(decoration);
		// A 1000 by 1000 area leaves room for all four rows, so every row is laid out and
		// getChildAt(index) matches the adapter position.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 1000);
		return recycler;
	}

	private SelectiveDividerItemDecoration decoration(int orientation, RecordingDrawable divider) throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
		// mDivider is private, so reflection replaces it with the recorder.
		Field field = SelectiveDividerItemDecoration.class.getDeclaredField("mDivider");
		field.setAccessible(true);
		field.set(decoration, divider);
		return decoration;
	}

	@Test
	public void drawsDividersOnlyAboveRowsThatAskForOne() throws Exception
	{
		RecordingDrawable divider = new RecordingDrawable();
		RecyclerView recycler = layOut(decoration(LinearLayoutManager.VERTICAL, divider), LinearLayoutManager.VERTICAL);

		recycler.getItemDecorationAt(0).onDraw(new Canvas(), recycler, new RecyclerView.State());

		assertEquals(2, divider.drawn.size());
		// Each divider ends at the top of its row: the bounds' top is the row's top minus 7, the
		// drawable's intrinsic height.
		assertEquals(recycler.getChildAt(1).getTop() - 7, divider.drawn.get(0).top);
		assertEquals(recycler.getChildAt(3).getTop() - 7, divider.drawn.get(1).top);
		assertEquals(7, divider.drawn.get(0).height());
	}

	@Test
	public void offsetsLeaveRoomForDividerAndEdges() throws Exception
	{
		RecyclerView recycler = layOut(decoration(LinearLayoutManager.VERTICAL, new RecordingDrawable()), LinearLayoutManager.VERTICAL);
		SelectiveDividerItemDecoration decoration = (SelectiveDividerItemDecoration) recycler.getItemDecorationAt(0);
		int spacing = recycler.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		Rect out = new Rect();

		// out is reused across calls. getItemOffsets must therefore set all four sides, because
		// zeros are expected after a call that gave non-zero values.
		decoration.getItemOffsets(out, recycler.getChildAt(0), recycler, new RecyclerView.State());
		assertEquals(new Rect(0, 0, 0, 0), out);
		// Row 1 takes the leading edge gap as well as its divider.
		decoration.getItemOffsets(out, recycler.getChildAt(1), recycler, new RecyclerView.State());
		// The top offset is 7 for the divider, plus spacing as the gap beside it, plus spacing for
		// the leading edge.
		assertEquals(new Rect(0, 7 + spacing + spacing, 0, 0), out);
		decoration.getItemOffsets(out, recycler.getChildAt(2), recycler, new RecyclerView.State());
		assertEquals(new Rect(0, 0, 0, 0), out);
		decoration.getItemOffsets(out, recycler.getChildAt(3), recycler, new RecyclerView.State());
		// Row 3 is the last row. Its top offset is 7 + spacing for its divider, and it takes
		// spacing at the bottom as the trailing edge.
		assertEquals(new Rect(0, 7 + spacing, 0, spacing), out);
	}

	@Test
	public void horizontalDividerIsAsWideAsTheDrawable() throws Exception
	{
		RecordingDrawable divider = new RecordingDrawable();
		RecyclerView recycler = layOut(decoration(LinearLayoutManager.HORIZONTAL, divider), LinearLayoutManager.HORIZONTAL);

		// In horizontal orientation, rows 1 and 3 again get dividers, and each is as wide as the
		// intrinsic width 3.
		recycler.getItemDecorationAt(0).onDraw(new Canvas(), recycler, new RecyclerView.State());

		assertEquals(2, divider.drawn.size());
		assertEquals(3, divider.drawn.get(0).width());
	}

	/**
	 * LinearLayoutManager defines only HORIZONTAL (0) and VERTICAL (1), so 5 must make the
	 * constructor throw.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void refusesUnknownOrientation() throws Exception
	{
		new SelectiveDividerItemDecoration(Robolectric.buildActivity(Activity.class).setup().get(), null, 5);
	}
}
