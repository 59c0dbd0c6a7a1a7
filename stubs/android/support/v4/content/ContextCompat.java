/*
 * Stand-in for the Android support library's ContextCompat (v26 or later), which no registry here
 * serves: hands startForegroundService on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

	public static void startForegroundService(Context context, Intent intent) {
		context.startForegroundService(intent);
	}
}
