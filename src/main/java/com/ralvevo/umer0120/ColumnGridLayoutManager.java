package com.ralvevo.umer0120;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In ColumnGridLayoutManager, span count is based on the number of columns defined by the
 * application, and the size of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Held weakly so this manager does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int columns) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return columns;
        }

        // column counter can only be called when view has been laid out
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                  .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columns;
        }

        Context context = recyclerView.getContext();


        /*
        * optimalTileWidth is calculated as follows:
        *
        * OTW = SW / C,  where
        *
        * OTW (optimalTileWidth) denotes the ideal pixel width for tiles
        * SW (screenWidth) denotes the width of the screen in pixels
        * C (columns) denotes the number of columns to span
        *
        */
        if (ScreenUtils.isLandscape(context)) {
            // evaluate most optimal span count for current screen dimensions
            final int screenWidth = recyclerView.getWidth();
            // columns must be positive, or this division fails.
            final int optimalTileWidth = ScreenUtils.getScreenWidth(context) / columns;
            int optimalColumns = columns;
            int minDiff = Integer.MAX_VALUE;
            // difference of the previous candidate
            int prevDiff = Integer.MAX_VALUE;
            final int maxExtraColumns = 8; // try up to +8 optional columns
            for (int i = 0; i <= maxExtraColumns; i++) {
                int extraColumns = columns + i;
                // Example: screen 1920, view 1800, columns 3 gives an optimal width of 640. Three
                // columns give 600 (diff 40). Four give 450 (diff 190), which is worse than
                // before, so the search stops and 3 is kept.
                int tileWidth = screenWidth / extraColumns;
                int diff = Math.abs(tileWidth - optimalTileWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    optimalColumns = extraColumns;
                } else if (diff > prevDiff) {
                    // diff is not improving, abort search
                    break;
                }
                prevDiff = diff;
            }
            return optimalColumns;
        } else {
            // keep the requested column count
            return columns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The input is the last span count set, not the count first requested in the constructor.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once detached, computeSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener
          implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from JELLY_BEAN on. The listener
                // removes itself so it runs only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                  .setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }
}
