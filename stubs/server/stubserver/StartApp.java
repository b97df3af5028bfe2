// The start command's host: opens the app under Robolectric as a user would, against the
// replacement server, passes the welcome screen and the terms, opens each of the six tabs through
// the tab bar, writes a PNG of every screen into target/ and prints a line per screen.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.lantelix.itsgood.MainActivity;
import com.lantelix.itsgood.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		MainActivity main = host.start();
		show(host, "01-welcome", main.findViewById(R.id.welcome));
		host.passWelcome();
		show(host, "02-terms", main.findViewById(R.id.terms));
		host.agree();
		for (int tab = 1; tab <= 6; tab++) {
			Activity screen = host.openTab(tab);
			if (tab == 2) { // GPS fixes on N1 between 五堵 and 汐止 (9.0, 9.5 km), heading south-west at 90 km/h
				host.gpsFix(25.0799, 121.6786, 230, 25);
				AppHost.idle(1500); // the second fix has the live data: minutes from the car and the limit
				host.gpsFix(25.0770, 121.6750, 230, 25);
			}
			AppHost.idle(1500);
			if (tab == 6) { // Robolectric's WebView draws no page: the host tells the app the list page has loaded
				WebView page = screen.findViewById(R.id.adList);
				shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
				System.out.println("page loaded by tab 6: " + shadowOf(page).getLastLoadedUrl());
			}
			show(host, "tab" + tab + "-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
		}
	}

	/** Writes target/<name>.png and prints the texts the screen shows. */
	private static void show(AppHost host, String name, View view) throws Exception {
		host.screenshot(name);
		String line = AppHost.texts(view, " | ").replace('\n', ' ').replace('\t', ' ');
		System.out.println("screen " + name + " (target/" + name + ".png): "
				+ (line.isEmpty() ? "(an image, no text)" : line.length() > 160 ? line.substring(0, 160) + "..." : line));
	}
}
