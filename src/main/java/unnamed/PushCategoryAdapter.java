/*
 * Feeds an Android list with message categories. Six items are created once, and each refresh
 * keeps category 0 plus any other category that has messages, so list positions index that
 * filtered list. notifyDataSetChanged rebuilds the filtered list before the base class tells
 * observers, and setSelectedPosition goes through it. Subclasses decide whether delete mode is on.
 * The checked-id set is the caller's own object and is read each time a row is drawn.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.drarefen.transaction.R;

public abstract class PushCategoryAdapter extends BaseAdapter {
	/**
	 * Every slot must be filled before refreshVisibleItems runs, because it reads each item's id.
	 */
	private final CategoryItem []categories;
	private final boolean highlightSelected;
	/**
	 * Starts at 0, so with highlighting on the first row is drawn selected until
	 * setSelectedPosition is called.
	 */
	private int selectedPosition;
	private final List<CategoryItem> visibleItems;
	protected final HashSet<Long> checkedIds;
	private Context context;

	
	public PushCategoryAdapter(Context context, boolean highlightSelected, HashSet<Long> checkedItems) {
		categories=new CategoryItem[6];
		this.context = context;
		this.highlightSelected = highlightSelected;
		visibleItems = new ArrayList<>();
		checkedIds = checkedItems;
		categories[0]=CategoryItem.create(0);
		categories[1]=CategoryItem.create(1);
		categories[2]=CategoryItem.create(2);
		categories[3]=CategoryItem.create(3);
		categories[5]=CategoryItem.create(5);
		categories[4]=CategoryItem.create(4);
		// Filtering runs here so getCount is right before the first draw.
		refreshVisibleItems();
	}
	/**
	 * Keeps array order, not creation order: if only categories 2 and 5 have messages, the list is
	 * [0, 2, 5] and position 1 maps to category 2.
	 */
	private void refreshVisibleItems() {
		visibleItems.clear();
		for (CategoryItem item: categories)
			if (item.id==0)	// category 0 is always listed
				visibleItems.add(item);
			else
				if (item.getMessageCount() > 0)
					visibleItems.add(item);
		
	}
	
	public int getCount() {
		return visibleItems.size();
	}
	
	public Object getItem(int position) {
		// Out-of-range positions give null, which getItemId turns into -1 and getView into a null
		// view.
		if ((position < 0) || (position >= visibleItems.size()))
			return null;
		return visibleItems.get(position);
	}
	
	public long getItemId(int position) {
		final CategoryItem item = (CategoryItem) getItem(position);
		if (item == null)
			return -1;
		return item.id;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryItem item = (CategoryItem) getItem(position);
		if ((context==null) || (item==null))
			return null;
		// A recycled row keeps its old icon, texts, visibility and background, so every branch
		// below sets each of them again.
		View view = convertView;
		if (view==null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (li==null)
				return null;
			view = li.inflate(R.layout.record_push_messages_category, parent, false);
		}

		ImageView iv = view.findViewById(R.id.icon);
		if (iv!=null)
			iv.setImageResource(item.iconResId);

		TextView message = view.findViewById(R.id.last_message);
		String text = item.getLastMessage();
		if (message!=null) {
			if (TextUtils.isEmpty(text))
				message.setVisibility(View.GONE);
			else {
				message.setVisibility(View.VISIBLE);
				message.setText(text);
			}
		}

		TextView name = view.findViewById(R.id.name);
		if (name!=null)
			name.setText(item.name);

		if ((selectedPosition == position) && (highlightSelected))
			view.setBackgroundColor(context.getResources().getColor(R.color.list_item_selected));
		else
			view.setBackgroundDrawable(null);
		
		TextView unread = view.findViewById(R.id.unread);
		if (unread!=null) {
			int count = item.getUnreadCount();
			if (count > 0) {
				unread.setText(String.valueOf(count));
				unread.setVisibility(View.VISIBLE);
			} else
				unread.setVisibility(View.GONE);
		}

		CheckBox selection = view.findViewById(R.id.delete_checkbox);
		if (selection!=null) {
			if (isDeleteMode()) {
				selection.setVisibility(View.VISIBLE);
				// The cast matters because the set holds Long; a boxed Integer would never match.
				selection.setChecked(checkedIds.contains((long)item.id));
			}
			else
				selection.setVisibility(View.INVISIBLE);
		}
		return view;
	}
	
	/**
	 * Marks the row the user opened; with highlighting on, it is drawn selected.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		// Refiltering first makes getCount agree with the new messages before observers query it
		// again.
		refreshVisibleItems();
		super.notifyDataSetChanged();
	}
	
	protected abstract boolean isDeleteMode();
}
