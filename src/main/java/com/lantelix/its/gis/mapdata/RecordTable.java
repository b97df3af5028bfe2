/*
 * Keeps named arrays of MapLabel in insertion order and streams them as repeated blocks of name,
 * 16-bit count and labels, which are read back until the stream reports no bytes available.
 */
package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

public class RecordTable implements Serializable {

	private LinkedHashMap<String, MapLabel[]> records;

	public RecordTable() {
		records = new LinkedHashMap<String, MapLabel[]>();
	}

	public LinkedHashMap<String, MapLabel[]> getRecords() {
		return records;
	}

	public void readFrom(DataInputStream is) throws IOException {
		while (is.available() > 0) {
			String name = is.readUTF();
			// A negative count makes the array allocation throw NegativeArraySizeException.
			short size = is.readShort();
			MapLabel[] details = new MapLabel[size];
			for (int i = 0; i < size; i++) {
				MapLabel detail = new MapLabel();
				detail.readFrom(is);
				details[i] = detail;
			}
			// A repeated name replaces the earlier array but keeps that name's original position
			// in the map.
			putRecords(name, details);
		}
	}

	public void writeTo(DataOutputStream os) throws IOException {
		Set<String> set = records.keySet();
		for (String key : set) {
			MapLabel[] details = records.get(key);
			// Null or empty arrays are skipped, so their names are gone after a write and a read.
			if (details == null || details.length == 0) {
				continue;
			}
			os.writeUTF(key);
			os.writeShort(details.length);
			for (int i = 0; i < details.length; i++) {
				MapLabel detail = details[i];
				detail.writeTo(os);
			}
		}
	}

	public void putRecords(String name, MapLabel[] details) {
		records.put(name, details);
	}

}
