/*
 * Two static hooks whose bodies are empty, so calling either has no effect.
 */
package com.lantelix.android.itsgood.util;

public class ErrorHandler {
	public static void reset() {
	}
	
	public static void handleError(Exception error) {
	}
}
