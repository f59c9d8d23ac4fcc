/*
 * Builds a plain title bar inside a TitleBar view: a vertical stack of title and subtitle that
 * takes the spare width, then a row of menu buttons at the end. The constructor creates these
 * views once. Later ActionBarHost calls only change their text or rebuild the button row. Taps on
 * the buttons are passed to the owning fragment's onOptionsItemSelected, so the fragment handles
 * them as it would toolbar items.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.common.ui.ActionBarHost;
import net.drarefen.common.ui.TitleBar;

/**
 * Shows a fragment's title, subtitle and menu in a TitleBar of its own layout (a dialog on
 * tablets) instead of the activity's toolbar. A tap on a menu item goes to the fragment.
 */
public class TitleBarHelper implements ActionBarHost
{
	private final Fragment fragment;
	private final TextView title;
	private final TextView subtitle;
	private final LinearLayout menuHolder;

	public TitleBarHelper(TitleBar bar, Fragment fragment)
	{
		this.fragment = fragment;
		Context context = bar.getContext();
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(context);
		title.setTextSize(18);
		title.setSingleLine(true);
		subtitle = new TextView(context);
		subtitle.setTextSize(14);
		subtitle.setSingleLine(true);
		// The subtitle starts hidden, so a bar that only ever gets a title reserves no blank
		// second line.
		subtitle.setVisibility(View.GONE);
		texts.addView(title);
		texts.addView(subtitle);
		// Width 0 with weight 1 lets the texts take whatever width the menu row leaves; with
		// single-line texts, a long title is cut rather than pushing the buttons off the bar.
		bar.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		menuHolder = new LinearLayout(context);
		menuHolder.setOrientation(LinearLayout.HORIZONTAL);
		bar.addView(menuHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setTitle(String text, int gravity)
	{
		title.setText(text);
		title.setGravity(gravity);
	}

	@Override
	public void setSubtitle(String text, int gravity)
	{
		subtitle.setText(text);
		subtitle.setGravity(gravity);
		// Null or empty text collapses the subtitle with GONE and frees its line; any other text
		// shows it again.
		subtitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * One button per visible item: its icon, or its title when it has none.
	 */
	@Override
	public void inflateMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first makes a repeated call replace the buttons rather than add a second set.
		menuHolder.removeAllViews();
		Context context = menuHolder.getContext();
		// This gives 12 dp of padding on every side of each button's icon or text.
		int padding = (int) DeviceUtils.dpToPx(12);
		for (int index = 0; index < menu.size(); index++) {
			// The click listener captures this item, so each button reports its own menu item.
			final MenuItem item = menu.getItem(index);
			if (!item.isVisible())
				continue;
			View button;
			if (item.getIcon() != null) {
				ImageView image = new ImageView(context);
				image.setImageDrawable(item.getIcon());
				// The title becomes the content description because an icon button shows no text.
				image.setContentDescription(item.getTitle());
				button = image;
			} else {
				TextView text = new TextView(context);
				text.setText(item.getTitle());
				button = text;
			}
			button.setPadding(padding, padding, padding, padding);
			// A disabled item still gets a button, which mirrors the item's enabled state.
			button.setEnabled(item.isEnabled());
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					fragment.onOptionsItemSelected(item);
				}
			});
			menuHolder.addView(button);
		}
	}
}
