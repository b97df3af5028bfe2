/*
 * Returns angle2 minus angle1 in degrees, wrapped once into -180..180; for example, 350 to 10
 * gives 20.
 */
package com.lantelix.its.gis;

public class GeoMath {
	private static double earthRadiusKm = 6371;



	public static double angleDifference(double angle1, double angle2) {
		double diff = angle2 - angle1;
		if (diff < -180) {
			diff += 360;
		}
		else if (diff > 180) {
			diff -= 360;
		}
		return diff;
	}
}
