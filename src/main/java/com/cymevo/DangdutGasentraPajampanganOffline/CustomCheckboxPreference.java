/*
 * A checkbox preference that binds like the support library's CheckBoxPreference, except that
 * afterwards it lets the title text wrap over several lines instead of staying on one.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The title is found by the platform id android.R.id.title; if the bound layout has no
		// such view, the binding is left unchanged.
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}

}
