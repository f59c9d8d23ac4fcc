/*
 * Edits the parameters of one indicator and writes them back to the terminal. onViewCreated reads
 * chart, window, indicator index and name from the arguments, picks a settings object by exact
 * indicator name, and loads IndicatorInfo from the terminal. It then builds an
 * IndicatorParamsAdapter whose rows become list headers. saveIndicator flushes the adapter and
 * either updates the existing indicator or updates and adds the pending one. Saving runs on Done
 * and in onShowing, reset reloads defaults, and any message on topic 1022 while started leaves the
 * screen.
 */
package net.drarefen.transaction.ui.indicators;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.IndicatorInfo;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

import unnamed.BollingerBandsSettings;
import unnamed.MarketFacilitationIndexSettings;
import unnamed.IntegerValueType;
import unnamed.BullsPowerSettings;
import unnamed.CciSettings;
import unnamed.DeMarkerSettings;
import unnamed.BandsParamsAdapter;
import unnamed.ForceIndexSettings;
import unnamed.FractalsSettings;
import unnamed.GatorOscillatorSettings;
import unnamed.IchimokuSettings;
import unnamed.MacdSettings;
import unnamed.MovingAverageSettings;
import unnamed.MfiSettings;
import unnamed.IntegerOptionType;
import unnamed.ObvSettings;
import unnamed.OsmaSettings;
import unnamed.WilliamsPercentRangeSettings;
import unnamed.IndicatorParamsAdapter;
import unnamed.AccumulationDistributionSettings;
import unnamed.RsiSettings;
import unnamed.AcceleratorOscillatorSettings;
import unnamed.RviSettings;
import unnamed.AdxSettings;
import unnamed.ParabolicSarSettings;
import unnamed.AwesomeOscillatorSettings;
import unnamed.StochasticSettings;
import unnamed.IntParamAdapter;
import unnamed.IndicatorParamAdapter;
import unnamed.AlligatorSettings;
import unnamed.VolumesSettings;

public class IndicatorParamsFragment extends BaseFragment implements View.OnClickListener {
	private IndicatorInfo indicatorInfo;
	/**
	 * -1 means unset; with both window and indicator set, an existing indicator is edited,
	 * otherwise the chart's pending indicator.
	 */
	private int chartId=-1;
	private int windowIndex=-1,indicatorIndex=-1;

	private IndicatorParamsAdapter.IndicatorSettings indicatorSettings=null;
	private IndicatorParamsAdapter paramsAdapter;
	/**
	 * Subscribed only between onStart and onStop; message, flags and object are ignored.
	 */
	private MessageHandler updateListener=new MessageHandler() {
		@Override
		public void onMessage(int message,int flags,Object object) {
			
			handleBack();
		}
	};

	public IndicatorParamsFragment() {
		super(2);
		// Created up front so terminal calls can fill it in place.
		indicatorInfo=new IndicatorInfo();
	}

	/**
	 * Flushes adapter edits into indicatorInfo before sending. For an existing indicator it logs
	 * "change" and updates it by window and index. Otherwise a failed update deletes the pending
	 * indicator and returns false, and success logs "add" and adds it, counting a nonzero return
	 * as success. Callers check that paramsAdapter is non-null.
	 */
	private boolean saveIndicator() {
		TerminalHistory t=Terminal.current();
		if(t==null) return false;
		paramsAdapter.flush();
		boolean res;
		Bundle args=getArguments();
		String chartName=args==null ? null: args.getString("name");
		if(windowIndex!=-1 && indicatorIndex!=-1) {
			ApiService.logEventPair(chartName,"change");
			res=t.historyIndicatorUpdate(chartId, windowIndex, indicatorIndex, indicatorInfo);
		} else {
			if(!t.historyIndicatorUpdate(chartId, indicatorInfo)) {
				t.historyIndicatorDelete();
				return false;
			}
			ApiService.logEventPair(chartName,"add");
			res= t.historyIndicatorAdd(chartId,false)!=0;
		}
		return res;
	}
	/**
	 * Matches the exact, case-sensitive name; an empty or unknown name returns null, which makes
	 * the first load in onViewCreated leave the screen.
	 */
	private IndicatorParamsAdapter.IndicatorSettings createIndicatorSettings(String name) {
		if(TextUtils.isEmpty(name))
			return null;
		Activity activity=getActivity();
		if("Moving Average".equals(name)) {
			return new MovingAverageSettings(activity);
		} else if("Bollinger Bands".equals(name)) {
			return new BollingerBandsSettings(activity);
		} else if("Average Directional Movement Index".equals(name)) {
			return new AdxSettings(activity);
		} else if("Envelopes".equals(name)) {
			return new BandsParamsAdapter(activity);
		} else if("Standard Deviation".equals(name)) {
			return new IndicatorParamAdapter(activity);
		} else if("Ichimoku Kinko Hyo".equals(name)) {
			return new IchimokuSettings(activity);
		} else if("Average True Range".equals(name)) {
			return new IntParamAdapter(activity);
		} else if("Bears Power".equals(name)) {
			return new IntegerValueType(activity);
		} else if("Bulls Power".equals(name)) {
			return new BullsPowerSettings(activity);
		} else if("Commodity Channel Index".equals(name)) {
			return new CciSettings(activity);
		} else if("DeMarker".equals(name)) {
			return new DeMarkerSettings(activity);
		} else if("Force Index".equals(name)) {
			return new ForceIndexSettings(activity);
		} else if("Momentum".equals(name)) {
			return new IntegerOptionType(activity);
		} else if("Moving Average of Oscillator".equals(name)) {
			return new OsmaSettings(activity);
		} else if("Relative Strength Index".equals(name)) {
			return new RsiSettings(activity);
		} else if("Relative Vigor Index".equals(name)) {
			return new RviSettings(activity);
		} else if("Williams' Percent Range".equals(name)) {
			return new WilliamsPercentRangeSettings(activity);
		} else if("Accumulation/Distribution".equals(name)) {
			return new AccumulationDistributionSettings(activity);
		} else if("Money Flow Index".equals(name)) {
			return new MfiSettings(activity);
		} else if("On Balance Volume".equals(name)) {
			return new ObvSettings(activity);
		} else if("Volumes".equals(name)) {
			return new VolumesSettings(activity);
		} else if("Accelerator Oscillator".equals(name)) {
			return new AcceleratorOscillatorSettings(activity);
		} else if("Awesome Oscillator".equals(name)) {
			return new AwesomeOscillatorSettings(activity);
		} else if("Gator Oscillator".equals(name)) {
			return new GatorOscillatorSettings(activity);
		} else if("Alligator".equals(name)) {
			return new AlligatorSettings(activity);
		} else if("Market Facilitation Index".equals(name)) {
			return new MarketFacilitationIndexSettings(activity);
		} else if("Parabolic SAR".equals(name)) {
			return new ParabolicSarSettings(activity);
		} else if("Fractals".equals(name)) {
			return new FractalsSettings(activity);
		} else if("MACD".equals(name)) {
			return new MacdSettings(activity);
		} else if("Stochastic Oscillator".equals(name)) {
			return new StochasticSettings(activity);
		}
		return null;
	}
	/**
	 * Each parameter row is added as a header before setAdapter, which older Android versions
	 * require; the empty ArrayAdapter means the list shows only those headers.
	 */
	private void populateList() {
		View v=getView();
		if(v==null) return;
		final ListView list=(ListView) v.findViewById(R.id.params_list);
		// parameter rows are added as list headers
		for(int i=0;i<paramsAdapter.getCount();i++) {
			list.addHeaderView(paramsAdapter.getView(i, null, null));
		}
		list.setAdapter(new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1));
		Button reset=(Button) v.findViewById(R.id.reset);
		if(reset!=null)
			reset.setOnClickListener(this);
		// A zero delay still queues the redraw on the main looper, so it runs after the current
		// pass.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				list.invalidateViews();
			}
		}, 0);
	}

	@Override
	public void onShowing() {
		// Saves whenever an adapter exists, i.e. after a successful load.
		if(paramsAdapter!=null) saveIndicator();
	}
	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		//! Adding item in options menu
		MenuItem item=menu.add(Menu.NONE,R.id.menu_done, Menu.NONE, R.string.button_done);
		if(item!=null)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	@Override
	public void onClick(View view) {
		int id=view.getId();
		switch(id) {
		case R.id.reset:
			// Resets the indicator to defaults and re-reads it into indicatorInfo; the adapter
			// reloads only when both calls succeed, and nothing happens without arguments.
			TerminalHistory t=Terminal.current();
			if(t==null)
				return;
			if(getArguments()==null) return;
			boolean res=false;
			if(windowIndex!=-1 && indicatorIndex!=-1) {
				res= t.historyIndicatorSettingsDefault(chartId, windowIndex, indicatorIndex) && t.historyIndicatorInfo(chartId, windowIndex, indicatorIndex, indicatorInfo);
			}
			else{
				res=t.historyIndicatorSettingsDefault(chartId) && t.historyIndicatorInfo(chartId, indicatorInfo);
			}
			if(res) paramsAdapter.reload();
			break;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_indicator_params, container,false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		// Done saves, returns to the root screen and still passes the item on to the superclass.
		if(id==R.id.menu_done) {
			if(paramsAdapter!=null)
				saveIndicator();
			showRoot();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle args=getArguments();
		if(args!=null) {
			setTitle(args.getString("name",""));
		}
		disableDrawer();
		Publisher.subscribe((short) 1022, updateListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Flushes pending edits into indicatorInfo without sending them to the terminal;
		// unsubscribing matches onStart.
		if(paramsAdapter!=null) paramsAdapter.flush();
		Publisher.unsubscribe((short) 1022,updateListener);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(view!=null) {
			// Saved view state is turned off; the header rows are rebuilt from the adapter
			// instead.
			view.setSaveEnabled(false);
		}
		super.onViewCreated(view, savedInstanceState);
		Bundle args=getArguments();
		//! loading indicator info from the terminal
		TerminalHistory t=Terminal.current();
		if(t==null)
			return;

		boolean modified=false;
		if(args!=null) {
			windowIndex=args.getInt("window",-1);
			indicatorIndex=args.getInt("indicator",-1);
			chartId=args.getInt("chart",-1);
			indicatorSettings=createIndicatorSettings(args.getString("name"));
			// "modified" is set before the first load, so a later recreation with the same
			// arguments skips the terminal query and builds the adapter over the current
			// indicatorInfo.
			modified=args.getBoolean("modified",false);
		}

		if(!modified) {
			if(args!=null) args.putBoolean("modified",true);
			boolean res;
			if(windowIndex!=-1 && indicatorIndex!=-1) {
				res= t.historyIndicatorInfo(chartId, windowIndex, indicatorIndex, indicatorInfo);
			}
			else{
				res=t.historyIndicatorInfo(chartId, indicatorInfo);
			}
			// On a failed load or unknown name the screen closes and paramsAdapter stays null, so
			// the save paths skip.
			if(!res || indicatorSettings==null) {
				handleBack();
				return;
			}
		}

		paramsAdapter=new IndicatorParamsAdapter(this,indicatorInfo,indicatorSettings);
		populateList();
	}
	@Override
	public String getScreenTitle() { return "indicator_params"; }
}
