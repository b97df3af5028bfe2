/*
 * Axis-aligned box around one way point, or around two way points and the line between them. The
 * box is padded by bufferScale / xSpacing in longitude and by bufferScale / ySpacing in latitude.
 * initBuffer sets the bounds. contains and overlaps then test points and rectangles against the
 * box, and both count its edges as inside.
 */
package com.lantelix.its.gis;

public class GisLineBufferSimple extends LineBuffer {

  double minX;
  double minY;

  double maxX;
  double maxY;


  @Override
  public boolean contains(double x, double y) {
    return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
  }


  @Override
  public boolean overlaps(double x, double y, double width, double height) {
    double x1 = x + width;
    double y1 = y + height;

    // True when a corner of the query rectangle lies inside the box.
    if (x >= this.minX && x <= this.maxX) {
      if (y >= this.minY && y <= this.maxY) {
        return true;
      }
      if (y1 >= this.minY && y1 <= this.maxY) {
        return true;
      }
    }

    if (x1 >= this.minX && x1 <= this.maxX) {
      if (y >= this.minY && y <= this.maxY) {
        return true;
      }
      if (y1 >= this.minY && y1 <= this.maxY) {
        return true;
      }
    }

    // The rectangle may still hold the box, or cross it edge to edge, with no corner inside.
    return x <= this.maxX && x1 >= this.minX && y <= this.maxY && y1 >= this.minY;
  }


  @Override
  public void initBuffer(WayPoint way1, WayPoint way2, double xSpacing, double ySpacing) {
    GeoPoint position = way1.getPosition();
    // Example: with xSpacing 0.052 the padding is 0.026 / 0.052 = 0.5, so way points at longitude
    // 10 and 9 give minX 8.5 and maxX 10.5.
    double baseX = WayPoint.bufferScale / xSpacing;
    double baseY = WayPoint.bufferScale / ySpacing;

    // With no second way point the box is centred on the first one.
    if (way2 == null) {
      this.minX = position.longitude - baseX;
      this.maxX = position.longitude + baseX;
      this.minY = position.latitude - baseY;
      this.maxY = position.latitude + baseY;
    }
    else {
      GeoPoint position2 = way2.getPosition();

      if (position.longitude < position2.longitude) {
        this.minX = position.longitude - baseX;
        this.maxX = position2.longitude + baseX;
      }
      else {
        this.minX = position2.longitude - baseX;
        this.maxX = position.longitude + baseX;
      }

      if (position.latitude < position2.latitude) {
        this.minY = position.latitude - baseY;
        this.maxY = position2.latitude + baseY;
      }
      else {
        this.minY = position2.latitude - baseY;
        this.maxY = position.latitude + baseY;
      }
    }
  }
}
