/*
 * Draws the theme's list divider before each RecyclerView item whose view holder asks for one:
 * above the item in vertical lists, to its left in horizontal ones. It also reserves space for the
 * divider plus padding. getItemOffsets and the draw methods both ask isDividerVisible, so the
 * reserved gap and the drawn divider agree. A view holder that implements DividerProvider decides
 * for its own item, and any other holder gets showDividerByDefault.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable mDivider;
	private int mOrientation;
	private boolean showDividerByDefault;

	private boolean includeFirst;
	public interface DividerProvider {
		boolean hasDivider();
	}

	/**
	 * Reads the divider drawable from android.R.attr.listDivider in the context's theme. Rejects
	 * any orientation other than LinearLayoutManager.VERTICAL or HORIZONTAL. Both spacings start
	 * as the material_padding dimension, converted to whole pixels.
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
				android.R.attr.listDivider
		});
		mDivider = a.getDrawable(0);
		a.recycle();
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		mOrientation = orientation;
		includeFirst = true;
		dividerSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeSpacing = dividerSpacing;

    }

	/**
	 * Per-item decision used by both the offset and drawing passes, so they stay in sync.
	 */
	private boolean isDividerVisible(View child, RecyclerView parent) {
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);

		if (vh instanceof DividerProvider) {
			return ((DividerProvider) vh).hasDivider();
		}
		return showDividerByDefault;
	}

	private int dividerSpacing;
	private int edgeSpacing;

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		int position = parent.getChildLayoutPosition(view);

		int edgeTop = 0;
		int edgeBottom = 0;
		// With includeFirst set, the top edge padding goes to position 1 rather than 0. The
		// else-if means a single item that is both that position and the last one gets only the
		// top edge. Example: 5 items with includeFirst true gives position 1 the top edge and
		// position 4 the bottom edge.
		if(position == (includeFirst ? 1 : 0)){
			edgeTop = edgeSpacing;
		}
		else if (position == (parent.getAdapter().getItemCount() - 1)){
			edgeBottom = edgeSpacing;
		}

		// Position 0 never gets a divider gap, even if its holder asks for one. Example, vertical
		// with a 2px divider, 16px spacings, includeFirst true, position 1: the top offset is 2 +
		// 16 + 16 = 34 and the bottom is 0.
		if (position > 0 && isDividerVisible(view, parent)) {
			//Add space around divider
			int prev = edgeTop + dividerSpacing;
			int next = edgeBottom + 0;
			if (mOrientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
				// The second set call decides the final rect.
				outRect.set(0, mDivider.getIntrinsicHeight() + prev, 0, next);
			} else {
				outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(mDivider.getIntrinsicWidth() + prev, 0, next, 0);
			}
		} else {
			//No divider but space at edges

			if (mOrientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, edgeTop, 0, edgeBottom);
			} else {
				outRect.set(edgeTop, 0, edgeBottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	private void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();

		int dividerHeight = mDivider.getIntrinsicHeight();
		// Starts at child index 1, so the first attached child never gets a divider drawn. This is
		// a child index, not an adapter position, so it is the first visible row.
		for (int i = 1; i < childCount; i++) {
			final View child = parent.getChildAt(i);

			if (isDividerVisible(child, parent) == false) {
				continue;
			}

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// Adding 0.5f before the cast rounds positive translations to the nearest pixel, so
			// dividers follow items while they animate.
			final int translationY = (int) (child.getTranslationY() + 0.5f);
			// Places the divider directly above the child's top margin, inside the gap reserved by
			// getItemOffsets.
			final int top = child.getTop() - params.topMargin - dividerHeight + translationY;
			int bot = top + dividerHeight;

			mDivider.setBounds(left, top, right, bot);
			mDivider.draw(c);			
		}
	}

	private void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		int dividerWidth = mDivider.getIntrinsicWidth();
		for (int i = 1; i < childCount; i++) {
			final View child = parent.getChildAt(i);

			if (isDividerVisible(child, parent) == false) {
				continue;
			}

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// Same rounding as the vertical case, so dividers follow items sliding horizontally.
			final int translationX = (int) (child.getTranslationX() + 0.5f);
			final int left = child.getLeft() - params.leftMargin - dividerWidth + translationX;
			final int right = left + dividerWidth;

			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
			

		}
	}

}
