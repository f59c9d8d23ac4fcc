/*
 * Turns one IndicatorInfo and its IndicatorSettings into list rows that edit that info object in
 * place. The constructor picks a Row subclass for each input from its type code, then adds one
 * StyleRow per graph and a final LevelsRow. getView creates each row's view once, binds it and
 * keeps it in the row. Spinners, widths and colours write into the info as soon as they change,
 * while typed text waits for flush(), which the owner must call before using the info; reload()
 * rebinds every created row after the info changes elsewhere.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.IndicatorInfo;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.indicators.IndicatorLevelsFragment;
import net.drarefen.transaction.ui.indicators.view.ColorsPallet;
import net.drarefen.transaction.ui.indicators.view.LineStyleView;
import net.drarefen.transaction.ui.objects.ObjectInfoFragment;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;

/**
 * Rows of the indicator inputs screen: one row per input of the settings (by its type code), one
 * colour and width row per graph, and a row that opens the levels screen. Text rows are written
 * into the IndicatorInfo by flush(); spinners, colours and widths are written when chosen.
 */
public class IndicatorParamsAdapter extends BaseAdapter {
	/**
	 * The inputs of one indicator, by index. Type codes: 0 none, 1 int, 2 shift, 4 applied price
	 * (IndicatorInfo.apply, handled here), 5 choice from createValueSpinner, 6 double.
	 */
	public interface IndicatorSettings {
		int getCount();
		int getTypeCode(int index);
		int getTitleResId(int index);
		/**
		 * Must return an adapter for every index with type code 5, because SpinnerRow sets a hint
		 * on the result without a null check.
		 */
		MetaTraderSpinner.HintAdapter createValueSpinner(int index);
		int getIntValue(int index, IndicatorInfo info);
		String getValueText(int index, IndicatorInfo info);
		void setValue(int index, Object value, IndicatorInfo info);
		String getBandName(Context context, int graphIndex);
	}

	/** Codes of IndicatorInfo.apply: the seven prices, then another indicator's data. */
	private static final int APPLY_FIRST_INDICATOR = 7, APPLY_PREVIOUS_INDICATOR = 8;
	/**
	 * Each name's array index is its apply code, 0 to 6; SpinnerRow relies on this when it fills
	 * codes.
	 */
	private static final int[] PRICE_NAMES = {R.string.price_close, R.string.price_open, R.string.high,
		R.string.low, R.string.price_median, R.string.price_typical, R.string.price_weighted};

	private final Fragment owner;
	private final Context context;
	private final IndicatorInfo info;
	private final IndicatorSettings settings;
	private final List<Row> rows = new ArrayList<>();
	/**
	 * One picker serves every StyleRow; each click replaces its listener, so the chosen colour
	 * goes to the graph whose line was tapped.
	 */
	private final ColorPickerFragment colorPicker = new ColorPickerFragment();

	private abstract class Row {
		/**
		 * Null until getView creates it; flush and reload skip rows that have no view.
		 */
		View view;
		abstract View create(LayoutInflater inflater);
		abstract void bind();
		void flush() { }
	}

	private class TextRow extends Row {
		final int index;
		EditText edit;

		TextRow(int index) { this.index = index; }

		@Override
		View create(LayoutInflater inflater) {
			View v = inflater.inflate(R.layout.param_text, null, false);
			((TextView) v.findViewById(R.id.param_title)).setText(settings.getTitleResId(index));
			edit = (EditText) v.findViewById(R.id.param_value);
			int code = settings.getTypeCode(index);
			// Code 6 allows a decimal point and code 2 a minus sign; code 1 takes digits only.
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | (code == 6 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | (code == 2 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
			return v;
		}

		@Override
		void bind() { edit.setText(settings.getValueText(index, info)); }

		@Override
		void flush() {
			try {
				String text = edit.getText().toString().trim();
				// Example: "14" on an int input becomes Integer 14; "1.5" on the same input, or
				// empty text, throws and is ignored.
				settings.setValue(index, settings.getTypeCode(index) == 6 ? (Object) Double.valueOf(text) : (Object) Integer.valueOf(text), info);
			} catch (NumberFormatException ignored) {
				// text that is not a number leaves the stored value as it was
			}
		}
	}

	private class SpinnerRow extends Row {
		final int index;
		/**
		 * Maps spinner position to apply code; only createApplyAdapter fills it, so it stays empty
		 * for code 5 rows.
		 */
		final List<Integer> codes = new ArrayList<>();
		MetaTraderSpinner spinner;

		SpinnerRow(int index) { this.index = index; }

		@Override
		View create(LayoutInflater inflater) {
			View v = inflater.inflate(R.layout.param_spinner, null, false);
			spinner = (MetaTraderSpinner) v.findViewById(R.id.param_value);
			// Code 4 builds the applied-price list here; any other code gets its list from the
			// settings.
			MetaTraderSpinner.HintAdapter adapter = settings.getTypeCode(index) == 4 ? createApplyAdapter() : settings.createValueSpinner(index);
			adapter.setHintResource(settings.getTitleResId(index));
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Code 4 maps the position through codes into info.apply; code 5 stores the
					// position itself as the value.
					if (settings.getTypeCode(index) == 4)
						info.apply = codes.get(position);
					else
						settings.setValue(index, position, info);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			return v;
		}

		@SuppressWarnings("unchecked")
		private MetaTraderSpinner.HintAdapter createApplyAdapter() {
			MetaTraderSpinner.HintAdapter adapter = new MetaTraderSpinner.HintAdapter(context, R.layout.record_param_spinner, R.id.param_title);
			adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
			for (int i = 0; i < PRICE_NAMES.length; i++) {
				adapter.add(context.getString(PRICE_NAMES[i]));
				codes.add(i);
			}
			// Example: with only canCalculateFromPrevious set, positions 0 to 6 are the prices and
			// position 7 maps to code 8.
			if (info.canCalculateFromBase) {
				adapter.add(context.getString(R.string.first_indicator_data));
				codes.add(APPLY_FIRST_INDICATOR);
			}
			if (info.canCalculateFromPrevious) {
				adapter.add(context.getString(R.string.previous_indicator_data));
				codes.add(APPLY_PREVIOUS_INDICATOR);
			}
			return adapter;
		}

		@Override
		void bind() {
			// An apply code not offered in this list gives -1, and an out-of-range value leaves
			// the spinner where it was.
			int position = settings.getTypeCode(index) == 4 ? codes.indexOf(info.apply) : settings.getIntValue(index, info);
			if (position >= 0 && position < spinner.getAdapter().getCount())
				spinner.setSelection(position);
		}
	}

	private class StyleRow extends Row {
		final int graph;
		LineStyleView line;
		MetaTraderSpinner spinner;

		StyleRow(int graph) { this.graph = graph; }

		@Override
		View create(LayoutInflater inflater) {
			View v = inflater.inflate(R.layout.param_line, null, false);
			line = (LineStyleView) v.findViewById(R.id.param_line);
			spinner = (MetaTraderSpinner) v.findViewById(R.id.param_value);
			MetaTraderSpinner.HintAdapter adapter = ObjectInfoFragment.createPixelSpinnerAdapter(context);
			String name = settings.getBandName(context, graph);
			// A null band name, as IndicatorParamAdapter returns, falls back to the graph's own
			// name.
			adapter.setHint(name != null ? name : info.graph.get(graph).name);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 means width 1, position 1 width 2, and so on; bind reverses this
					// mapping.
					info.graph.get(graph).width = position + 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only the graph's first colour is shown and edited here.
					colorPicker.setSelectedColor(info.graph.get(graph).colors[0]);
					colorPicker.show(owner.getFragmentManager(), "");
					colorPicker.setColorListener(new ColorsPallet.ColorSelectListener() {
						@Override
						public void onColorSelected(int color) {
							info.graph.get(graph).colors[0] = color;
							line.setColor(color);
							colorPicker.dismiss();
						}
					});
				}
			});
			return v;
		}

		@Override
		void bind() {
			IndicatorInfo.GraphInfo g = info.graph.get(graph);
			line.setColor(g.colors[0]);
			if (g.width >= 1 && g.width <= spinner.getAdapter().getCount())
				spinner.setSelection(g.width - 1);
		}
	}

	private class LevelsRow extends Row {
		TextView hint;

		@Override
		View create(LayoutInflater inflater) {
			View v = inflater.inflate(R.layout.record_levels_button, null, false);
			((TextView) v.findViewById(R.id.param_title)).setText(R.string.indicator_levels);
			hint = (TextView) v.findViewById(R.id.hint);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MetaTraderBaseActivity activity = (MetaTraderBaseActivity) owner.getActivity();
					// The levels screen is looked up only after handleTransaction returns true; it
					// then gets this same info object, so level edits land in the indicator being
					// edited.
					if (activity == null || !activity.handleTransaction(MainScreen.INDICATOR_LEVELS, owner.getArguments()))
						return;
					IndicatorLevelsFragment levels = (IndicatorLevelsFragment) MainScreen.INDICATOR_LEVELS.getFragment(false);
					if (levels != null)
						levels.setIndicator(info);
				}
			});
			return v;
		}

		@Override
		void bind() {
			StringBuilder str = new StringBuilder();
			for (IndicatorInfo.LevelInfo level : info.levels) {
				if (str.length() > 0)
					str.append(", ");
				// Levels are joined with commas; with no levels the hint is empty.
				str.append(NumberFormatter.format(level.level, 6, true));
			}
			hint.setText(str.toString());
		}
	}

	public IndicatorParamsAdapter(Fragment owner, IndicatorInfo info, IndicatorSettings settings) {
		this.owner = owner;
		// The owner must be attached to an activity here, since that activity is the context for
		// all inflation and strings.
		this.context = owner.getActivity();
		this.info = info;
		this.settings = settings;
		for (int i = 0; i < settings.getCount(); i++) {
			int code = settings.getTypeCode(i);
			// Code 0 and any other code get no row, so row positions need not match input indexes.
			if (code == 1 || code == 2 || code == 6)
				rows.add(new TextRow(i));
			else if (code == 4 || code == 5)
				rows.add(new SpinnerRow(i));
		}
		for (int i = 0; i < info.graph.size(); i++)
			rows.add(new StyleRow(i));
		rows.add(new LevelsRow());
	}

	/** Writes the typed values into the IndicatorInfo. */
	public void flush() {
		// Rows never shown have no view and nothing typed, so skipping them leaves their stored
		// values as they are.
		for (Row row : rows)
			if (row.view != null)
				row.flush();
	}

	/** Shows the IndicatorInfo's values again, after it was reset. */
	public void reload() {
		for (Row row : rows)
			if (row.view != null)
				row.bind();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Each row's view is made once and kept, so reload() and flush() reach it. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored because rows differ in layout and each row owns its view.
		Row row = rows.get(position);
		if (row.view == null) {
			row.view = row.create(LayoutInflater.from(context));
			row.bind();
		}
		return row.view;
	}
}
