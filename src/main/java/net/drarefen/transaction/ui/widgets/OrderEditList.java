/*
 * Makes a ListView reorderable. A press on a row's drag mark is claimed in onInterceptTouchEvent,
 * and onTouchEvent then follows the finger instead of scrolling. startPos and currentPos hold the
 * drag state and are INVALID_POSITION whenever no drag is running. No drag starts unless the
 * adapter implements DragListener and setDragMarkId has been given a non-zero id.
 */
package net.drarefen.transaction.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging the view with the drag mark id. While the finger moves
 * the adapter gets onMove(from, to) for each row crossed; on release it gets onShift(start, delta)
 * once, with the total distance moved.
 */
public class OrderEditList extends ListView {
	public interface DragListener {
		void onShift(int pos, int delta);

		void onMove(int oldIndex, int newIndex);
	}

	private DragListener listener;
	private int dragMarkId;
	private boolean dragEnabled = true;
	private int startPos = INVALID_POSITION;
	private int currentPos = INVALID_POSITION;
	private final Rect rect = new Rect();

	public OrderEditList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter becomes the drag listener only if it implements DragListener; any other
		// adapter turns dragging off.
		listener = adapter instanceof DragListener ? (DragListener) adapter : null;
	}

	public void setDragMarkId(int id) {
		dragMarkId = id;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	private boolean startDrag(MotionEvent event) {
		if (!dragEnabled || listener == null || dragMarkId == 0) return false;
		int position = pointToPosition((int) event.getX(), (int) event.getY());
		if (position == INVALID_POSITION) return false;
		// Children are indexed from the first visible row, so position 12 with first visible 10 is
		// child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		View mark = row == null ? null : row.findViewById(dragMarkId);
		if (mark == null || !mark.isShown()) return false;
		mark.getDrawingRect(rect);
		// The mark's bounds are moved into this list's coordinates so they can be compared with
		// the event point.
		offsetDescendantRectToMyCoords(mark, rect);
		if (!rect.contains((int) event.getX(), (int) event.getY())) return false;
		startPos = currentPos = position;
		// Stops parents, such as a scrolling container, from taking the gesture during the drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event)) return true;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a drag the list scrolls and clicks as usual.
		if (startPos == INVALID_POSITION) return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				// Points outside any row keep the last row, and onMove fires only when the row
				// changes.
				if (position != INVALID_POSITION && position != currentPos) {
					listener.onMove(currentPos, position);
					currentPos = position;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A drag from row 2 to row 5 sends onShift(2, 3); ending on the start row sends
				// nothing. Cancel ends the drag the same way as release.
				if (currentPos != startPos) listener.onShift(startPos, currentPos - startPos);
				startPos = currentPos = INVALID_POSITION;
				break;
		}
		return true;
	}
}
