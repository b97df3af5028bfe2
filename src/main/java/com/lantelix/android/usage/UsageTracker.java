/*
 * Static helpers that let any Activity reach the app's UsageAgent. Each call looks up the
 * Application and forwards only when it implements UsageAgentHost; otherwise it does nothing.
 * pauseSession schedules the agent's delayed report and resumeSession cancels it.
 */
package com.lantelix.android.usage;

import android.app.Activity;
import android.app.Application;

public class UsageTracker {
	public static void resumeSession(Activity activity) {
		UsageAgentHost agentHost = findHost(activity);
		if (agentHost != null) {
			agentHost.getUsageAgent().resumeSession();
		}
	}
	
	public static void incrementCounter(Activity activity, int counterId) {
		UsageAgentHost agentHost = findHost(activity);
		if (agentHost != null) {
			agentHost.getUsageAgent().incrementCounter(counterId);
		}
	}

	public static void addCounter(Activity activity, int counterId, int value) {
		UsageAgentHost agentHost = findHost(activity);
		if (agentHost != null) {
			agentHost.getUsageAgent().addCounter(counterId, value);
		}
	}
	
	public static void pauseSession(Activity activity) {
		UsageAgentHost agentHost = findHost(activity);
		if (agentHost != null) {
			agentHost.getUsageAgent().pauseSession();
		}
	}
	
	public static void recordDuration(Activity activity, int counterId, int duration) {
		UsageAgentHost agentHost = findHost(activity);
		if (agentHost != null) {
			agentHost.getUsageAgent().recordDuration(counterId, duration);
		}
	}

	/**
	 * A null return turns every helper into a silent no-op.
	 */
	private static UsageAgentHost findHost(Activity activity) {
		Application application = activity.getApplication();
		return application instanceof UsageAgentHost ? (UsageAgentHost) application : null;
	}
}
