/*
 * Wraps one inflated close-by line layout and forwards tag, redraw, alive and checked calls to the
 * CloseByRecordView inside it, which each call looks up by its id. The wrapper keeps no state of
 * its own. When the child is missing, each forwarding method does nothing and getTag returns null.
 */
package net.drarefen.transaction.ui.books;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.trade.CloseByRecordView;

public class BookPositionView extends FrameLayout {
	
	public BookPositionView (Context context, AttributeSet set) {
		super(context, set);
		inflate(context, R.layout.control_close_by_line, this);
	}
	
	public BookPositionView (Context context) {
		super(context);
		inflate(context, R.layout.control_close_by_line, this);
	}
	@Override
	public Object getTag() {
		final View view = findViewById(R.id.close_by_record);
		if (view == null) return null;
		
		return view.getTag();
	}
	/**
	 * Redraws only the inner record view; super is not called, so this call does not redraw the
	 * frame itself.
	 */
	@Override
	public void invalidate() {
		final CloseByRecordView view = (CloseByRecordView)findViewById(R.id.close_by_record);
		if (view != null) view.invalidate();
	}
	
	public void setAlive(boolean alive) {
		final CloseByRecordView view = (CloseByRecordView)findViewById(R.id.close_by_record);
		if (view != null) view.setAlive(alive);
	}
	
	protected void setChecked(boolean checked) {
		final CloseByRecordView view = (CloseByRecordView)findViewById(R.id.close_by_record);
		if (view != null) view.setChecked(checked);
	}
	
	/**
	 * Switches the divider between its selected and normal colour resources.
	 */
	protected void setDividerSelected(boolean selected) {
		final View view = findViewById(R.id.divider);
		if (view != null) view.setBackgroundResource(selected ? R.color.color_list_divider_selected : R.color.color_list_divider);
	}


	
	/**
	 * Attaching a tag also makes the record view checkable, so a row can be checked once data is
	 * set on it.
	 */
	@Override
	public void setTag(Object value) {
		final CloseByRecordView view = (CloseByRecordView)findViewById(R.id.close_by_record);
		if (view != null) view.setTag(value);
		
		if (view != null) view.setCheckable(true);
	}

}
