package com.jalvedex.songs.beehits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count is raised so each item's width comes close to a base column width of
 * screen width / span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Updated through setSpanCount, so each recompute starts from the last count applied.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes an optimal span count for a recyclerView assuming that all children are of a constant width
     * */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        int res;

        // If there is no bound recyclerView, what can we do?
        if (recyclerView == null) {
            res = spanCount;
        }

        // If the recyclerView may not be ready yet, we cannot find its width so register a listener and return the default
        else if (recyclerView.getWidth() == 0) {
            // Width is 0 before the first layout. The updater removes itself after one layout pass
            // and recomputes.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            res = spanCount;
        }

        // We have a width for the recyclerView. Now we compute the optimal spanCount.
        else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.isAdaptiveLayout(context)) {
                int recyclerWidth = recyclerView.getWidth();
                // Split the screen into columns. We'll use this as a comparison column width to decide how
                // many columns we want.
                int columnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

                int minOffsetSpanCount = spanCount;
                int minOffsetPoorness = Integer.MAX_VALUE;
                int poorness = Integer.MAX_VALUE;

                // try up to nine increasingly larger spans and keep the one whose item width is closest
                // to the columnWidth computed above
                for (int i = 0; i < 9; i++) {
                    int testSpanCount = spanCount + i;
                    int childWidth = recyclerWidth / testSpanCount;
                    int childOffset = Math.abs(childWidth - columnWidth);

                    boolean improved = childOffset < minOffsetPoorness;
                    if (improved) {
                        minOffsetSpanCount = testSpanCount;
                        minOffsetPoorness = childOffset;
                    }

                    // After we start getting slop, the results can only get worse.
                    else {
                        boolean gettingSlop = childOffset > poorness;

                        if (gettingSlop) {
                            break;
                        }
                    }

                    poorness = childOffset;
                }
                res = minOffsetSpanCount;
            } else {
                res = spanCount;
            }
        }
        return res;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener-removal method was renamed at API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the RecyclerView still has a GridLayoutManager. If the reference has been
            // cleared by then, computeSpanCount returns the current count unchanged.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
