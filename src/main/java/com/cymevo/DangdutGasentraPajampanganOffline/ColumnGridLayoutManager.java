package com.cymevo.DangdutGasentraPajampanganOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Held weakly so the layout manager does not keep a detached RecyclerView alive. Until attach,
	 * get() returns null and computeSpanCount falls back to the base count.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The base count is stored here, while computed counts go through super.setSpanCount so
		// they never overwrite it.
		this.spanCount = spanCount;
	}

	/**
	 * Called when {@link RecyclerView} is attached to the window.
	 *
	 * <p>The span count is recalculated from the {@link RecyclerView}'s width, starting
	 * from {@link #spanCount}.
	 *
	 * If the {@link RecyclerView}'s width is zero, the span count is set with the original value
	 * from {@link #spanCount}.
	 * </p>
	 *
	 * @param view the attached {@link RecyclerView}.
	 */
	@Override
	public void onAttachedToWindow(final RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<>(view);
		// Uses super so the base count stays intact and repeated attaches start from it again.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	/**
	 * Called when {@link RecyclerView} is detached from the window.
	 *
	 * @param view the detached {@link RecyclerView}.
	 */
	@Override
	public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<>(null);
	}

	/**
	 * Calculates the number of span counts by using the target column width and
	 * the {@link RecyclerView}'s width.
	 *
	 * @param recommendedSpanCount the base span count
	 * @return return the calculated span count, or the base span count
	 */
	protected final int computeSpanCount(final int recommendedSpanCount) {
		final RecyclerView recycler = recyclerView.get();

		if (recycler == null) return recommendedSpanCount;
		// Before the first layout the width is zero, so the base count is used until the listener
		// recomputes.
		if (recycler.getWidth() == 0) {
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountLayoutListener(recycler));
			return recommendedSpanCount;
		}

		final Context context = recycler.getContext();
		if (ScreenHelper.isAdaptiveLayout(context)) {
			final int recyclerWidth = recycler.getWidth();
			// A zero base count would divide by zero here.
			final int targetWidth = ScreenHelper.getReferenceWidth(context) / recommendedSpanCount;
			int previousDiff = Integer.MAX_VALUE;
			int lowestDiff = Integer.MAX_VALUE;
			// The result is never below the base count and never above base plus eight. Example:
			// reference 1200, base 3 gives a target of 400; at width 1800, sizes 3 to 6 give diffs
			// 200, 50, 40, 100, so 5 is returned.
			int bestSize = recommendedSpanCount;
			// try up to nine span counts and keep the one whose column width is closest to the target
			for (int size = recommendedSpanCount; size < recommendedSpanCount + 9; size++) {
				final int spanWidth = recyclerWidth / size;
				int diff = Math.abs(spanWidth - targetWidth);
				if (diff < lowestDiff) {
					lowestDiff = diff;
					bestSize = size;
				} else if (diff > previousDiff) {
					// the difference grows again, so the best fit has been passed
					return bestSize;
				}
				previousDiff = diff;
			}
			return bestSize;
		}

		return recommendedSpanCount;
	}

	/**
	 * A global layout listener for calculating the span count. It will query the
	 * {@link RecyclerView}'s width after global layout, then update the span count, and
	 * removed the listener.
	 * Since the listener will be removed after the global layout, the span count calculation
	 * will only be done once during the {@link RecyclerView} initialization.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		/**
		 * The constructor of the {@link SpanCountLayoutListener}.
		 *
		 * @param recyclerView the {@link RecyclerView} where the global layout needs to be monitored.
		 */
		public SpanCountLayoutListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Below Android 16 only the deprecated method is available.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// Removed before recomputing, because computeSpanCount registers a new listener if
				// the width is still zero.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The width is known now, so the span count can be updated.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
