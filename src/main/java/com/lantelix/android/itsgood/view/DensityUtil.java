package com.lantelix.android.itsgood.view;

import android.content.Context;

/**
 * dip 與 pixel 的換算
 */
public class DensityUtil {

	/**
	 * Rounds to the nearest pixel, so 10 dip at density 1.5 gives 15.
	 */
	public static int dipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
