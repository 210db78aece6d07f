/*
 * Extends GridLayoutManager so that on tablets the column count follows the RecyclerView's width.
 * When attached, it recomputes the count from the last requested span count; if the view has no
 * width yet, a one-shot global layout listener repeats the computation after layout. Results go
 * through super.setSpanCount, so the requested count stays the base of every later computation.
 */
package com.valrelio.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount. It is the base for each recomputation, whose
     * result is set past it.
     */
    protected int spanCount;
    /**
     * Holds the attached view weakly and is cleared on detach, so the manager doesn't keep the
     * view alive; while it is empty, computeSpanCount returns its input.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Expects a positive count. On a tablet, the target column width is the screen width divided
     * by that count, and counts from it up to 8 higher are tried; the search stops once the gap
     * starts growing. Example: a 1200 screen, count 3 and a 1600 view give a target of 400; 3
     * columns are 533 wide (gap 133), 4 are 400 (gap 0) and 5 are 320 (gap 80, rising), so 4 is
     * returned.
     */
    protected final int computeSpanCount( int defaultSpanCount ) {

        RecyclerView recyclerView = recyclerRef.get();
        if ( recyclerView == null )
            return defaultSpanCount;

        // A width of 0 means the view isn't laid out yet, so the default is used now and a
        // listener retries after layout.
        if ( recyclerView.getWidth() == 0 ) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountUpdater( recyclerView ) );
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if ( ScreenUtils.isTablet( context ) ) {

            final int recyclerWidth = recyclerView.getWidth();
            final int cellWidth = ScreenUtils.getScreenWidth( context ) / defaultSpanCount;

            // try up to 9 column counts, keeping the one whose column width is closest to cellWidth
            int bestCount = defaultSpanCount;
            int bestDelta = Integer.MAX_VALUE;
            int prevDelta = Integer.MAX_VALUE;
            for ( int extra = 0; extra < 9; extra++ ) {
                int count = defaultSpanCount + extra;
                int delta = Math.abs( recyclerWidth / count - cellWidth );
                if ( delta < bestDelta ) {
                    bestCount = count;
                    bestDelta = delta;
                } else if ( delta > prevDelta ) {
                    return bestCount;
                }
                prevDelta = delta;
            }
            return bestCount;
        }
        else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow( RecyclerView view ) {

        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>( view );
        // Calls super directly so the computed count doesn't overwrite spanCount; otherwise each
        // attach would start from the enlarged count.
        super.setSpanCount( computeSpanCount(spanCount) );
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {

        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>( null );
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
        implements  ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater( RecyclerView view ) {

            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first, so it runs once; the removal method has a
            // different name below API level 16.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
