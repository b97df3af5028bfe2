package com.lantelix.android.usage;

/**
 * An application instance can implement this and let UsageTracker find the UsageAgent
 *
 */
public interface UsageAgentHost {
	public UsageAgent getUsageAgent();
}
