/*
 * Checks two widgets. ColumnGridLayoutManager keeps its given span count until its RecyclerView
 * has been laid out, then fits the count to the width, measured against ScreenHelper's reference
 * width. CustomCheckboxPreference lets its title wrap, where a plain CheckBoxPreference keeps it
 * on one line.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * Starts with 2 columns. The width given to the content view decides what the manager computes
	 * after layout.
	 */
	private ColumnGridLayoutManager showGrid(int width) {
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(layoutManager);
		activity.setContentView(recycler, new ViewGroup.LayoutParams(width, 100));
		return layoutManager;
	}

	@Test
	public void columnGridWaitsForLayoutThenFitsColumnsToWidth() {
		int reference = ScreenHelper.getReferenceWidth(activity);
		ColumnGridLayoutManager wide = showGrid(2 * reference);
		// No layout has happened before the main looper runs, so the count is still 2. Afterwards,
		// twice the reference width gives 4.
		assertEquals(2, wide.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, wide.getSpanCount());

		RecyclerView recycler = wide.recyclerView.get();
		// Detaching the same RecyclerView and attaching it again keeps 4 columns, because its
		// width has not changed.
		activity.setContentView(new FrameLayout(activity));
		activity.setContentView(recycler, recycler.getLayoutParams());
		assertEquals(4, wide.getSpanCount());

		// At exactly the reference width, the count stays at 2.
		ColumnGridLayoutManager asWide = showGrid(reference);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, asWide.getSpanCount());
	}

	@Test
	public void spanCountIsNearestColumnWidthAndStopsOnceDifferenceGrows() {
		ColumnGridLayoutManager layoutManager = showGrid(100);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView recycler = layoutManager.recyclerView.get();
		int reference = ScreenHelper.getReferenceWidth(activity);
		// Expected counts for a recommended count of 2: 1.5 times the reference gives 3, 10/9
		// gives 2, half gives 2 and ten times gives 10.
		int[][] widthAndCount = {{reference * 3 / 2, 3}, {reference * 10 / 9, 2}, {reference / 2, 2}, {reference * 10, 10}};
		for (int[] row : widthAndCount) {
			recycler.layout(0, 0, row[0], 100);
			// computeSpanCount is called directly after each layout, so each width is checked
			// without running the looper.
			assertEquals("width " + row[0], row[1], layoutManager.computeSpanCount(2));
		}
	}

	@Test
	public void customCheckboxTitleWrapsOntoSeveralLines() {
		CustomCheckboxPreference custom = new CustomCheckboxPreference(activity);
		CheckBoxPreference plain = new CheckBoxPreference(activity);
		custom.setTitle("Download the whole playlist for listening offline");
		plain.setTitle("Download the whole playlist for listening offline");

		View customView = custom.getView(null, new FrameLayout(activity));
		View plainView = plain.getView(null, new FrameLayout(activity));
		// The custom title is not single-line, so a long title can wrap. The plain preference's
		// title stays single-line.
		assertFalse(((TextView) customView.findViewById(android.R.id.title)).isSingleLine());
		assertTrue(((TextView) plainView.findViewById(android.R.id.title)).isSingleLine());
	}
}
