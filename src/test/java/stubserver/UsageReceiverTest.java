package stubserver;

import static org.junit.Assert.assertTrue;

import com.lantelix.android.usage.UsageAgent;
import com.lantelix.android.usage.UsageCounters;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** UsageAgent posts its report to the replacement receiver, and clears its counters only once it is taken. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageReceiverTest {

	@After
	public void answerNormally() {
		StubServer.failStatus = 0;
	}

	@Test
	public void reportArrivesWithItsCountersWhichStayUntilAccepted() throws Exception {
		UsageCounters samples = new UsageCounters();
		UsageAgent agent = new UsageAgent(RuntimeEnvironment.getApplication(), 2, 16);
		agent.setCounterSet(samples);
		agent.setReportUrl(StubServer.baseUrl() + StubServer.USAGE);
		int before = StubServer.reports.size();
		agent.incrementCounter(3);
		samples.recordSample(31);
		StubServer.failStatus = 500;
		agent.reportUsageData();
		assertTrue(received(before + 1).contains("c3:1,"));
		StubServer.failStatus = 0;
		agent.incrementCounter(3);
		agent.reportUsageData();
		String report = received(before + 2);
		assertTrue(report, report.contains("c3:2,") && report.contains("c31:1,"));
		Waits.until(() -> samples.toString().contains("c31:0,"));
	}

	private static String received(int count) throws InterruptedException {
		Waits.until(() -> StubServer.reports.size() >= count);
		return StubServer.reports.get(count - 1).toString();
	}
}
