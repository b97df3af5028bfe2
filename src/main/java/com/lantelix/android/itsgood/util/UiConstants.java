/*
 * Shared constants for the screens: activity names, limited route ids, two hour values, background
 * and speed icons, a speed format and speed thresholds, all set when the class loads.
 */
package com.lantelix.android.itsgood.util;

import com.lantelix.itsgood.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 常數存放的class
 */
public class UiConstants {
	public static final String[] activityNames = new String[] { "RealTimeTrafficActivity", 
		"SearchMEActivity", "TravelTimeActivity", "NearNodeActivity", "TrafficEventActivity", "DotAdActivity" };
	/**
	 * Three route ids added in the static block; the reference is final, but the list itself can
	 * still be changed by callers.
	 */
	public static final ArrayList<String> limitedRoutes = new ArrayList<String>();
	static {
		limitedRoutes.add("F64");
		limitedRoutes.add("F68");
		limitedRoutes.add("F72");
	}
	/**
	 * Two hour values; backgroundIcons likewise holds two entries, a day image and a night image.
	 */
	public static final int[] dayHours = new int[] { 6, 19 };
	public static final int[] backgroundIcons = new int[] { R.drawable.background_day, R.drawable.background_night };
	/**
	 * Formats with exactly one decimal place, so 72.46 gives "72.5" and 80 gives "80.0".
	 * DecimalFormat is not synchronized, so concurrent use of this one shared instance needs
	 * outside locking.
	 */
	public static final DecimalFormat speedFormat = new DecimalFormat("0.0");
	/**
	 * Two rows of five descending values, each row ending in 1 and -100; each row has as many
	 * entries as speedIconsLeft and speedIconsRight.
	 */
	public static int[][] speedLimits = new int[][] {  
		{80, 60, 40, 1, -100},
		{75, 55, 35, 1, -100}
	};
	/**
	 * The left and right icon sets use the same color order, green, yellow, orange, red, gray, so
	 * one index picks the same color on either side.
	 */
	public static int[] speedIconsLeft = new int[] {
		R.drawable.speed_green_left,
		R.drawable.speed_yellow_left,
		R.drawable.speed_orange_left,
		R.drawable.speed_red_left,
		R.drawable.speed_gray_left
	};
	public static int[] speedIconsRight = new int[] {
		R.drawable.speed_green_right,
		R.drawable.speed_yellow_right,
		R.drawable.speed_orange_right,
		R.drawable.speed_red_right,
		R.drawable.speed_gray_right
	};
}
