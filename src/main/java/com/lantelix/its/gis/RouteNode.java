/*
 * Holds one node of a route segment: id, mileage in meters, sort key, label, description, flags
 * and an optional location, all decoded by read. Nodes are ordered by sort key through compareTo.
 * index is the node's position in its segment's list, and the segment's reader sets it after read.
 */
package com.lantelix.its.gis;

import java.io.DataInputStream;
import java.io.IOException;

public class RouteNode implements Comparable {
    private int id;
        private int mileageMeters;
        private int index;
        private float sortKey;
        private String label;
        private String description;
        private GeoPoint location;
        private int flags;

        /**
         * Only this package and subclasses create nodes, which read then fills.
         */
        protected RouteNode() {
          
        }
        
        public int getFlags() {
          return this.flags;
        }

        public int compareSortKey(RouteNode other) {
          // If either sort key is NaN, both tests fail and the result is -1.
          return this.sortKey > other.sortKey ? 1 : (this.sortKey == other.sortKey ? 0 : -1);
        }

        public void setIndex(int v) {
          this.index = v;
        }

        /**
         * Layout: id int16, mileageMeters int32, sortKey float, label and description as UTF, flags
         * as one byte, then latitude and longitude floats. index is not in the stream.
         */
        public void read(DataInputStream input) throws IOException {
          // id is read as signed 16 bits, so it ranges from -32768 to 32767.
          this.id = input.readShort();
          this.mileageMeters = input.readInt();
          this.sortKey = input.readFloat();
          this.label = input.readUTF();
          this.description = input.readUTF();
          // read() yields one unsigned byte, 0..255, and returns -1 at end of stream instead of
          // throwing.
          this.flags = input.read();
          float latitude = input.readFloat();
          float longitude = input.readFloat();
          // A negative latitude marks a node without a location.
          if (latitude >= 0)
            this.location = new GeoPoint(latitude, longitude);
    }
        
        public int getId() {
          return this.id;
        }

        public int getMileageMeters() {
          return this.mileageMeters;
        }

        /**
         * The cast is unchecked, so comparing with anything other than a RouteNode throws
         * ClassCastException.
         */
        public int compareTo(Object obj) {
          return this.compareSortKey((RouteNode)obj);
        }

        public GeoPoint getLocation() {
          return this.location;
    }

        public float getSortKey() {
          return this.sortKey;
        }

        public String getLabel() {
          return this.label;
        }

        public String getDescription() {
          return this.description;
    }

        public int getIndex() {
          return this.index;
        }

        /**
         * For a node without a location the last field prints as null.
         */
        public String toString() {
          StringBuilder buffer = new StringBuilder();
          buffer.append(this.id).append(',');
          buffer.append(this.mileageMeters).append(',');
          buffer.append(this.sortKey).append(',');
          buffer.append(this.label).append(',');
          buffer.append(this.description).append(',');
          buffer.append(this.flags).append(',');
          buffer.append(this.location);
          return buffer.toString();
        }
}
