/*
 * Shows the user's selected symbols for editing, with drag reordering in normal mode and
 * multi-delete in selection mode. Records are loaded from the current TerminalSelected into a
 * nested ArrayAdapter shown in an OrderEditList. Drags report onShift to the terminal and onMove
 * to reorder the adapter's rows. Selection uses the selectedIds set inherited from
 * BaseListFragment, and only rows for which selectedCanDelete returns true can be checked. Deletes
 * go to the terminal first and matching rows are dropped from the adapter only when it reports
 * success. An empty list swaps the list view for the "mark" view.
 */
package net.drarefen.transaction.ui.selected;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalNative;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.transaction.ui.widgets.OrderEditList;

@SuppressLint("ParcelCreator")
public class SelectedEditFragment
	extends BaseListFragment
	implements AdapterView.OnItemClickListener
{
	
	//region Variables
	
	private SelectedEditFragment.SelectedListAdapter adapter;
	
	//endregion
	
	//region Constructor
	
	public SelectedEditFragment()
	{
		super(2);
	}
	
	//endregion
	
	private void updateListVisibility(boolean visible)
	{
		View view = getView();
		if (view == null) return;
		View list = view.findViewById(R.id.symbols);
		if (list != null) list.setVisibility(visible ? View.VISIBLE : View.GONE);
		View mark = view.findViewById(R.id.mark);
		if (mark != null) mark.setVisibility(visible ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onSelectAll()
	{
		TerminalSelected term = Terminal.current();
		SelectedEditFragment.SelectedListAdapter a = adapter;
		if (a == null || term == null) return;
		
		// Toggles between clearing the selection and selecting every deletable row.
		if (areAllSelected())
		{
			selectedIds.clear();
		}
		else
		{
			for (int i = 0; i < a.getCount(); i++)
			{
				SelectedRecord item = a.getItem(i);
				if (item != null && term.selectedCanDelete(item.id)) selectedIds.add(item.id);
			}
		}
		a.notifyDataSetChanged();
	}
	
	@Override
	protected boolean setSelectionMode(boolean enable)
	{
		// The base class decides whether the mode changed; when it refuses, selection and dragging
		// are left as they are.
		if (!super.setSelectionMode(enable)) return false;
		selectedIds.clear();
		if (adapter != null) adapter.notifyDataSetChanged();
		
		View view = getView();
		if (view == null) return true;
		
		OrderEditList list = view.findViewById(R.id.symbols);
		if (list == null) return true;
		// Dragging is turned off while selecting so row taps toggle check boxes instead of
		// starting a reorder.
		list.setDragEnabled(!enable);
		
		return true;
	}
	
	/**
	 * Expects the adapter to exist; onViewCreated creates it before the first call. Rows are
	 * replaced only when selectedGet succeeds, otherwise the old rows stay, but visibility is
	 * updated either way.
	 */
	public void loadSelected()
	{
		SelectedEditFragment.SelectedListAdapter a = adapter;
		List<SelectedRecord> sel = new ArrayList<>();
		TerminalSelected term = Terminal.current();
		// Returns before touching visibility when no terminal or native library is available.
		if (term == null || !TerminalNative.isLibraryLoaded()) return;
		
		if (term.selectedGet(sel))
		{
			a.clear();
			for (SelectedRecord s : sel) a.add(s);
		}
		
		updateListVisibility(a.getCount() > 0);
	}
	
	//region BaseListFragment
	
	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater)
	{
		MenuItem item = menu.add(0, R.id.menu_selected_add, 0, R.string.add_symbol);
		item.setIcon(loadIconDrawable(R.drawable.ic_add));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.addMenuItems(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_selected_symbols_edit, container, false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		TerminalSelected term = Terminal.current();
		if (term == null || !TerminalNative.isLibraryLoaded()) return;
		
		// Taps matter only in selection mode, and rows the terminal refuses to delete cannot be
		// checked.
		if (!isSelectionMode()) return;
		SelectedEditFragment.SelectedListAdapter a = adapter;
		SelectedRecord item = a.getItem(position);
		if (!term.selectedCanDelete(item.id)) return;
		
		toggleSelection(item.id);
		
		a.notifyDataSetInvalidated();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item == null) return false;
		
		if (item.getItemId() == R.id.menu_selected_add)
		{
			openScreenSimple(MainScreen.SELECTED_ADD_FOLDERS);
			AnalyticsEvents.ViewEvent.SYMBOLS.track();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		//region action bar
		
		setTitleRes(R.string.title_edit_symbols);
		disableDrawer();
		
		//endregion
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		adapter = new SelectedEditFragment.SelectedListAdapter(view.getContext());
		loadSelected();
		
		// The generic findViewById cast throws ClassCastException if the symbols view is of
		// another type; it is logged and no listener or adapter is attached.
		try
		{
			OrderEditList list = view.findViewById(R.id.symbols);
			if (list == null) return;
			list.setOnItemClickListener(this);
			list.setDragMarkId(R.id.drag_mark);
			list.setAdapter(adapter);
		}
		catch (ClassCastException ex)
		{
			Journal.add("Selected", ex.getMessage());
		}
	}
	
	@Override
	public void onDeleteSelected()
	{
		TerminalSelected term = Terminal.current();
		if (term == null || !TerminalNative.isLibraryLoaded() || adapter == null) return;
		if (!isSelectionMode() || selectedIds.isEmpty()) return;
		
		int i = 0;
		// The selected ids are copied into an array because selectedDelete takes a long[].
		long[] ids = new long[selectedIds.size()];
		for (long l : selectedIds) ids[i++] = l;
		if (term.selectedDelete(ids))
		{
			// the index only advances when nothing was removed at it
			for (i = 0; i < adapter.getCount(); )
			{
				SelectedRecord item = adapter.getItem(i);
				if (!selectedIds.contains(item.id))
				{
					i++;
					continue;
				}
				adapter.remove(item);
			}
		}
		if (adapter.getCount() == 0) updateListVisibility(false);
		
		// Selection is cleared even when the terminal rejected the delete.
		selectedIds.clear();
	}
	
	//endregion
	
	//region BaseListFragment overrides
	
	@Override
	protected boolean areAllSelected()
	{
		TerminalSelected term = Terminal.current();
		
		SelectedEditFragment.SelectedListAdapter a = adapter;
		// A missing adapter or terminal, or an empty list, counts as all selected, so onSelectAll
		// then only clears.
		if (a == null || a.getCount() == 0 || term == null) return true;
		
		int count = 0;
		for (int i = 0; i < a.getCount(); i++)
		{
			SelectedRecord item = a.getItem(i);
			if (item != null && term.selectedCanDelete(item.id)) count++;
		}
		
		// Only counts are compared, not which ids.
		return count == selectedIds.size();
	}
	
	@Override
	public String getScreenTitle()
	{
		return "symbol";
	}
	
	//endregion
	
	private class SelectedListAdapter
		extends ArrayAdapter<SelectedRecord>
		implements OrderEditList.DragListener
	{
		
		//region Variables
		
		private boolean selectable = true;
		
		//endregion
		
		//region Constructor
		
		public SelectedListAdapter(Context context)
		{
			// ArrayAdapter fills the symbol_name view with each record's toString text.
			super(context, R.layout.record_selected_edit_list_item, R.id.symbol_name);
		}
		
		//endregion
		
		//region OrderEditList.DragListener
		
		@Override
		public void onShift(int pos, int delta)
		{
			TerminalSelected term = Terminal.current();
			if (term != null && TerminalNative.isLibraryLoaded())
			{
				// The terminal keeps the order; the refresh redraws rows after the drag.
				term.selectedShift(pos, delta);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public void onMove(int oldIndex, int newIndex)
		{
			if (oldIndex >= getCount()) return;
			SelectedRecord item = getItem(oldIndex);
			if (item == null) return;
			remove(item);
			// Example with three rows, moving 0 to 2: after removal two rows remain, 2 is not
			// below 2, so the item is appended at the end.
			if (newIndex < getCount()) insert(item, newIndex);
			else add(item);
		}
		
		//endregion
		
		//region ArrayAdapter overrides
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			
			SelectedRecord item = getItem(position);
			
			//region Symbol info
			
			TextView sd = view.findViewById(R.id.symbol_description);
			if (item != null)
			{
				if (sd != null)
				{
					sd.setText(item.description);
				}
				view.setBackgroundResource(R.drawable.drag_list_background);
				ImageView dragIcon = view.findViewById(R.id.drag_icon);
				if (dragIcon != null)
				{
					// The drag handle is hidden during selection, matching setSelectionMode
					// turning dragging off.
					dragIcon.setVisibility(isSelectionMode() || !selectable ? View.INVISIBLE : View.VISIBLE);
				}
			}
			
			//endregion
			
			//region Selection
			
			CheckBox checkBox = view.findViewById(R.id.delete_checkbox);
			if (checkBox != null && item != null)
			{
				if (isSelectionMode() && selectable)
				{
					TerminalSelected term = Terminal.current();
					if (term != null && TerminalNative.isLibraryLoaded() && term.selectedCanDelete(item.id))
					{
						checkBox.setVisibility(View.VISIBLE);
					}
					else
					{
						// INVISIBLE keeps the check box's space so undeletable rows stay aligned
						// with checkable ones; outside selection mode GONE removes it.
						checkBox.setVisibility(View.INVISIBLE);
					}
					checkBox.setChecked(selectedIds.contains(item.id));
				}
				else
				{
					checkBox.setVisibility(View.GONE);
				}
			}
			
			//endregion
			
			return view;
		}
		
		//endregion
		
	}
	
}
