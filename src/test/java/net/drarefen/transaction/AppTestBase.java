/*
 * Shared harness for app tests. startApp builds MainActivity through its whole lifecycle, and
 * closeApp tears it down after each test. Static helpers drive the main looper, connect accounts
 * through Terminal.current, and simulate taps, drawer and menu picks, typing and touch gestures.
 * Almost every action ends with idle, so posted work and results from background threads have run
 * before a test asserts. The controller field is the only instance state: startApp sets it, and
 * clickView, shown and closeApp read it.
 */
package net.drarefen.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.textfield.TextInputLayout;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.trade.RiskWarningDisclaimerDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import unnamed.DrawerAdapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as the host does (MainActivity through Robolectric, with the MetaTrader5
 * application and the engine stand-in) and waits on the main looper. Each test class runs in a
 * JVM of its own (surefire reuseForks=false), since the engine and the terminal keep their state for
 * the process, as on a device: tests of one class share a connection once one is made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The account that the engine stand-in's data file gives its demo server. */
	protected static final String SERVER = "Demo Broker-Demo";
	/**
	 * The demo account's login, compared with networkAccountLogin to tell whether that account is
	 * the connected one.
	 */
	protected static final long LOGIN = 1001;
	protected static final String PASSWORD = "Master1!";

	/**
	 * Set by startApp; it stays null when a test never starts the app, which closeApp checks
	 * before tearing down.
	 */
	protected ActivityController<MainActivity> controller;

	/** Closes the activity as the system would, so that the next test's one starts afresh. */
	@After
	public void closeApp() {
		if (controller != null) {
			// The activity goes through pause, stop and destroy in lifecycle order, then idle runs
			// the work posted while closing, before the next test starts.
			controller.pause().stop().destroy();
			idle();
		}
	}

	protected MainActivity startApp() {
		return startApp(new Intent(Intent.ACTION_MAIN));
	}

	protected MainActivity startApp(Intent intent) {
		// Naming MainActivity explicitly makes the intent resolve to it whatever its action,
		// including the VIEW links the deep link tests send.
		intent.setClassName("net.drarefen.transaction", MainActivity.class.getName());
		// setup runs create, start, post-create, resume and visible, so the activity is fully
		// shown before idle runs its startup posts.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** Runs what the main looper has due, letting background threads post their results. */
	protected static void idle() {
		// Five steps of 50 ms advance the looper clock by 250 ms in all, which also runs delayed
		// posts that fall due within that time.
		for (int i = 0; i < 5; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		// Polls up to 200 times. Each round advances the looper 50 ms and sleeps 5 ms of real time
		// so background threads can progress, which allows about 10 s of looper time and 1 s of
		// real time before the final assertTrue fails with the message what.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling; the final assertion still decides
				// the result.
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Connects the demo account through the app's own Terminal.connect and waits for status 4;
	 * does nothing when it is connected already.
	 */
	protected static void connectDemo() {
		Terminal terminal = Terminal.current();
		// Both checks are needed: a connection to any other account still leads to a full connect.
		if (terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == LOGIN) {
			return;
		}
		connect(SERVER, LOGIN, PASSWORD);
	}

	/**
	 * Connects an account (one new to its server is opened by its first password) through the
	 * app's Terminal.connect, saving the password, and waits until it is the connected one and
	 * the "Connect" thread has ended; accepts the risk warning an account's first connection shows.
	 */
	protected static void connect(String server, long login, String password) {
		Terminal terminal = Terminal.current();
		terminal.connect(login, ServersBase.getInstance().getServerHash(server), password, null, true);
		// It also waits until no live thread is named "Connect", so the app's connect work has
		// ended before the next step starts.
		waitFor("connected " + login, () -> terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == login
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "Connect".equals(t.getName())));
		// This runs after the connection, since the warning appears on an account's first
		// connection.
		acceptRiskWarning();
	}

	/** Runs the main looper up to the next move of the symbol's quote, so that a request sent now meets that quote. */
	public static void nextTick(String symbol) {
		double ask = Terminal.current().selectedGet(symbol).getAsk();
		// Runs one looper task at a time, at most 1000, until the ask differs exactly from the one
		// read before. If no tick comes, it returns without failing, after the final idle has run
		// what the looper has queued.
		for (int i = 0; i < 1000 && Terminal.current().selectedGet(symbol).getAsk() == ask; i++)
			Shadows.shadowOf(Looper.getMainLooper()).runToNextTask();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Accepts the risk warning that an account's first connection shows, where it is shown. */
	protected static void acceptRiskWarning() {
		idle();
		// Looks in every resumed activity, not only the test's own, then ticks the acceptance
		// check before pressing OK.
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
			if (added(a, RiskWarningDisclaimerDialog.class) != null) {
				added(a, RiskWarningDisclaimerDialog.class).getView().findViewById(R.id.accept_check).performClick();
				added(a, RiskWarningDisclaimerDialog.class).getView().findViewById(R.id.button_ok).performClick();
				idle();
			}
	}

	protected static Activity nextStarted(Activity activity) {
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		// Builds a plain Activity holding the started intent without running its lifecycle; the
		// result is null when nothing was started.
		return next == null ? null : Robolectric.buildActivity(Activity.class, next).get();
	}

	/** The screen shown in the content frame. */
	protected static Fragment shown(Activity activity) {
		// This is null when no fragment sits in R.id.content.
		return activity.getFragmentManager().findFragmentById(R.id.content);
	}

	protected Fragment shown() {
		return shown(controller.get());
	}

	protected static int selectedChart() {
		return Terminal.current().historySelectedChart();
	}

	/** Stores four earlier sessions of five minutes, as RateDialog keeps them, that ended daysAgo days ago. */
	protected static void storeRateSessions(long daysAgo) throws ReflectiveOperationException {
		long now = System.currentTimeMillis() / 1000;
		Class<?> type = Class.forName("net.drarefen.transaction.tools.RateDialog$Session");
		Constructor<?> constructor = type.getDeclaredConstructor();
		// setAccessible lets the class's no-argument constructor be called even when it is not
		// public.
		constructor.setAccessible(true);
		// getField only finds public fields, so startTime and duration must be public in Session.
		Field start = type.getField("startTime");
		Field duration = type.getField("duration");
		start.setAccessible(true);
		duration.setAccessible(true);
		HashSet<Object> sessions = new HashSet<>();
		for (int i = 1; i <= 4; i++) {
			Object session = constructor.newInstance();
			// Times are in seconds. Session i starts 3600 * i before the moment daysAgo days back:
			// with daysAgo 2, session 1 starts at now - 172800 - 3600 and lasts 300 seconds.
			start.setLong(session, now - daysAgo * 86400 - 3600 * i);
			duration.setLong(session, 300);
			sessions.add(session);
		}
		Settings.putObject("RateDialog.SessionInfo", sessions);
	}

	/** The first added fragment of this class (a screen or a dialog), or null. */
	protected static <T extends Fragment> T added(Activity activity, Class<T> type) {
		// The isAdded check stops a fragment that the manager still lists but that has been
		// removed from being returned.
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (type.isInstance(f) && f.isAdded())
				return type.cast(f);
		return null;
	}

	protected void clickView(int id) {
		controller.get().findViewById(id).performClick();
		idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Types into the fragment's edit field (or the edit field of its text input layout). */
	protected static void type(Fragment fragment, int id, String text) {
		View view = fragment.getView().findViewById(id);
		// An id of a TextInputLayout leads to its inner EditText; any other id must name an
		// EditText itself, or the cast throws.
		EditText edit = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
		edit.setText(text);
		idle();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The first text view under root (itself included) that shows the text, or null. */
	protected static TextView withText(View root, String text) {
		// Searches depth-first with children in order, comparing the whole shown text exactly.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the drawer's row of the section, as a user opens a screen from the phone's drawer. */
	protected static void openSection(Activity activity, MainScreen section) {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof DrawerAdapter.MenuItem2 && ((DrawerAdapter.MenuItem2) item).section == section) {
				// performItemClick with a freshly built row view, using the position as the id,
				// runs the drawer's item click listener as a real tap would.
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				idle();
				return;
			}
		}
		// The test fails when the drawer holds no row for that section.
		throw new AssertionError("no drawer row for " + section);
	}

	/** The drawer's account header row, as the user opens the accounts list. */
	protected static void openAccounts(Activity activity) {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		// Row 0 is taken to be the account header.
		drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
		idle();
	}

	/** The tablet side menu's row of this section. */
	protected static void openFromMenu(Activity activity, MainScreen section) {
		ListView menu = activity.findViewById(R.id.menu_list);
		// Unlike openSection, a missing row raises no error here: nothing is clicked, and idle
		// still runs.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i) instanceof DrawerAdapter.MenuItem2
					&& ((DrawerAdapter.MenuItem2) menu.getAdapter().getItem(i)).section == section)
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
		idle();
	}

	/** The toolbar's button of the menu item (or action mode item) with this title, or null. */
	protected static View menuButton(Activity activity, int title) {
		ViewGroup menu = activity.findViewById(R.id.actionbar_menu);
		String text = activity.getString(title);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View view = menu.getChildAt(i);
			// Text buttons are matched by their text and icon buttons by their content
			// description; contentEquals compares the title string with any CharSequence label.
			CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			if (label != null && text.contentEquals(label))
				return view;
		}
		return null;
	}

	protected static void tapMenu(Activity activity, int title) {
		View button = menuButton(activity, title);
		// Fails with the item's title when the toolbar shows no such button.
		assertNotNull("menu button " + activity.getString(title), button);
		button.performClick();
		idle();
	}

	protected static void clickChild(ExpandableListView list, int group, int child) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Converts the group and child into the flat list position that performItemClick expects.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(adapter.getChildView(group, child, false, null, list), flat, adapter.getChildId(group, child));
		idle();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog lastDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		return Shadows.shadowOf(lastDialog()).getMessage().toString();
	}

	protected static void clickPositive() {
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static PopupWindow latestPopup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A finger event (one pointer per x, y pair) dispatched to the view. */
	protected static void touch(View view, int action, long down, float... xy) {
		// Values are read as x then y pairs; an odd trailing value is ignored, because the integer
		// division drops it.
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
		// Every event of one gesture shares down as its down time, while the event time is now.
		// The trailing arguments set meta state, buttons, device id, edge flags, source and flags
		// to 0, and both precisions to 1.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch because obtain may hand out a pooled event.
		event.recycle();
	}

	protected static void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point, with one down time, make a click with no movement.
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		touch(view, MotionEvent.ACTION_UP, down, x, y);
		idle();
	}

	protected static void longPress(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		// Holding the pointer down for one second of looper time lets the long-press timeout fire
		// before the up arrives.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, MotionEvent.ACTION_UP, down, x, y);
		idle();
	}

	/**
	 * Taps the chart, then the ring menu item at this index (0 indicators, 1 cross, 2 settings, 3
	 * objects, 4..12 the periods M1..MN): the middle of its slot on the ring, 95 dp from the
	 * centre, once the opening spin has settled.
	 */
	protected static void ringItem(View surface, int index) {
		tap(surface, 100, 100);
		PopupWindow ring = latestPopup();
		assertTrue(ring.isShowing());
		View view = ring.getContentView();
		float density = view.getResources().getDisplayMetrics().density;
		// Each item has a 27-degree slot, and 13 reaches the middle of that slot. Values at or
		// below -90 wrap by 351, which is 13 slots of 27. For example, index 0 gives -194, which
		// wraps to 157, while index 4 gives -86 and is kept.
		int deg = 27 * index + 13 - 207;
		if (deg <= -90)
			deg += 351;
		// Subtracting 90 measures the angle from the top, since screen y grows downward: deg 0
		// lands straight above the centre and deg 90 to its right.
		double angle = Math.toRadians(deg - 90);
		tap(view, (float) (view.getWidth() / 2 + 95 * density * Math.cos(angle)),
				(float) (view.getHeight() / 2 + 95 * density * Math.sin(angle)));
		// The ring closes once an item is picked, so a tap that misses its slot leaves it showing
		// and fails here.
		assertFalse(ring.isShowing());
	}
}
