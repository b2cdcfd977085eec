/*
 * Converts between dp and pixels by multiplying or dividing by the display density of the context.
 */
package com.brasavel.utils;

import android.content.Context;

public class PxUtil {

	public static float dpToPx(Context context, int i) {
		return i * context.getResources().getDisplayMetrics().density;
	}

	public static float pxTodp(Context context, int i) {
		return i / context.getResources().getDisplayMetrics().density;
	}

}
