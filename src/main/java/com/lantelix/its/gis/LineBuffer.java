/*
 * Base for the area tests used around way points. create looks up the class named by implClassName
 * once and keeps it in implClass. It builds each instance with the no-argument constructor and
 * initialises it with initBuffer. Any failure prints the trace and yields null.
 */
package com.lantelix.its.gis;

public abstract class LineBuffer {
	protected static Class<LineBuffer> implClass;
	protected static String implClassName = "com.lantelix.its.gis.GisLineBufferSimple";

	public static LineBuffer create(WayPoint start, WayPoint end, double xSpacing, double ySpacing) {
		LineBuffer lineBuffer;
		try {
			if (LineBuffer.implClass == null) {
				implClass = (Class<LineBuffer>) Class.forName(LineBuffer.implClassName);
			}
			lineBuffer = implClass.newInstance();
			lineBuffer.initBuffer(start, end, xSpacing, ySpacing);
		}
		catch (Exception e) {
			e.printStackTrace();
			lineBuffer = null;
		}
		return lineBuffer;
	}

	public abstract boolean contains(double x, double y);

	public abstract boolean overlaps(double x, double y, double width, double height);

	public abstract void initBuffer(WayPoint start, WayPoint end, double xSpacing, double ySpacing);
}
