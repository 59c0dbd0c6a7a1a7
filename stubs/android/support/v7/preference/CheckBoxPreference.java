/*
 * Stand-in for the Android support library's v7 CheckBoxPreference, which no registry here serves:
 * hands on to the framework's android.preference.CheckBoxPreference, and calls onBindViewHolder with
 * a holder around each view that the framework binds.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	public CheckBoxPreference(Context context) {
		super(context);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		onBindViewHolder(new PreferenceViewHolder(view));
	}

	public void onBindViewHolder(PreferenceViewHolder holder) {
	}
}
