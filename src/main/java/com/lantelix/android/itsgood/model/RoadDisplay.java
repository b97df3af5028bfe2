/*
 * Builds the display data for one Road: its kind and name, direction captions chosen from its
 * rank, and an icon and label derived from the name's text. progress and index stay -1 until set,
 * and reset puts both back to -1.
 */
package com.lantelix.android.itsgood.model;

import android.graphics.Color;

import com.lantelix.its.gis.Road;
import com.lantelix.itsgood.R;

/**
 * 顯示一條路資訊的容器
 */
public class RoadDisplay {
	private byte kind;
	private String roadId;
	private String label;
	private String[] directionNames;
	private int iconRes;
	/**
	 * Two icons, picked by iconForRoad: index 0 for names starting with "N", index 1 for any other
	 * name.
	 */
	private static final int[] iconResources = new int[] { R.drawable.na, R.drawable.fr };
	private float progress = -1;
	private int index = -1;

	public RoadDisplay(Road road) {
		this.kind = road.getKind();
		this.roadId = road.getName();
		// Rank 1 gets the south/north captions; any other rank gets the east/west pair.
		if (road.getRank() == 1)
			this.directionNames = new String[] { "南下", "北上" };
		else
			this.directionNames = new String[] { "東向", "西向" };
		iconRes = iconForRoad(this.roadId);
		label = labelForRoad(this.roadId);
	}

	/**
	 * 根據路的名稱取得對應的圖示
	 */
	public static int iconForRoad(String roadId) {
		// selector is 1 or 2 and becomes an array index after subtracting 1: "N1" gives index 0,
		// "F66" gives index 1.
		int selector = 2;
		if (roadId.startsWith("N"))
			selector = 1;
		return iconResources[selector - 1];
	}

	/**
	 * 根據路的名稱取得對應的顏色
	 */
	public static int colorForRoad(String roadId) {
		if (roadId.startsWith("N"))
			return Color.BLACK;
		else
			return Color.WHITE;
	}

	/**
	 * 根據路的名稱取得對應的顯示文字
	 */
	public static String labelForRoad(String roadId) {
		// "1H" and "3A" are looked for anywhere in the name, in that order, before the default,
		// which drops the first character: "N3A" gives "3甲", "F66" gives "66"; an empty name
		// throws.
		if (roadId.indexOf("1H") != -1)
			return "1h";
		else if (roadId.indexOf("3A") != -1)
			return "3甲";
		else
			return roadId.substring(1);
	}

	public int getKind() {
		return this.kind;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getRoadId() {
		return this.roadId;
	}

	public String getLabel() {
		return this.label;
	}

	public int getIconRes() {
		return this.iconRes;
	}

	public String[] getDirections() {
		return this.directionNames;
	}

	public float getProgress() {
		return this.progress;
	}

	public int getIndex() {
		return this.index;
	}
	
	/**
	 * 重設index與progress
	 */
	public void reset() {
		this.progress = -1;
		this.index = -1;
	}
}
