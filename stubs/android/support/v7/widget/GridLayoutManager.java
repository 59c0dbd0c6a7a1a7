/*
 * Stand-in for the Android support library's v7 GridLayoutManager, which no registry here serves:
 * a layout manager that keeps its span count, set from its constructor as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount) {
		setSpanCount(spanCount);
	}

	/**
	 * Unlike the real one, accepts counts below 1.
	 */
	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return spanCount;
	}
}
