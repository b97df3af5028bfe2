package stubserver;

import static org.junit.Assert.assertEquals;

import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml;
import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml.EventLiveData;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AllLiveEventDataHtml reads the replacement feed into its four regions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventFeedTest {

	@Test
	public void feedEventsAreGroupedByRegion() {
		AllLiveEventDataHtml.eventURL = StubServer.urlFor(AllLiveEventDataHtml.eventURL);
		Map<String, ArrayList<EventLiveData>> regions = AllLiveEventDataHtml.parse().getEventLiveDatas();
		assertEquals(2, regions.get("北部").size());
		assertEquals(1, regions.get("東部").size());
		EventLiveData first = regions.get("北部").get(0);
		assertEquals("國道1號 北向23Km", first.getLocation());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 1800000)), first.getDate());
	}
}
