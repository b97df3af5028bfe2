/*
 * Writes a flag byte, a level byte and a 16-bit item count, then each IndexEntry in array order,
 * so setItems must be called before writeBody.
 */
package com.lantelix.its.gis.packet;

import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.mapdata.IndexEntry;

public class ItemsPacket extends Packet {

	private boolean enabled;
	private int level;
	private IndexEntry[] items;

	public void setItems(IndexEntry[] items) {
		this.items = items;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeBoolean(enabled);
		out.writeByte(level);
		out.writeShort(items.length);
		for (int i = 0; i < items.length; ++i) {
			items[i].writeTo(out);
		}
	}

}
