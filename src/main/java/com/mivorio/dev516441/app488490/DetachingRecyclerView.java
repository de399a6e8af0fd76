package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView subclass which automatically releases the adapter on detach.
 */
public class DetachingRecyclerView extends RecyclerView {
    /**
     * The superclass detach runs first. Passing true to swapAdapter also removes and recycles the
     * current item views, not just the adapter.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter; it is not reattached on window attach.
        swapAdapter(null, true);
    }

}
