/*
 * Tests the order and content of the news list rows and the reader screen reached by tapping an
 * item. openNews starts the app, connects, switches to the news tab, checks that the list fragment
 * is shown and stores the activity. The reader test polls the Robolectric WebView shadow's last
 * loadDataWithBaseURL call, because an item's body is loaded after a loading page. It then steps
 * with Previous and Next through the three items and checks which of the two menu buttons is
 * enabled at each end.
 */
package net.drarefen.transaction.news;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.news.fragments.NewsFragment;
import net.drarefen.transaction.ui.news.fragments.NewsListFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The news list and reading an item. */
public class NewsReadTest extends AppTestBase {

	private MainActivity activity;

	private ListView openNews() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_news);
		assertTrue(shown(activity) instanceof NewsListFragment);
		return activity.findViewById(R.id.content_list);
	}

	@Test
	public void listShowsNewestItemFirstWithSourceAndTime() {
		ListView list = openNews();
		assertEquals(3, list.getCount());
		assertEquals("US stocks open higher", text(list.getChildAt(0), R.id.message));
		// Only the start of the outer text is checked: the source name followed by the time.
		assertTrue(text(list.getChildAt(0), R.id.message_outer).startsWith("Market Wire, 1:35:00"));
		assertEquals("Gold extends its rally", text(list.getChildAt(1), R.id.message));
		assertEquals("EURUSD holds steady ahead of the central bank meeting", text(list.getChildAt(2), R.id.message));
		// Row checkboxes stay hidden while the list is not in delete mode.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete_checkbox).getVisibility());
		assertFalse(activity.findViewById(R.id.empty_list_text).isShown());
		assertEquals(activity.getString(R.string.menu_news), text(activity, R.id.actionbar_title));
	}

	@Test
	public void itemBodyArrivesLaterAndPreviousAndNextWalkTheList() {
		ListView list = openNews();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		idle();
		Fragment shown = shown(activity);
		assertTrue(shown instanceof NewsFragment);
		// The shadow keeps the data and mime type of the last loadDataWithBaseURL call, which the
		// waits below poll.
		ShadowWebView web = Shadows.shadowOf((WebView) shown.getView().findViewById(R.id.news_view));
		// The text body came with event 12 after the loading page.
		waitFor("text body", () -> "text/plain".equals(web.getLastLoadDataWithBaseURL().mimeType));
		assertEquals("US stocks opened higher on Wednesday, led by technology shares.", web.getLastLoadDataWithBaseURL().data);
		// The newest item is at position 0, so nothing comes after it and Next is disabled.
		assertFalse(menuButton(activity, R.string.news_next).isEnabled());

		// Previous moves down the list to older items: from row 0 to row 1, whose MHTML body is
		// shown as text/html.
		tapMenu(activity, R.string.news_previous);
		waitFor("MHTML body", () -> web.getLastLoadDataWithBaseURL().data.contains("<h3>Market review</h3>"));
		assertEquals("text/html", web.getLastLoadDataWithBaseURL().mimeType);
		tapMenu(activity, R.string.news_previous);
		waitFor("HTML body", () -> web.getLastLoadDataWithBaseURL().data.contains("The euro traded in a narrow range"));
		// Row 2 is the oldest item, so Previous is disabled there.
		assertFalse(menuButton(activity, R.string.news_previous).isEnabled());
		tapMenu(activity, R.string.news_next);
		waitFor("MHTML body again", () -> web.getLastLoadDataWithBaseURL().data.contains("<h3>Market review</h3>"));
		// Back on row 1, Next is enabled again because row 0 lies ahead.
		assertTrue(menuButton(activity, R.string.news_next).isEnabled());
	}
}
