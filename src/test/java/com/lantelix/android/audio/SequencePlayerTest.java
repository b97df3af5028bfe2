package com.lantelix.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SequencePlayerTest {

	/**
	 * A clip name that AppResources.ResourceIds does not hold ends the list with an error and plays
	 * nothing; the play comes right after the player is made, before its thread has run.
	 */
	@Test
	public void unknownClipNameIsReportedAsAnError() throws Exception {
		SequencePlayer player = new SequencePlayer(RuntimeEnvironment.getApplication());
		List<String> results = new ArrayList<String>();
		player.setListener(result -> results.add(result.toString()));
		player.play("a01,x99");
		AppHost.idle(100);
		assertEquals("[Error (x99), 0]", results.toString());
		assertFalse(player.isPlaying());
	}
}
