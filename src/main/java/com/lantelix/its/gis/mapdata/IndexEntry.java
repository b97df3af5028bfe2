/*
 * Holds one index record of a code, a label and a start and end value, and writes it to a stream
 * as a 16-bit code, a UTF label, then 16-bit start and end.
 */
package com.lantelix.its.gis.mapdata;

import java.io.DataOutputStream;
import java.io.IOException;

public class IndexEntry {

	public int code;
	public String label;
	public int start;
	public int end;

	public IndexEntry() {
	}

	public int getStart() {
		return start;
	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeShort(code);
		// writeUTF needs a non-null label here, because nothing substitutes an empty string as
		// MapLabel does.
		os.writeUTF(label);
		os.writeShort(start);
		os.writeShort(end);
	}

	public int getEnd() {
		return end;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(code).append(',').append(label).append(',').append(start).append(',').append(end);
		return sb.toString();
	}

}
