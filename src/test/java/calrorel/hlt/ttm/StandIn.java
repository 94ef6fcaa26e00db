package calrorel.hlt.ttm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Starts the stand-in server on 127.0.0.1 and points every address setting of the app at it; waits
 * for the app's background work.
 */
public class StandIn {
	public static StandInServer start(String... bannedUsers) throws Exception {
		// Port 0 takes any free port, and base uses the one actually bound.
		StandInServer server = new StandInServer(0, bannedUsers);
		String base = "http://127.0.0.1:" + server.port() + "/";
		// These config fields are static, so each start repoints them for all later app code.
		ttpConfig.SERVERIP = base + "facebook_ttm/";
		ttpConfig.WRAPTEXTAPI = base + "wseg/output.jsp";
		ttpConfig.POIAPI = base + "mobileapi/search_source.php";
		ttpConfig.FBGRAPHAPI = base + "graph/";
		return server;
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 50 ms give the 15 second bound.
		for (int i = 0; i < 300; i++) {
			// Idles first, so work already posted to the main looper counts before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		// One last check after the final sleep, failing with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}
}
