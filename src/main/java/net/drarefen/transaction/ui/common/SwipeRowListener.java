/*
 * Turns horizontal swipes over list rows into showing or hiding a per-row button panel, and routes
 * taps on the shown panel. ACTION_DOWN records where the gesture began and which row is under it.
 * The first ACTION_MOVE that passes the touch slop more horizontally than vertically claims the
 * gesture, and ACTION_UP either ends that swipe or, when a panel is open, resolves the tap through
 * findButton. At most one panel is open at a time, held in openButtons with its list position.
 * Subclasses override updateRowButtons and onRowButtonClick to fill the buttons and act on them.
 */
package net.drarefen.transaction.ui.common;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Touch listener of a list whose rows hold a hidden button panel (the view with the given id). A
 * swipe to the left over a row shows its panel, a swipe to the right or a scroll hides it. A tap
 * on the shown panel goes to onRowButtonClick with the button under the finger (the panel itself
 * when no button is there); any other tap only hides the panel.
 */
public class SwipeRowListener implements View.OnTouchListener
{
	private final ListView listView;
	private final int buttonsId;
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * List position under ACTION_DOWN, or INVALID_POSITION when the touch began outside every row.
	 */
	private int downPosition = AdapterView.INVALID_POSITION;
	private boolean swiping = false;
	private View openButtons = null;
	private int openPosition = AdapterView.INVALID_POSITION;

	public SwipeRowListener(ListView listView, int deleteButtonId)
	{
		this.listView = listView;
		this.buttonsId = deleteButtonId;
		this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * Called before a row's panel is shown, to set up its buttons.
	 */
	public void updateRowButtons(View container, int listPos) { }

	/**
	 * Called for a tap on the shown panel; closes the panel.
	 */
	public void onRowButtonClick(View button, int listPos)
	{
		hideButtons();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				swiping = false;
				downPosition = listView.pointToPosition((int) downX, (int) downY);
				// Returning false leaves the down to the list, so its scrolling and clicks can
				// still start.
				return false;
			case MotionEvent.ACTION_MOVE: {
				// Once a swipe is claimed, its remaining moves are consumed so the list does not
				// scroll.
				if (swiping)
					return true;
				final float dx = event.getX() - downX;
				final float dy = event.getY() - downY;
				// Example: with a slop of 16 px, dx -30 and dy 10 is a left swipe that shows the
				// panel; dx 30 and dy 40 is no swipe.
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					swiping = true;
					if (dx < 0)
						showButtons(downPosition);
					else
						hideButtons();
					cancelList(event);
					return true;
				}
				// A mostly vertical move past the slop counts as a scroll: the panel closes and
				// the list keeps the event.
				if (Math.abs(dy) > touchSlop)
					hideButtons();
				return false;
			}
			case MotionEvent.ACTION_UP:
				if (swiping) {
					swiping = false;
					return true;
				}
				// With no open panel, a tap is left to the list as a normal row click.
				if (openButtons == null)
					return false;
				// The list's pending click is cancelled, so a tap on or beside the panel does not
				// also open the row.
				cancelList(event);
				View button = findButton(event);
				if (button != null)
					onRowButtonClick(button, openPosition);
				else
					hideButtons();
				return true;
			case MotionEvent.ACTION_CANCEL:
				swiping = false;
				return false;
		}
		return false;
	}

	private void showButtons(int position)
	{
		// Closes any previous panel first, keeping at most one open.
		hideButtons();
		if (position == AdapterView.INVALID_POSITION)
			return;
		// Converts the adapter position to an index among the visible children; a row off screen
		// yields null and nothing opens.
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		View buttons = (row == null) ? null : row.findViewById(buttonsId);
		if (buttons == null)
			return;
		updateRowButtons(buttons, position);
		buttons.setVisibility(View.VISIBLE);
		openButtons = buttons;
		openPosition = position;
	}

	private void hideButtons()
	{
		if (openButtons != null)
			openButtons.setVisibility(View.GONE);
		openButtons = null;
		openPosition = AdapterView.INVALID_POSITION;
	}

	/**
	 * The visible child of the open panel under the touch, the panel itself, or null when the touch
	 * is outside the panel.
	 */
	private View findButton(MotionEvent event)
	{
		// Raw coordinates are compared with screen locations, so the test does not depend on the
		// list's scroll or on how deep the panel is nested.
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();
		if (!contains(openButtons, x, y))
			return null;
		if (openButtons instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) openButtons;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && contains(child, x, y))
					return child;
			}
		}
		return openButtons;
	}

	private static boolean contains(View view, int x, int y)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
		return rect.contains(x, y);
	}

	/**
	 * Stops the list's own press, click and long press for the gesture taken over here.
	 */
	private void cancelList(MotionEvent event)
	{
		// A copy is sent so the original event is left as it was.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		listView.onTouchEvent(cancel);
		cancel.recycle();
	}
}
