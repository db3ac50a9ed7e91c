package com.meldetec.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    /**
     * These constructors only pass their arguments to RecyclerView.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int initStyle) {
        super(context, attrs, initStyle);
    }

    /**
     * Detaches the adapter so that it and its views are not kept alive by this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the views already shown, so none of them stay
        // attached after detach.
        swapAdapter(null, true);
    }
}
