/*
 * Stand-in for the Android support library's v7 PreferenceViewHolder, which no registry here serves:
 * holds the view that a preference is bound to.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
	private final View itemView;

	PreferenceViewHolder(View itemView) {
		this.itemView = itemView;
	}

	public View findViewById(int id) {
		return itemView.findViewById(id);
	}
}
