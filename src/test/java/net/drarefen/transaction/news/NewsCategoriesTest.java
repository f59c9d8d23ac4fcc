/*
 * Tests marking a news item as a favourite and the categories screen, which switches the news list
 * between favourites and a category filter. openNews must run first, since it stores the activity
 * that openCategories and choose read later. rowOf finds a row by its title among the list's drawn
 * child views. openCategories taps the categories menu item and returns the shown fragment's view.
 * choose taps one of that screen's mode rows and expects the news list fragment back.
 */
package net.drarefen.transaction.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.news.fragments.NewsCategoriesFragment;
import net.drarefen.transaction.ui.news.fragments.NewsListFragment;

import org.junit.Test;

import unnamed.NewsCategoriesView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Favourites and the news categories. */
public class NewsCategoriesTest extends AppTestBase {

	/**
	 * Null until openNews sets it; openCategories, choose and the tests read it afterwards.
	 */
	private MainActivity activity;

	private ListView openNews() {
		activity = startApp();
		connectDemo();
		clickView(R.id.bottom_bar_news);
		return activity.findViewById(R.id.content_list);
	}

	/**
	 * Searches only the child views the list has laid out, not every adapter item. It returns the
	 * first row whose message text equals the title, and -1 when none does.
	 */
	private static int rowOf(ListView list, String title) {
		for (int row = 0; row < list.getChildCount(); row++)
			if (title.equals(((TextView) list.getChildAt(row).findViewById(R.id.message)).getText().toString()))
				return row;
		return -1;
	}

	private NewsCategoriesView openCategories() {
		tapMenu(activity, R.string.categories);
		assertTrue(shown(activity) instanceof NewsCategoriesFragment);
		return (NewsCategoriesView) shown(activity).getView();
	}

	/** The count on the "Categories" row. */
	private static String categoriesCount(NewsCategoriesView categories) {
		// The count is taken as the second child of the Categories row's layout, so changing the
		// children of that row changes what this reads, or makes the cast fail.
		return ((TextView) ((ViewGroup) categories.findViewById(R.id.layout_categories)).getChildAt(1)).getText().toString();
	}

	private ListView choose(NewsCategoriesView categories, int mode) {
		// idle runs before the check so that the fragment switch started by the click has taken
		// place.
		categories.findViewById(mode).performClick();
		idle();
		assertTrue(shown(activity) instanceof NewsListFragment);
		return activity.findViewById(R.id.content_list);
	}

	@Test
	public void favouriteItemIsStarredAndFavouritesModeListsOnlyIt() {
		// Opens the gold item, adds it to favourites and checks that the menu then offers removal
		// instead.
		ListView list = openNews();
		int gold = rowOf(list, "Gold extends its rally");
		list.performItemClick(list.getChildAt(gold), gold, list.getAdapter().getItemId(gold));
		idle();
		tapMenu(activity, R.string.add_to_favorites);
		assertNotNull(menuButton(activity, R.string.remove_from_favorites));
		activity.onBackPressed();
		idle();
		// The list is looked up again after going back, so that the checks read the list now
		// shown.
		list = activity.findViewById(R.id.content_list);
		assertEquals(View.VISIBLE, list.getChildAt(rowOf(list, "Gold extends its rally")).findViewById(R.id.favorite).getVisibility());
		assertEquals(View.GONE, list.getChildAt(rowOf(list, "EURUSD holds steady ahead of the central bank meeting")).findViewById(R.id.favorite).getVisibility());

		NewsCategoriesView categories = openCategories();
		// The count is kept so the last assertion can show that choosing favourites mode leaves
		// the Categories row's count as it was.
		String count = categoriesCount(categories);
		list = choose(categories, R.id.layout_favorites);
		// In favourites mode only the single favourite remains, and it sits at row 0.
		assertEquals(1, list.getCount());
		assertEquals(0, rowOf(list, "Gold extends its rally"));
		assertEquals(count, categoriesCount(openCategories()));
	}

	@Test
	public void uncheckedCategoryLeavesTheList() {
		openNews();
		NewsCategoriesView categories = openCategories();
		// The checkbox is found by its label, which includes the category's item count, here 1.
		CheckBox indices = (CheckBox) withText(categories, "Indices (1)");
		assertTrue(indices.isChecked());
		indices.performClick();
		idle();
		// With Indices unchecked, category mode leaves two of the three items and drops the stocks
		// headline.
		ListView list = choose(categories, R.id.layout_categories);
		assertEquals(2, list.getCount());
		assertEquals(-1, rowOf(list, "US stocks open higher"));
	}
}
