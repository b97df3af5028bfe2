/*
 * Stores a weighted place name with a label, using the same float-then-two-UTF layout as MapLabel
 * and ordering names by weight.
 */
package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PlaceName implements Comparable {

	protected String name;
	protected String label;
	protected float weight;

	public int compareWeight(PlaceName pn) {
		// A NaN weight on either side makes this return -1.
		return weight > pn.weight ? 1 : weight == pn.weight ? 0 : -1;
	}

	public String getLabel() {
		return label;
	}

	public void readFrom(DataInputStream is) throws IOException {
		weight = is.readFloat();
		name = is.readUTF();
		label = is.readUTF();
	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeFloat(weight);
		// Null strings are written as empty strings, so they read back as "".
		if (name != null) {
			os.writeUTF(name);
		}
		else {
			os.writeUTF("");
		}
		if (label != null) {
			os.writeUTF(label);
		}
		else {
			os.writeUTF("");
		}
	}

	public float getWeight() {
		return weight;
	}

	public String getName() {
		return name;
	}

	public int compareTo(Object obj) {
		return compareWeight((PlaceName) obj);
	}

	public boolean equals(Object obj) {
		// The ternary binds after the && chain, so equality needs the same type, an equal weight
		// and an equal name, with the label ignored; name must be non-null once the weights match.
		return obj != null && obj instanceof PlaceName
				&& weight == ((PlaceName) obj).weight
				? name.equals(((PlaceName) obj).name) : false;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(weight).append(',').append(name).append(",(").append(label).append(")]");
		return sb.toString();
	}

}
