/*
 * Reads the screen's density in dpi and its size class from the context's resources.
 */
package com.ixvarex;

import android.content.Context;
import android.content.res.Configuration;

final class QuMiDisplayMetricsUtil {
	private final Context context;

	QuMiDisplayMetricsUtil(Context context) {
		this.context = context;
	}

	int getScreenDensity() {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	int getScreenLayoutSize() {
		// The mask keeps only the size bits, one of the SCREENLAYOUT_SIZE_ values.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
