/*
 * Builds its whole view tree in code inside a scroll view. Two mode rows sit on top, with the
 * category check boxes below in their own layout. The mode flag and every count come from
 * Terminal.current(), and refresh rebuilds the box list from them. Both setFavoritesMode and a box
 * click go through the terminal first and then call refresh, so the view always redraws from
 * terminal state rather than tracking changes itself.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.NewsCategory;

/**
 * The news categories panel: a "favorites" row, a "categories" row (the one in use is marked) and
 * one check box per news category that shows or hides that category in the news list.
 */
public class NewsCategoriesView extends ScrollView {
	private final LinearLayout content;
	private final LinearLayout categoriesList;
	private final TextView favoritesCount, categoriesCount;
	/**
	 * Kept locally as well as sent to the terminal, because refresh needs it to mark the rows.
	 */
	private boolean favoritesMode = false;

	public NewsCategoriesView(Context context) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content);

		// The rows carry fixed ids so that refresh, and code holding this view, can find them with
		// findViewById.
		favoritesCount = addModeRow(R.id.layout_favorites, R.string.favorites);
		categoriesCount = addModeRow(R.id.layout_categories, R.string.categories);

		categoriesList = new LinearLayout(context);
		categoriesList.setOrientation(LinearLayout.VERTICAL);
		categoriesList.setPadding(px(16), 0, px(16), 0);
		content.addView(categoriesList);
	}

	private int px(float dp) {
		return (int) DeviceUtils.dpToPx(dp, getResources());
	}

	/**
	 * Adds a clickable row with a title and a count; returns the count view.
	 */
	private TextView addModeRow(int id, int title) {
		LinearLayout row = new LinearLayout(getContext());
		row.setId(id);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setClickable(true);
		row.setMinimumHeight(px(48));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(px(16), 0, px(16), 0);

		TextView name = new TextView(getContext());
		name.setText(title);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Zero width with weight 1 lets the title fill the row, which pushes the count to the
		// right edge.
		row.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		TextView count = new TextView(getContext());
		row.addView(count, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return count;
	}

	/**
	 * Shows only favourite news (true) or the news of the checked categories (false).
	 */
	public void setFavoritesMode(boolean favorites) {
		// Stored even when there is no terminal, so the mode is marked correctly once a terminal
		// appears.
		favoritesMode = favorites;
		Terminal terminal = Terminal.current();
		if (terminal != null)
			terminal.newsShowFavorites(favorites);
		refresh();
	}

	/**
	 * Reads the counts and categories again from the terminal.
	 */
	public void refresh() {
		Terminal terminal = Terminal.current();
		// Boxes are cleared before the terminal check, so with no terminal the list is empty while
		// the counts keep their last text.
		categoriesList.removeAllViews();
		if (terminal == null)
			return;

		favoritesCount.setText(String.valueOf(terminal.newsFavoritesCount()));
		categoriesCount.setText(String.valueOf(terminal.newsByCategoriesCount()));
		// The selected row and the bold count both show which mode is in use; exactly one row is
		// selected.
		findViewById(R.id.layout_favorites).setSelected(favoritesMode);
		findViewById(R.id.layout_categories).setSelected(!favoritesMode);
		favoritesCount.setTypeface(null, favoritesMode ? Typeface.BOLD : Typeface.NORMAL);
		categoriesCount.setTypeface(null, favoritesMode ? Typeface.NORMAL : Typeface.BOLD);

		int total = terminal.newsGetCategoriesCount();
		for (int i = 0; i < total; i++) {
			NewsCategory category = terminal.newsGetCategory(i);
			// Categories the terminal returns as null get no box, though later indices are still
			// shown.
			if (category == null)
				continue;
			// The terminal index is captured per box because the listener runs later, after the
			// loop has moved on.
			final int index = i;
			CheckBox box = new CheckBox(getContext());
			box.setMinimumHeight(px(48));
			box.setText(category.name + " (" + category.count + ")");
			box.setChecked(category.isVisible);
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Terminal current = Terminal.current();
					if (current != null)
						current.newsToggleCategory(index);
					// The box's checked state is not trusted; the list is rebuilt from the
					// terminal so counts and visibility match its state.
					refresh();
				}
			});
			categoriesList.addView(box);
		}
	}
}
