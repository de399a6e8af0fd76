/*
 * Paints a drawable over the strips of this RelativeLayout that are covered by system window
 * insets, on top of the children. The drawable is the first attribute of the
 * ScrimInsetsFrameLayout styleable. fitSystemWindows records the insets, turns drawing on only
 * when a drawable exists, and asks for a redraw. draw then fills the top, bottom, left and right
 * bands.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	/**
	 * Set only by fitSystemWindows, and draw does nothing while it is still null.
	 */
	private Rect insets;
	private Drawable scrimDrawable;
	private OnInsetsCallback insetsCallback;
	/**
	 * Shared by the four bands on every frame, so draw makes no new objects.
	 */
	private Rect scrimBounds = new Rect();

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs, defStyle);
	}

	private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		scrimDrawable = a.getDrawable(0);
		a.recycle();

		// Drawing begins disabled, and fitSystemWindows enables it once insets arrive and a
		// drawable exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Adding the scroll offset back pins the bands to the visible edges instead of the
			// scrolled content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copies the incoming insets, and returning true reports them consumed by this view.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view listens to the drawable only while attached; the callback is removed again on
		// detach.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public static interface OnInsetsCallback {
	}
}
