/*
 * A popup that wraps a ListViewWrap whose adapter is set by the caller. A row click closes the
 * popup and then passes the row position to the optional listener.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import net.drarefen.transaction.ui.common.WrappedPopup.ListViewWrap;

/**
 * Drop-down list sized to its rows; picking a row reports its position and closes the popup.
 */
public class ListPopup extends PopupWindow
{
	public interface ItemSelectListener
	{
		void onItemSelected(int position);
	}

	/**
	 * Created once in the constructor and used as the popup's whole content, so setAdapter only
	 * swaps the rows.
	 */
	private final ListViewWrap list;
	private ItemSelectListener listener = null;

	public ListPopup(Context context)
	{
		super(context);
		list = new ListViewWrap(context, null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The popup is already dismissed when the listener runs, so the listener may show
				// something else in its place.
				dismiss();
				// No listener, or a listener later set back to null, means a click only closes the
				// popup.
				if (listener != null)
					listener.onItemSelected(position);
			}
		});
		setContentView(list);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setAdapter(ListAdapter adapter)
	{
		list.setAdapter(adapter);
	}

	public void setOnItemSelectListener(ItemSelectListener listener)
	{
		this.listener = listener;
	}
}
