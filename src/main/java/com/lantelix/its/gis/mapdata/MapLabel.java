/*
 * Stores a weighted label with a name and text. It reads and writes the label as a float weight
 * followed by two UTF strings, and compareTo orders labels by weight.
 */
package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MapLabel implements Comparable {

	protected String name;
	protected String text;
	protected float weight;

	public MapLabel() {
	}

	public float getWeight() {
		return weight;
	}

	public int compareWeight(MapLabel ml) {
		// If either weight is NaN, neither test holds, so the result is -1 whichever label is
		// compared with the other.
		return weight > ml.weight ? 1 : weight == ml.weight ? 0 : -1;
	}

	public void readFrom(DataInputStream is) throws IOException {
		weight = is.readFloat();
		name = is.readUTF();
		text = is.readUTF();
	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeFloat(weight);
		// A null name or text is written as an empty string, so it reads back as "" rather than
		// null.
		if (name != null) {
			os.writeUTF(name);
		}
		else {
			os.writeUTF("");
		}
		if (text != null) {
			os.writeUTF(text);
		}
		else {
			os.writeUTF("");
		}
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public int compareTo(Object obj) {
		return compareWeight((MapLabel) obj);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(weight).append(',').append(name).append(',').append(text).append(']');
		return sb.toString();
	}

}
