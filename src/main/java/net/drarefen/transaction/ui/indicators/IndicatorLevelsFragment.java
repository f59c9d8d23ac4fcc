/*
 * Edits the horizontal levels of one indicator. Each level gets a row with value and description
 * fields, plus a checkbox in selection mode, and a single style row at the bottom sets color and
 * width for all levels at once. Rows are rebuilt from indicator.levels when the indicator is set,
 * the fragment starts, the selection changes or defaults are restored. Field edits write straight
 * into the LevelInfo objects. The shared levelColor, levelWidth and levelStyle fields hold the
 * common style, and onShowing copies them into every level.
 */
package net.drarefen.transaction.ui.indicators;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.IndicatorInfo;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.transaction.ui.indicators.view.ColorsPallet;
import net.drarefen.transaction.ui.indicators.view.LineStyleView;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;

import net.drarefen.transaction.ui.objects.ObjectInfoFragment;

@SuppressLint("ParcelCreator")
public class IndicatorLevelsFragment extends BaseListFragment implements View.OnClickListener {
	/**
	 * Shared style for all levels: these defaults hold until createStyleRow reads the first
	 * non-null level, and onShowing copies them back into every level.
	 */
	private int levelColor=0xFFC0C0C0;
	private int levelWidth=1;
	private int levelStyle=1;

	private IndicatorInfo indicator;
	private ViewGroup levelsContainer;
	/**
	 * One picker instance serves every click on the style swatch; its listener is replaced on each
	 * click.
	 */
	private final ColorPickerFragment colorDialog=new ColorPickerFragment();

	public IndicatorLevelsFragment() {
		super(2);
	}


	/**
	 * Appends a level with an empty name at value 0, using the shared color and width and style 0.
	 * It relies on the container's last child being the style row, as rebuildLevelViews leaves it.
	 */
	private void addLevel() {
		if(indicator==null) return;
		if(levelsContainer==null) return;

		indicator.levels.add(new IndicatorInfo.LevelInfo("",0,levelColor,levelWidth,0));
		// the last row is the style row; keep it at the bottom
		ViewGroup cont=levelsContainer;
		// Detaching and re-adding the style row keeps it below the new level row; the new row's
		// index is size-1 because the level was just appended.
		View style=cont.getChildAt(cont.getChildCount()-1);
		cont.removeViewAt(cont.getChildCount()-1);
		View v=createLevelView(indicator.levels.size()-1,levelsContainer);
		levelsContainer.addView(v);
		levelsContainer.addView(style);
	}

	/**
	 * Builds the one row that sets color and width for every level. Returns null without an
	 * inflater or indicator, and returns the bare row if its line or spinner view is missing.
	 */
	private View createStyleRow(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater==null || indicator==null) return null;

		View holder = inflater.inflate(R.layout.param_line,parent, false);

		final LineStyleView lineView=(LineStyleView)holder.findViewById(R.id.param_line);
		MetaTraderSpinner spinner=(MetaTraderSpinner)holder.findViewById(R.id.param_value);
		if(lineView==null || spinner==null)
			return holder;

		// The first non-null level seeds the shared style; for levels [null, L(color c, width 3)]
		// the fields become c and 3.
		if(indicator.levels!=null) {
			for(int i=0;i<indicator.levels.size();i++) {
				IndicatorInfo.LevelInfo l=indicator.levels.get(i);
				if(l==null) continue;
				levelColor=l.color;
				levelWidth=l.width;
				levelStyle=l.style;
				break;
			}
		}

		lineView.setColor(levelColor);
		lineView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// On a pick, every non-null level gets the color, then the shared field and the
				// swatch update and the dialog closes.
				colorDialog.setSelectedColor(levelColor);
				colorDialog.show(getFragmentManager(),"");
				colorDialog.setColorListener(new ColorsPallet.ColorSelectListener() {

					@Override
					public void onColorSelected(int color) {
						if(indicator==null || indicator.levels==null) return;
						for(int i=0;i<indicator.levels.size();i++) {
							IndicatorInfo.LevelInfo l=indicator.levels.get(i);
							if(l==null) continue;
							l.color=color;
						}
						levelColor=color;
						lineView.setColor(color);
						colorDialog.dismiss();
					}
				});
			}
		});


		MetaTraderSpinner.HintAdapter adapter=ObjectInfoFragment.createPixelSpinnerAdapter(getActivity());
		adapter.setHintResource(R.string.style);
		spinner.setAdapter(adapter);

		// Spinner position p stands for width p+1, so widths outside 1..count reset to 1; with 5
		// entries, width 7 becomes 1.
		if(indicator.levels!=null) {

			for(int i=0;i<indicator.levels.size();i++) {
				IndicatorInfo.LevelInfo l=indicator.levels.get(i);
				if(l==null) continue;
				if(l.width<1 || l.width>adapter.getCount()) {
					l.width=1;
				}
			}
		}
		// levelWidth was read before the clamp above, so it is range-checked here; levelWidth 3
		// selects position 2.
		if(levelWidth>0 && levelWidth-1<spinner.getAdapter().getCount())
			spinner.setSelection(levelWidth-1);

		// Picking position p sets width p+1 on every non-null level and on the shared field; no
		// selection resets all to 1.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				if(indicator.levels!=null) {
					for(int i=0;i<indicator.levels.size();i++) {
						IndicatorInfo.LevelInfo l=indicator.levels.get(i);
						if(l==null) continue;
						l.width=position+1;
					}
				}
				levelWidth=position+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				if(indicator.levels!=null) {
					for(int i=0;i<indicator.levels.size();i++) {
						IndicatorInfo.LevelInfo l=indicator.levels.get(i);
						if(l==null) continue;
						l.width=1;
					}
				}
				levelWidth=1;
			}
		});

		return holder;
	}

	/**
	 * Has the terminal reset levels to defaults, then re-reads the indicator into the same object.
	 * With both window and indicator arguments set it addresses that indicator; otherwise it uses
	 * the chart-only overloads. The && skips the reload if the reset fails, and rows are rebuilt
	 * only when both calls succeed.
	 */
	private void restoreDefaultLevels() {
		TerminalHistory t=Terminal.current();
		if(t==null) return;
		Bundle args=getArguments();
		if(args==null) return;

		boolean res=false;
		int window=args.getInt("window",-1);
		int indicatorIndex=args.getInt("indicator",-1);
		int chart=args.getInt("chart",-1);
		if(window!=-1 && indicatorIndex!=-1) {
			res = t.historyIndicatorLevelsDefault(chart ,window,indicatorIndex ) && t.historyIndicatorInfo(chart, window, indicatorIndex, indicator);
		} else {
			res = t.historyIndicatorLevelsDefault(chart) && t.historyIndicatorInfo(chart, indicator);
		}
		if(res) {
			if(indicator==null) return;
			rebuildLevelViews();
		}
	}

	/**
	 * Clears the container, adds one row per level index and then the style row last, which
	 * addLevel depends on. Row positions match the indices kept in selectedIds.
	 */
	private void rebuildLevelViews(){
		if(levelsContainer==null || indicator==null) return;

		levelsContainer.removeAllViews();

		int sz=indicator!=null && indicator.levels!=null ? indicator.levels.size():0;
		for(int i=0;i<sz;i++) {
			View levelRow=createLevelView(i,levelsContainer);
			if(levelRow!=null) 
				levelsContainer.addView(levelRow,new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		View line=createStyleRow(levelsContainer);
		if(line!=null)
			levelsContainer.addView(line,new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Toggles: clears when everything is selected, otherwise adds every index from 0 to size-1 as
	 * a Long.
	 */
	@Override
	protected void onSelectAll() {
		if(selectedIds==null) return;
		if(areAllSelected()) {
			selectedIds.clear();
		} else {
			for(int i=indicator.levels.size()-1;i>=0;i--) {
				selectedIds.add((long) i);
			}
		}
		rebuildLevelViews();
	}
	/**
	 * Entering or leaving selection mode drops the selection and rebuilds rows so checkboxes show
	 * or hide.
	 */
	@Override
	protected boolean setSelectionMode(boolean mode) {
		if(!super.setSelectionMode(mode))
			return false;
		selectedIds.clear();
		rebuildLevelViews();
		return true;
	}

	/**
	 * Listeners capture this index and level, so rows must be rebuilt after the list changes to
	 * keep indices aligned. A null level yields an unbound row.
	 */
	public View createLevelView(final int index, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View holder = inflater.inflate(R.layout.record_indicator_level_edit,parent, false);
		final IndicatorInfo.LevelInfo level=indicator.levels.get(index);
		if(level==null)
			return holder;

		EditText value=(EditText)holder.findViewById(R.id.level);
		EditText desc=(EditText)holder.findViewById(R.id.description);
		if(value!=null) {
			value.setText(NumberFormatter.format(level.level,6,true));
			value.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Empty text sets the level to 0; text that fails to parse, such as "-", keeps
					// the previous value.
					if(s==null) return;
					if(s.length()==0) {
						level.level=0;
						return;
					}
					try {
						level.level=Double.valueOf(s.toString());
					} catch(NumberFormatException e) {
						return;
					}
				}
			});
		}
		if(desc!=null) {
			// Descriptions are capped at 31 characters and limited to the characters SymbolFilter
			// accepts.
			desc.setFilters(new InputFilter[] {new InputFilter.LengthFilter(31), new SymbolFilter()});
			desc.setText(level.name);
			desc.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					level.name=(s==null ? "" : s.toString());
				}
			});


		}

		CheckBox check=(CheckBox)holder.findViewById(R.id.check);
		if(check!=null) {
			if(isSelectionMode()) {
				check.setVisibility(View.VISIBLE);
				// The listener is removed before setChecked so restoring the state does not call
				// toggleSelection.
				check.setOnCheckedChangeListener(null);
				check.setChecked(selectedIds.contains((long) index));
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						toggleSelection(index);
					}
				});
			} else {
				check.setVisibility(View.GONE);
			}
		}

		return holder;
	}

	/**
	 * If the view is not created yet, the rebuild returns early and onStart builds the rows later.
	 */
	public void setIndicator(IndicatorInfo indicator) {
		this.indicator=indicator;
		rebuildLevelViews();
	}

	/**
	 * Pushes the shared color, width and style into every non-null level.
	 */
	@Override
	public void onShowing() {
		if(indicator==null || indicator.levels==null) return;
		for(int i=0;i<indicator.levels.size();i++) {
			IndicatorInfo.LevelInfo l=indicator.levels.get(i);
			if(l==null) continue;
			l.width=levelWidth;
			l.color=levelColor;
			l.style=levelStyle;

		}
	}
	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		//! Adding item in options menu
		MenuItem item=menu.add(Menu.NONE, R.id.menu_add_level, Menu.NONE, R.string.menu_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(loadIconDrawable(R.drawable.ic_add));
		// Adding is enabled only with an indicator and fewer than 32 levels.
		item.setEnabled(indicator!=null && indicator.levels.size()<32);
		super.addMenuItems(menu, inflater);
	}

	@Override
	public void onClick(View view) {
		int id=view.getId();
		switch(id) {
		case R.id.reset: 
			restoreDefaultLevels();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_indicator_params, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		switch (id) {
		case R.id.menu_add_level:
			addLevel();
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The title comes from the "name" argument, and the drawer is disabled only when arguments
	 * exist. A NullPointerException from a missing activity or window is ignored.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Bundle args=getArguments();
		if(args!=null) {
			setTitle(args.getString("name",""));
			disableDrawer();
		}
		if(indicator==null) return;
		rebuildLevelViews();
		try {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} catch(NullPointerException e) {
			
		}
	}

	/**
	 * Reuses the parameters layout: shows the levels tab, hides the parameter list and wires the
	 * reset button.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		levelsContainer=(ViewGroup)view.findViewById(R.id.levels);

		View tab=view.findViewById(R.id.tab_levels);
		if(tab!=null)
			tab.setVisibility(View.VISIBLE);
		View params=view.findViewById(R.id.params_list);
		if(params!=null) 
			params.setVisibility(View.GONE);
		View reset=view.findViewById(R.id.reset);
		if(reset!=null)
			reset.setOnClickListener(this);
	}

	/**
	 * Walks from the highest index down so removals do not shift indices still to be checked; with
	 * {1,3} selected, index 3 goes first, then 1.
	 */
	@Override
	protected void onDeleteSelected() {
		if(indicator==null) return;
		for(int i=indicator.levels.size()-1;i>=0;i--) {
			if(!selectedIds.contains((long) i)) continue;
			indicator.levels.remove(i);
		}
		selectedIds.clear();
		rebuildLevelViews();
	}

	@Override
	protected boolean areAllSelected() {
		// Compares counts only; since selectedIds holds level indices, equal counts mean each
		// index is selected.
		int sz=indicator!=null && indicator.levels!=null ? indicator.levels.size():0;
		return sz==selectedIds.size();
	}

	/**
	 * Rejects an inserted chunk whole if any character falls outside letters, digits, space and _
	 * . % $; returning "" drops it, returning source keeps it. Pasting "RSI-70" inserts nothing.
	 */
	private static class SymbolFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			for(;start<end;start++) {
				char c=source.charAt(start);

				if(!((c>='A' && c<='Z') || (c>='a' && c<='z') || (c>='0' && c<='9') || c==' ' || c=='_' || c=='.' || c=='%' || c=='$'))  {
					return "";
				}
			}
			return source;
		}
	}

	@Override
	public String getScreenTitle() { return "indicator_levels"; }
}
