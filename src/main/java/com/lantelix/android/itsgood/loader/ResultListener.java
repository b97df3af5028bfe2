/*
 * Callback pair through which each loader task reports its result or error.
 */
package com.lantelix.android.itsgood.loader;

public interface ResultListener {
	
	public void onSuccess(Object result);
	
	public void onError(Exception e);

}
