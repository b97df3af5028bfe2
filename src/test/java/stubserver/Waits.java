package stubserver;

import java.util.function.BooleanSupplier;

/** Waits up to ten seconds for what another thread does. */
public class Waits {
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
