/*
 * Projects a point onto a line segment in longitude-latitude coordinates and clamps the projection
 * to the segment's ends. It returns the distance to that projection after scaling each axis.
 * distanceToPoint stores the projection and a region number, which getProgress and getRegion read
 * afterwards, so it must be called first.
 */
package com.lantelix.its.gis;

public class PointToSegment {
	double scaleX;
	double scaleY;
	double startX;
	double startY;
	double endX;
	double endY;
	double projX;
	double projY;
	int region;

	public PointToSegment() {
	}



	public int getRegion() {
		return this.region;
	}



	/**
	 * Takes the y scale first, then the x scale.
	 */
	public void setScale(double scaleY, double scaleX) {
		this.scaleY = scaleY;
		this.scaleX = scaleX;
	}



	public void setSegment(double longStart, double latStart, double longEnd, double latEnd) {
		this.startX = longStart;
		this.startY = latStart;
		this.endX = longEnd;
		this.endY = latEnd;
	}



	public double getProgress() {
		double deltaX = Math.abs(this.endX - this.startX);
		double deltaY = Math.abs(this.endY - this.startY);

		// Measure the progress along the axis with the larger extent.
		return deltaX > deltaY ? Math.abs(this.projX - this.startX) / deltaX : Math.abs(this.projY - this.startY) /
				deltaY;
	}



	public double distanceToPoint(double longVal, double latVal) {
		// Direction of the segment
		double deltaX = this.endX - this.startX;
		double deltaY = this.endY - this.startY;

		// Translate the point and get dot product
		double tranLongVal = longVal - this.startX;
		double tranLatVal = latVal - this.startY;
		double dotProd;
		double distance = -1.0;

		// For a zero-length segment the projection is skipped and distance stays -1, which lands
		// in region 2 at the start point.
		if (deltaX != 0.0 || deltaY != 0.0) {
			dotProd = tranLongVal * deltaX + tranLatVal * deltaY;
			double normalMag = deltaX * deltaX + deltaY * deltaY;
			distance = dotProd / normalMag;
		}

		// Region 2 is before the start, 3 is past the end, and 1 is in between. Example: segment
		// (0,0) to (4,0) with point (2,3) gives 8 / 16 = 0.5, so region 1 and projection (2,0).
		// With both scales 1 the result is 3, and getProgress then gives 2 / 4 = 0.5.
		if (distance < 0.0) {
			this.region = 2;
			this.projX = this.startX;
			this.projY = this.startY;
		}
		else if (distance > 1.0) {
			this.region = 3;
			this.projX = this.endX;
			this.projY = this.endY;
		}
		else {
			this.region = 1;
			this.projX = this.startX + distance * deltaX;
			this.projY = this.startY + distance * deltaY;
		}

		// Scaled offset between the point and its projection on the segment
		deltaX = (this.projX - longVal) * this.scaleX;
		deltaY = (this.projY - latVal) * this.scaleY;
		
		double mag = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		return mag;
	}
}
