package com.cymevo.DangdutGasentraPajampanganOffline;

import android.content.Context;

/**
 * The screen's layout settings, read from resources so that screen sizes can set them.
 */
final class ScreenHelper {

	static boolean isAdaptiveLayout(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_layout);
	}

	/**
	 * @return in pixels, the screen width for which a layout's recommended span count is meant.
	 */
	static int getReferenceWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
