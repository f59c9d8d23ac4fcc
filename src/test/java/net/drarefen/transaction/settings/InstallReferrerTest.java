/*
 * Runs the app with an application subclass that, before the app's own onCreate, installs a store
 * package and binds its install referrer service to an object returning REFERRER, CLICK and
 * INSTALL. The test then checks where each part of the referrer ends up. servers becomes a
 * preferential server label, utm_source and utm_campaign become settings and analytics parameters,
 * and ref_id goes into the referral preferences. The timestamps appear in the install event and in
 * the analytics cookie.
 */
package net.drarefen.transaction.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.whitelabel.WhiteLabel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An install from the store with a campaign link: the app reads the install referrer through the
 * real InstallReferrerClient, sends it to the campaign decode of the web API replacement, and
 * applies the answer: the campaign's servers become the white label, the campaign is tracked.
 */
@Config(application = InstallReferrerTest.StoreInstall.class)
public class InstallReferrerTest extends AppTestBase {

	/**
	 * servers is percent-encoded, so the decoded label is Other Markets-Server with a space.
	 */
	static final String REFERRER = "utm_source=broker_site&utm_campaign=spring&servers=Other%20Markets-Server&ref_id=77";
	/**
	 * Values in seconds that reappear unchanged in the install event and the cookie.
	 */
	static final long CLICK = 1700000000L;
	static final long INSTALL = 1700000100L;

	/**
	 * The device: the store app with its install referrer service, which installed this app from
	 * the campaign link; the web API replacement runs. Set up before the app starts its worker.
	 */
	public static class StoreInstall extends MetaTrader5 {
		@Override
		public void onCreate() {
			// Started here rather than in a test, because the app may call the web API during its
			// own onCreate.
			webapi.WebApiServer.start();
			ShadowPackageManager packages = Shadows.shadowOf(getPackageManager());
			PackageInfo store = new PackageInfo();
			store.packageName = "com.android.vending";
			store.applicationInfo = new ApplicationInfo();
			store.applicationInfo.packageName = store.packageName;
			store.setLongVersionCode(80837300);
			packages.installPackage(store);
			ComponentName service = new ComponentName(store.packageName,
					"com.google.android.finsky.externalreferrer.GetInstallReferrerService");
			packages.addServiceIfNotPresent(service);
			packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
			// Names the store package as this app's installer, so the install is seen as coming
			// from the store.
			getPackageManager().setInstallerPackageName(getPackageName(), store.packageName);
			// Binding the component returns this object, whose one override answers with a bundle
			// holding the referrer string and both timestamps.
			Shadows.shadowOf(this).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
				@Override
				public Bundle c(Bundle request) {
					Bundle details = new Bundle();
					details.putString("install_referrer", REFERRER);
					details.putLong("referrer_click_timestamp_seconds", CLICK);
					details.putLong("install_begin_timestamp_seconds", INSTALL);
					return details;
				}
			});
			// Called last so every shadow is in place when the app's own start-up runs.
			super.onCreate();
		}
	}

	@Test
	public void storeReferrerIsDecodedAndItsServersBecomeTheWhiteLabel() {
		startApp();
		connectDemo();
		// The campaign decode finishes after the connection; the extra idle runs any work posted
		// while the answer is applied.
		waitFor("campaign decoded", WhiteLabel::hasCustomLabels);
		idle();
		List<String> labels = ServersBase.getPreferentialLabels();
		assertTrue(String.valueOf(labels), labels.contains("Other Markets-Server"));
		assertEquals("broker_site", Settings.getString("Preferential.UtmSource", null));
		assertEquals("spring", Settings.getString("Preferential.UtmCampaign", null));
		List<String> events = Analytics.events();
		assertTrue(String.valueOf(events), events.contains("session {utm_campaign=spring, utm_source=broker_site}"));
		// Here the servers value is form-encoded, with + standing for the space.
		assertTrue(String.valueOf(events), events.contains("Confirm {servers=Other+Markets-Server}"));
		// Empty when no install event exists, so the next assertion fails with an empty message
		// instead of throwing.
		String install = events.stream().filter(e -> e.startsWith("Install AppStore")).findFirst().orElse("");
		assertTrue(install, install.contains("utm_referer_install=" + INSTALL) && install.contains("utm_source=broker_site"));
		assertEquals("77", RuntimeEnvironment.getApplication().getSharedPreferences("referral", Context.MODE_PRIVATE).getString("ref_id", null));
		String cookie = Analytics.variable("cookie");
		// The cookie carries the whole referrer in Uri-encoded form, followed by the install and
		// click times.
		assertTrue(cookie, cookie.contains("utm_android_referrer=" + Uri.encode(REFERRER) + ";referrer_install=" + INSTALL + ";referrer_click=" + CLICK));
	}
}
