/*
 * Holds a resizable block of int counters, 10 by default, addressed by ids starting at
 * UsageAgent.D_BASE. It serialises them as a count byte followed by ints. Increment, reset and
 * resize all pass through one synchronized method, so they do not interleave.
 */
package com.lantelix.android.usage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UsageCounters {
	private int counterCount = 10;
	private int[] counts;
	
	public UsageCounters() {
		resize(counterCount);
	}
	
	public static UsageCounters read(DataInputStream in) throws IOException {
		UsageCounters counterSet = new UsageCounters();
		// A length up to 10 keeps the default 10 slots, leaving the extra ones zero; end of stream
		// gives -1, so nothing is read.
		int length = in.read();
		if (length > counterSet.counterCount) {
			counterSet.resize(length);
		}
		for (int i = 0; i < length; i++) {
			counterSet.counts[i] = in.readInt();
		}
		
		return counterSet;
	}
	
	/**
	 * Returns the array only for D_OP_GET; every other operation returns null.
	 */
	private synchronized int[] applyOperation(int operation, int counterId) {
		int[] result = null;
		switch (operation) {
		case UsageAgent.D_OP_GET:
			result = counts;
			break;
		case UsageAgent.D_OP_INC:
			// Id 30 increments index 0; ids below 30 or past the last index are ignored.
			if (counterId >= UsageAgent.D_BASE) {
				int index = counterId - UsageAgent.D_BASE;
				if (index < counterCount) {
					counts[index]++;
				}
			}
			break;
		case UsageAgent.D_OP_RESET:
			for (int i = 0; i < counterCount; i++) {
				counts[i] = 0;
			}
			break;
		case UsageAgent.D_OP_RESIZE:
			// Reallocates at the new size, so every count returns to zero.
			counts = new int[counterCount];
			break;
		}
		
		return result;
	}
	
	public void reset() {
		applyOperation(UsageAgent.D_OP_RESET, -1);
	}
	
	public void resize(int size) {
		counterCount = size;
		applyOperation(UsageAgent.D_OP_RESIZE, -1);
	}
	
	public void write(DataOutputStream out) throws IOException {
		// The count is written as one byte, so it must stay below 256 for read to recover it.
		out.write(counterCount);
		for (int i = 0; i < counterCount; i++) {
			out.writeInt(counts[i]);
		}
	}
	
	public void recordSample(int counterId) {
		applyOperation(UsageAgent.D_OP_INC, counterId);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < counterCount; i++) {
			if (i % 10 == 0) {
				sb.append('\n');
			} else {
				sb.append(',').append(' ');
			}
			// Labels add D_BASE back, so index 0 prints as c30, with a line break every ten
			// entries.
			sb.append('c').append(i + UsageAgent.D_BASE).append(':').append(counts[i]);
		}
		return sb.toString();
	}
}
