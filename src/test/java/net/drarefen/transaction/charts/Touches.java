package net.drarefen.transaction.charts;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Finger gestures on the chart views and the ring menu, shared by the chart tests. */
final class Touches {

	private Touches() {
	}

	static void idle() {
		for (int i = 0; i < 5; i++)
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void touch(View view, int action, long down, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		touch(view, MotionEvent.ACTION_UP, down, x, y);
		idle();
	}

	static void longPress(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, MotionEvent.ACTION_UP, down, x, y);
		idle();
	}

	/** Two fingers on a diagonal through the centre, each at these distances from it in turn. */
	static void pinch(View view, float... halves) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_DOWN, down, cx - halves[0], cy - halves[0]);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, down, cx - halves[0], cy - halves[0], cx + halves[0], cy + halves[0]);
		for (float a : halves)
			touch(view, MotionEvent.ACTION_MOVE, down, cx - a, cy - a, cx + a, cy + a);
		float a = halves[halves.length - 1];
		touch(view, MotionEvent.ACTION_POINTER_UP | second, down, cx - a, cy - a, cx + a, cy + a);
		touch(view, MotionEvent.ACTION_UP, down, cx - a, cy - a);
		idle();
	}

	static PopupWindow popup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Taps the chart, then the ring menu item at this index (0 indicators, 1 cross, 2 settings, 3
	 * objects, 4..12 the periods M1..MN): the middle of its slot on the ring, 95 dp from the
	 * centre, once the opening spin has settled.
	 */
	static void ringItem(View surface, int index) {
		tap(surface, 100, 100);
		PopupWindow ring = popup();
		assertTrue(ring.isShowing());
		View view = ring.getContentView();
		float density = view.getResources().getDisplayMetrics().density;
		int deg = 27 * index + 13 - 207;
		if (deg <= -90)
			deg += 351;
		double angle = Math.toRadians(deg - 90);
		tap(view, (float) (view.getWidth() / 2 + 95 * density * Math.cos(angle)),
				(float) (view.getHeight() / 2 + 95 * density * Math.sin(angle)));
		assertFalse(ring.isShowing());
	}
}
