/*
 * Runs the app once, outside the assertions of the test suite. It starts the web API replacement
 * before anything else, picks a MAIN intent or a VIEW intent from the start.link property, and
 * lets both the looper clock and real time run for about two seconds. It then follows at most one
 * activity the app started, draws the window shown to a PNG and prints every journal file. Native
 * graphics mode is what gives decor.draw real pixels for the picture.
 */
package net.drarefen.transaction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command (README): does the host's part and no more. Builds MainActivity through
 * Robolectric (optionally with the VIEW link of -Dstart.link), runs its looper, saves a PNG of the
 * window that is shown to target/start.png and prints the journal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The web API replacement, started before the application starts the app's web API worker. */
	@BeforeClass
	public static void webApi() {
		webapi.WebApiServer.start();
	}

	@Test
	public void start() throws Exception {
		// as on a device without the advertising-ID service: its binding fails, so the Facebook SDK answers
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String link = System.getProperty("start.link");
		// An unset or empty property leaves the plain MAIN intent in place.
		if (link != null && !link.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		intent.setClassName("net.drarefen.transaction", MainActivity.class.getName());
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Twenty rounds of 100 ms on the looper clock, each followed by 100 ms of real sleep, give
		// about two seconds on both clocks.
		for (int i = 0; i < 20; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100); // the app's own threads (connect, web API) run in real time
		}
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		// Only the first started activity is followed, and only when its intent names a component.
		if (next != null && next.getComponent() != null) {
			System.out.println("started: " + next.getComponent().getClassName());
			// The class is loaded by the name in the intent and must be an Activity, or asSubclass
			// throws ClassCastException.
			activity = (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap is at least 1×1, since createBitmap rejects a zero width or height, which a
		// window that has not been laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// try-with-resources closes the file even when compression throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + activity.getClass().getName() + ", picture: " + png.getAbsolutePath());
		// Flushing first makes buffered entries reach the log files before they are read.
		Journal.flush();
		System.out.println("journal:");
		// With no log path, or a directory that cannot be listed, only the heading is printed.
		File logs = Journal.getLogPath() == null ? null : new File(Journal.getLogPath());
		File[] files = logs == null ? null : logs.listFiles();
		if (files != null) {
			for (File f : files) {
				// Each file is printed whole, in listFiles order, using the platform's default
				// charset.
				System.out.print(new String(Files.readAllBytes(f.toPath())));
			}
		}
	}
}
