package com.obsaTec;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView subclass that releases its adapter upon being detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after the superclass detach; once detached the adapter is null, so a reattached view
     * shows nothing until a new adapter is set.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter and its ViewHolders once the view is detached
        swapAdapter(null, true);
    }
}
