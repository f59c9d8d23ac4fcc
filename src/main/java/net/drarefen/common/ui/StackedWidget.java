/*
 * A FrameLayout that keeps one child visible, chosen by index from a layout attribute or from
 * setCurrentPage. It re-applies visibility to every child whenever a child is added or the page
 * changes.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.drarefen.transaction.R;

/**
 * A widget that shows one child at a time.
 */
public class StackedWidget extends FrameLayout {
	/**
	 * Index of the visible child; an index outside the children leaves all of them hidden.
	 */
	private int currentPage = 0;

	public StackedWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public StackedWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.StackedWidget, 0, 0);
		try {
			// Initial page from the first styleable attribute, defaulting to 0. The finally block
			// recycles the array even if reading throws.
			setCurrentPage(typedAttrs.getInt(0, 0));
		}
		finally {
			typedAttrs.recycle();
		}
	}

	private void updateChildVisibility() {
		int i, c = getChildCount();
		for (i = 0; i < c; i++) {
			View child = getChildAt(i);
			// In the layout editor hidden pages are GONE so they take no space in the preview. At
			// runtime they are INVISIBLE, so they keep their place in measuring and layout.
			if (isInEditMode())
				child.setVisibility(i == currentPage ? VISIBLE : GONE);
			else
				child.setVisibility(i == currentPage ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Hides or shows the new child according to the current page.
		updateChildVisibility();
	}

	public void setCurrentPage(int index) {
		// Setting the same page again does nothing.
		if (currentPage == index)
			return;
		currentPage = index;
		updateChildVisibility();
	}
}
