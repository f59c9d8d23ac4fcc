/*
 * Starts a local HTTP server that answers every path with 200, no body and no service header. It
 * points the app at that server through the api.base.url system property, then checks the journal,
 * Settings and Analytics to confirm the scan kept nothing.
 */
package net.drarefen.transaction.settings;

import com.sun.net.httpserver.HttpServer;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The API point scan against a web server that answers every point with 200 but without the
 * service header: no point is kept, none is stored or handed on.
 */
public class ApiPointNoServiceTest extends AppTestBase {

	private static HttpServer plain;
	private static String url;

	@BeforeClass
	public static void plainServer() throws IOException {
		// Port 0 lets the system pick a free port; the real port is read back when the url is
		// built.
		plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		plain.start();
		url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
		// Set before any test starts the app, so the scan runs against the local server.
		System.setProperty("api.base.url", url);
	}

	@AfterClass
	public static void stopServer() {
		plain.stop(0);
		System.clearProperty("api.base.url");
	}

	@Test
	public void pointsAnsweringWithoutTheServiceHeaderAreNotKept() {
		startApp();
		waitFor("scan over", () -> Journals.text().contains("Api end scan"));
		String journal = Journals.text();
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one counts
		// every occurrence, even one at the very end: two matches give three parts.
		assertEquals(13, journal.split("Point=" + url + ", bad ping", -1).length - 1);
		assertFalse(journal, journal.contains(", ping="));
		assertNull(Settings.getObject("MQAPI.Points.Store"));
		assertEquals(-1L, Settings.getLong("MQAPI.Points.Rescan", -1L));
		assertNull(Analytics.variable("delivery"));
	}
}
