/*
 * Sink that the agent uses for trace lines, for errors whose message may be null, and for a flush
 * after each upload.
 */
package com.lantelix.android.usage;

public interface UsageLogger {
	public void log(String msg);
	public void logError(String msg, Exception e);
	public void flush();
}
