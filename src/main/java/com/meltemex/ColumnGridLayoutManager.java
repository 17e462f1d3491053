package com.meltemex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Updates the spanCount so that the column width of the grid comes close to a preferred width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Number of columns that should be displayed if available width is near the
     * expected column width.
     */
    protected int spanCount;

    /** The RecyclerView this manager is attached to, if any */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the number of columns to display.
     */
    protected final int computeSpanCount(int suggestedCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return suggestedCount; // Not attached to a window
        }

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: compute the span count again after the next layout pass
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return suggestedCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.hasPreferredGridWidth(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: a preferred width of 1200 px with 3 columns gives a target column width of
            // 400 px.
            int columnWidthPx = DisplayUtils.getPreferredGridWidth(context) / suggestedCount;
            int bestSpanCount = suggestedCount;
            int minDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;

            final int MAX_SPAN_COUNT = 8;
            for (int i = 0; i < MAX_SPAN_COUNT + 1; i++) {
                final int possibleSpanCount = suggestedCount + i;
                final int columnWidth = recyclerViewWidth / possibleSpanCount;
                final int diff = Math.abs(columnWidth - columnWidthPx);
                if (diff < minDiff) {
                    bestSpanCount = possibleSpanCount;
                    minDiff = diff;
                } else if (diff > previousDiff) { // Assume diff lines are convex
                    return bestSpanCount; // abort
                }
                previousDiff = diff;
            }
            suggestedCount = bestSpanCount;
        }

        return suggestedCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<> (recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<> (null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the count that the caller asked for. Recomputations start from it and set only the
        // superclass's count, so a reattach does not raise it again.
        this.spanCount = spanCount;
    }

    /**
     * Sets the span count once the RecyclerView has been laid out
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener  {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Below API 16, only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Sets the superclass's count, as onAttachedToWindow does.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
