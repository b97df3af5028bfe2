// Part of the host: the device's location service for test providers (mock locations), which
// Robolectric's LocationManager leaves out: there a test provider's locations reach no listener.
// Here a location set on a test provider is checked as the platform checks it, kept in order in
// `delivered`, and delivered to that provider's listeners as its own fix. A test that replays a
// track registers it with @Config(shadows = TestProviders.class).
package stubserver;

import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class TestProviders extends ShadowLocationManager {

	public final List<Location> delivered = new CopyOnWriteArrayList<Location>();

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		if (!location.isComplete())
			throw new IllegalArgumentException("incomplete location object, missing timestamp or accuracy?");
		delivered.add(new Location(location));
		simulateLocation(provider, location);
	}
}
