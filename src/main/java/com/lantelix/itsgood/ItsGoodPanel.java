/*
 * Creates a UsageAgent that records into one UsageCounters object held in a static field, so every
 * panel created in the process shares the same counters.
 */
package com.lantelix.itsgood;

import android.content.Context;
import com.lantelix.android.usage.UsageAgent;
import com.lantelix.android.usage.UsageCounters;

public class ItsGoodPanel extends UsageAgent {
	public ItsGoodPanel(Context context) {
		super(context, 2, 16);
	    // The static field is initialized when the class loads, before any constructor runs, so it
	    // is set here even though it is declared below. Every instance is handed the same object.
	    this.setCounterSet(sharedCounters);
	}
	public static UsageCounters sharedCounters = new UsageCounters();
}
