package com.obsaTec;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A layout manager that adapts grid span count to the current device
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Held weakly so this layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Attach the view so we can retrieve its width to calculate the span count
        this.recyclerView = new WeakReference<>(recyclerView);

        // The computed count goes to the superclass only, so spanCount stays the base count
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Calculate the span count; on tablets pick the span count whose column width is
     * closest to the screen width divided by the base span count
     *
     * @param spanCount the base span count
     * @return the span count that is appropriate
     */
    protected final int calculateSpanCount(int spanCount) {

        RecyclerView recyclerView = this.recyclerView.get();

        if(recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view has not been laid out yet. The base count is used until the
        // listener recalculates after layout.
        if(recyclerView.getWidth() == 0) {
            // View not laid out yet, therefore can't measure
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if(ScreenUtils.isTablet(context)) {

            // In dp, like the desired width
            int width = (int) (recyclerView.getWidth() / context.getResources().getDisplayMetrics().density);

            // Desired width of each column
            int desiredColumnWidth = ScreenUtils.getScreenWidthDp(context) / spanCount;

            // Spans count added to base amount
            int addtlSpanCount = 0;

            // Smallest difference found so far between a column width and the desired width
            int bestColumnWidthDiff = Integer.MAX_VALUE;

            // Span count with the smallest difference
            int bestSpanCount = spanCount;

            // Difference for the previously tried span count
            int prevColumnWidthDiff = Integer.MAX_VALUE;

            // Try up to 9 span counts, stopping once the columns move away from the desired width
            while (addtlSpanCount < 9) {
                // Candidates run from spanCount to spanCount + 8. Example: width 1200 and desired
                // 250. Count 3 gives 400 (diff 150), 4 gives 300 (diff 50), 5 gives 240 (diff 10),
                // and 6 gives 200 (diff 50, rising), so the result is 5.
                int candidateSpanCount = spanCount + addtlSpanCount;
                int columnWidthDiff = Math.abs(width / candidateSpanCount - desiredColumnWidth);

                // The strict comparison means a tie keeps the smaller span count.
                if(columnWidthDiff < bestColumnWidthDiff) {
                    bestSpanCount = candidateSpanCount;
                    bestColumnWidthDiff = columnWidthDiff;
                } else if(columnWidthDiff > prevColumnWidthDiff) {
                    return bestSpanCount;
                }

                addtlSpanCount++;
                prevColumnWidthDiff = columnWidthDiff;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // Remove this listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the relayout triggered by setSpanCount does not call this
                // listener again. If the width is still 0, calculateSpanCount registers a new
                // listener.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
