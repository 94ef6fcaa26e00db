/*
 * Checks NtLocationService.getLocation against Robolectric's shadow LocationManager: which
 * providers it listens to, that it reports the first fix and then removes every listener, that it
 * reports null at once when no provider is on, and what it reports after its wait when no fix
 * comes. Each start(k) makes a fresh service whose callback stores its result in got[k] and counts
 * down the shared latch, so two requests in one test can be told apart.
 */
package calrorel.hlt.ttm;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import calrorel.hlt.ttm.source.NtLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NtLocationServiceTest {
	Context app = RuntimeEnvironment.getApplication();
	ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	Location[] got = new Location[2];
	/**
	 * Starts at 2, so a count of 1 shows that exactly one callback has run.
	 */
	CountDownLatch done = new CountDownLatch(2);

	void start(int k) {
		new NtLocationService().getLocation(app, new NtLocationService.LocationResult() {
			@Override
			public void gotLocation(Location l) {
				got[k] = l;
				done.countDown();
			}
		});
	}

	static Location at(String provider, double lat) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(100.5);
		l.setTime(1000);
		return l;
	}

	@Test
	public void aFixStopsBothListeners() {
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		start(0);
		assertEquals(1, lm.getLocationUpdateListeners(GPS_PROVIDER).size());
		assertEquals(1, lm.getLocationUpdateListeners(NETWORK_PROVIDER).size());
		lm.simulateLocation(at(NETWORK_PROVIDER, 13.75));
		// The simulated fix reaches the listener only through the main looper, so it must be idled
		// before got[0] is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13.75, got[0].getLatitude(), 0);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noProviderReportsNullAtOnce() {
		lm.setProviderEnabled(GPS_PROVIDER, false);
		start(0);
		assertEquals(1, done.getCount());
		assertNull(got[0]);
	}

	// Both wait 20 s with no fix: one asked only GPS, which knows no fix (null); the other also the
	// network, whose last known fix it gets.
	@Test
	public void noFixReportsTheLastKnownOrNullAfterItsWait() throws Exception {
		lm.setLastKnownLocation(NETWORK_PROVIDER, at(NETWORK_PROVIDER, 13.6));
		start(0);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		start(1);
		// Together the two waits bound the reports: none in the first 15 s, both within 30 s.
		assertFalse(done.await(15, TimeUnit.SECONDS));
		assertTrue(done.await(15, TimeUnit.SECONDS));
		assertNull(got[0]);
		assertEquals(13.6, got[1].getLatitude(), 0);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}
}
