/*
 * The replacement web API server is started once for the class, and each test starts the app and
 * waits for its background requests to land in the settings, the storage folder, the preferential
 * server list or the recorded analytics. Waits use waitFor because the requests finish
 * asynchronously after startApp returns.
 */
package net.drarefen.transaction.settings;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import net.drarefen.mql5.ApiPoint;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The background web API as the app runs it from its start, against the replacement server: the
 * API point scan, broker logos, the white-label broker list, and the analytics events.
 */
public class WebApiTest extends AppTestBase {

	/**
	 * The server's base URL, which host in the first test takes apart.
	 */
	private static String server;

	@BeforeClass
	public static void webApi() {
		// Started once before any test, so every test in the class talks to the same server.
		server = webapi.WebApiServer.start();
	}

	@Test
	public void scanKeepsTheAnsweringPointsByPingForThreeDaysAndHandsOnTheBest() {
		startApp();
		waitFor("points stored", () -> Settings.getObject("MQAPI.Points.Store") != null);
		@SuppressWarnings("unchecked")
		List<ApiPoint> points = (List<ApiPoint>) Settings.getObject("MQAPI.Points.Store");
		// 13 points answer the scan, and the stored list is checked to be sorted by ascending
		// ping.
		assertEquals(13, points.size());
		for (int i = 1; i < points.size(); i++)
			assertTrue(points.toString(), points.get(i - 1).getPing() <= points.get(i).getPing());
		// Integer division truncates, and time passes between storing and reading, so a rescan set
		// three days ahead reads as 71 or 72 hours.
		long hours = (Settings.getLong("MQAPI.Points.Rescan", 0L) - System.currentTimeMillis()) / 3600000L;
		assertTrue(String.valueOf(hours), hours >= 71 && hours <= 72);
		// Strips the scheme and the last character of the server URL, leaving the host part that
		// the delivery variable records.
		String host = server.substring("http://".length(), server.length() - 1);
		waitFor("delivery set", () -> Analytics.variable("delivery") != null);
		// The delivery variable pairs that host with the ping of the first, fastest point.
		assertEquals(host + " " + points.get(0).getPing(), Analytics.variable("delivery"));
	}

	@Test
	public void brokerLogoIsDownloadedStoredAndShownOnTheAccountsScreen() {
		MainActivity activity = startApp();
		connectDemo();
		openAccounts(activity);
		// the logo served is 8 px wide; the default icon is larger
		waitFor("logo shown", () -> {
			Drawable icon = ((ImageView) activity.findViewById(R.id.account_icon)).getDrawable();
			return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 8;
		});
		// The downloaded logo is also kept as a file in the storage folder.
		assertTrue(new java.io.File(net.drarefen.tools.DeviceInfo.getStorageDir().toString(), "demobroker_64").isFile());
	}

	@Test
	public void brokerListIsLoadedIntoThePreferentialServers() {
		startApp();
		// A nonzero last-update time marks the broker list as loaded.
		waitFor("list loaded", () -> Settings.getLong("WhiteLabels.LastUpdate", 0L) > 0);
		List<String> labels = ServersBase.getPreferentialLabels();
		assertTrue(String.valueOf(labels), labels.contains("Demo Broker-Demo") && labels.contains("Other Markets-Server"));
	}

	@Test
	public void sessionStartIsTrackedOnceADay() {
		startApp();
		assertEquals(2, runStarts());
		// Destroys the activity so the next startApp is a new start on the same day.
		controller.pause().stop().destroy();
		startApp();
		// Still 2, not 4: the second start of the day sends no Run Start events.
		assertEquals(2, runStarts());
	}

	/** Run Start events: the first start of the day sends one for campaigns and one for affiliates. */
	private static long runStarts() {
		// Counts recorded events by their name prefix.
		return Analytics.events().stream().filter(e -> e.startsWith("Run Start")).count();
	}
}
