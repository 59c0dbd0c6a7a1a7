/*
 * Stand-in for the Android support library's v7 RecyclerView, which no registry here serves: a view
 * group that holds a LayoutManager and tells it when the view is attached to and detached from a window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
	private final Recycler recycler = new Recycler();
	private LayoutManager layout;

	public RecyclerView(Context context) {
		super(context);
	}

	public void setLayoutManager(LayoutManager layout) {
		this.layout = layout;
	}

	public LayoutManager getLayoutManager() {
		return layout;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (layout != null) layout.onAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (layout != null) layout.onDetachedFromWindow(this, recycler);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public static abstract class LayoutManager {
		public void onAttachedToWindow(RecyclerView view) {
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
		}
	}

	public static final class Recycler {
	}
}
