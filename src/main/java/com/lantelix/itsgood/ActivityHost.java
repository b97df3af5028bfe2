/*
 * Lets a caller ask a screen to reload itself and get its Activity.
 */
package com.lantelix.itsgood;

import android.app.Activity;

public interface ActivityHost {

    public void refresh();

	public Activity getActivity();
}
