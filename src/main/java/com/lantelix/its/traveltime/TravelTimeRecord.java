/*
 * Holds one widget's saved route choice and converts it to and from a comma-separated string of
 * seven fields: widget id, road name, direction, start id, start name, end id, end name. serialize
 * writes that form, toString prints the same form from the fields, and parse reads it back.
 */
package com.lantelix.its.traveltime;

public class TravelTimeRecord {
	private int widgetId;
	private String roadName;
	private byte direction;
	private int startId;
	private String startName;
	private int endId;
	private String endName;
	
	
	private TravelTimeRecord() {		
	}

	
	/**
	 * Leaves startName and endName null, so toString prints them as "null".
	 */
	public TravelTimeRecord(int widgetId, String roadName, byte direction, int startId, int endId) {
		this.widgetId = widgetId;
		this.roadName = roadName;
		this.direction = direction;
		this.startId = startId;
		this.endId = endId;
	}


	/**
	 * Returns null for null input, for any field count other than 7, or when a number field fails
	 * to parse. A comma inside a name changes the count, and split drops trailing empty strings,
	 * so an empty end name gives 6 fields and also fails. For example, "12,R,2,3,A,7,B" yields
	 * widget 12, direction 2, start 3 and end 7.
	 */
	public static TravelTimeRecord parse(String sub) {
		TravelTimeRecord record = null;
		
		if (sub == null)
			return record;
		
		try {
			String[] fields = sub.split(",");
			
			if (fields.length == 7) {
				TravelTimeRecord parsed = new TravelTimeRecord();
				parsed.widgetId = Integer.parseInt(fields[0]);
				parsed.roadName = fields[1];
				parsed.direction = Byte.parseByte(fields[2]);
				parsed.startId = Integer.parseInt(fields[3]);
				parsed.startName = fields[4];
				parsed.endId = Integer.parseInt(fields[5]);
				parsed.endName = fields[6];
				record = parsed;
			}
		} catch (Exception e) {			
		}
		
		return record;
	}
	
	/**
	 * Names are written as they are, so a comma in either name makes the result unreadable by
	 * parse.
	 */
	public static String serialize(int widgetId, String roadName, byte direction, int startId, String startName,
			int endId, String endName) {
		StringBuilder sb = new StringBuilder();
		sb.append(widgetId).append(',');
		sb.append(roadName).append(',');
		sb.append(direction).append(',');
		sb.append(startId).append(',');
		sb.append(startName).append(',');
		sb.append(endId).append(',');
		sb.append(endName);
		
		return sb.toString();
	}
	
	
	public int getWidgetId() {
		return widgetId;
	}


	public String getRoadName() {
		return roadName;
	}


	public int getStartId() {
		return startId;
	}


	public int getEndId() {
		return endId;
	}


	public String getStartName() {
		return startName;
	}


	public String getEndName() {
		return endName;
	}

	
	public byte getDirection() {
		return direction;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(widgetId).append(',');
		sb.append(roadName).append(',');
		sb.append(direction).append(',');
		sb.append(startId).append(',');
		sb.append(startName).append(',');
		sb.append(endId).append(',');
		sb.append(endName);
		
		return sb.toString();
	}
}
