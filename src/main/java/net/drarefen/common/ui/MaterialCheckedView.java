/*
 * A checked text view that flips its checked state on each click, because both constructors
 * register the view as its own click listener.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class MaterialCheckedView extends AppCompatCheckedTextView implements View.OnClickListener {

	public MaterialCheckedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnClickListener(this);
	}

	public MaterialCheckedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Calling setOnClickListener elsewhere replaces this listener and stops the toggling.
	 */
	@Override
	public void onClick(View v) {
		toggle();
	}
}
