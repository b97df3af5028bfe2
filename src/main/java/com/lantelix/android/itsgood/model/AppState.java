package com.lantelix.android.itsgood.model;

import android.content.Context;
import android.widget.TextView;

import com.lantelix.its.traveltime.TravelTimeRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Application全域變數，含Serializable
 */
public class AppState implements Serializable {
	public static boolean initialized = false;
	public static int selectedRoadIndex = 0;
	public static TextView infoView;
	public static boolean cmsOn = true;
	public static transient TrafficSegment currentSegment;
	public static transient EventHolder currentEvent;
	public static transient TravelTimeRecord pendingTravelTime;
	/**
	 * Filled once when the class loads; the map is public and mutable, so other code can change
	 * entries.
	 */
	public static Map<String, int[]> routeLimits = new HashMap<String, int[]>();
	public static LinkedList<RouteEndpoints> routeHistory = new LinkedList<RouteEndpoints>();

	static {
		routeLimits.put("F78", new int[] {9});
		routeLimits.put("F66", new int[] {10, 14, 72, 84, 127, 152});
	}
	
	/**
	 * 重設狀態
	 */
	private static void reset() {
		// Only these three fields are cleared; selectedRoadIndex, cmsOn, infoView, routeHistory and
		// routeLimits keep their values.
		initialized = false;
		currentSegment = null;
		currentEvent = null;
	}
	
	/**
	 * 重設狀態後將資訊序列化儲存到Application的Directory
	 */
	public static void saveState(Context context) {
		// Reset runs before any file work, so the current segment and route are cleared even when
		// writing fails.
		reset();
		File dir = context.getDir("serializable", Context.MODE_PRIVATE);
		File serializedFile = new File(dir, "parameter");
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(serializedFile));
			// The state a reset keeps: tab 1's road (selectedRoadIndex) and tab 2's sign voice (cmsOn).
			// infoView is a view, the nodes of routeHistory hold a RouteNode, which is not
			// Serializable, and routeLimits is set when the class loads.
			os.writeInt(selectedRoadIndex);
			os.writeBoolean(cmsOn);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
