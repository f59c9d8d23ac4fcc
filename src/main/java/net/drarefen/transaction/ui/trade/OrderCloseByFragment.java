/*
 * Shows a screen for closing one position by another position on the same symbol, and sends that
 * request. onViewCreated builds a CloseByAdapter from tradeTransaction, fills the list with
 * candidate positions and preselects the first one. Choosing a list entry goes through
 * onOrderSelected, which turns the close button on or off and sets its label. Clicking the button
 * writes the chosen id into tradeTransaction and calls submitOrder. While the fragment is resumed
 * it listens on publisher channel 29: message 0 reloads the candidate list, and any other message
 * refreshes the held positions and redraws the list only if one of them changed.
 */
package net.drarefen.transaction.ui.trade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.Checks;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

@SuppressLint("ParcelCreator")
public class OrderCloseByFragment extends BaseOrderFragment implements AdapterView.OnItemSelectedListener
                                                                     , View.OnClickListener
                                                                     , CloseByList.OrderSelectedListener {
    /**
     * Assigned in onViewCreated. It stays null if the layout has no R.id.trades view or setup
     * returned early, so every handler checks it before use.
     */
    private CloseByList  positionList;
    /**
     * Stays null unless onViewCreated ran with both tradeTransaction and selectedRecord set;
     * publisherListener ignores messages while it is null.
     */
    private CloseByAdapter adapter;

    public OrderCloseByFragment() {
        super(true);
    }

    @Override
    public void onClick(View v) {
        if(tradeTransaction == null)
            return;
        if(getView() == null)
            return;
        if(positionList == null)
            return;

        // The button is enabled only while the selected id is positive (see onOrderSelected), so a
        // click normally carries a real position id here.
        tradeTransaction.position_by = positionList.getSelectedPositionId();
        // Both fields are set before submitOrder runs, so the request it sends already holds the
        // counter position and the action code.
        tradeTransaction.action = 10;

        submitOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_close_by, container, false);
    }

    /**
     * Selector item 0 lets the list hold a single choice and item 1 turns choosing off; any other
     * index leaves the mode as it is. The button is then synced with whatever id the list reports
     * afterwards.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(getView() == null)
            return;

        switch(position) {
            case 0:
                if(positionList != null)
                    positionList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                break;
            case 1:
                if(positionList != null)
                    positionList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                break;
        }

        if(positionList != null)
            onOrderSelected(positionList.getSelectedPositionId());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private final MessageHandler publisherListener = new MessageHandler() {
        @Override
        public void onMessage(int message_id, int param1, Object param2)
        {
            View v=getView();
            if(v == null || adapter == null)
                return;

            View trades_view = v.findViewById(R.id.trades);
            if(trades_view == null)
                return;

            // Message 0 means the set of positions changed, so the list is rebuilt. Any other
            // message is treated as a profit update: the held position objects are refreshed in
            // place, and the list is redrawn only when at least one changed.
            if(message_id == 0) {
                /* добавляем или удаляем позицию */
                adapter.reload();
            } else /* следим за показаниями прибыли выбранных ордеров */ if(adapter.updatePositions()) {
                trades_view.invalidate();
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // Unsubscribing here pairs with the subscribe in onResume, so the listener only gets
        // messages while the fragment is resumed.
        Publisher.unsubscribe((short) 29, publisherListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Publisher.subscribe((short) 29, publisherListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        disableDrawer();
        // The title is set before the null check below, so it appears even when the screen is
        // about to go back because the symbol is missing.
        Resources res = getResources();
        if(res != null && tradeTransaction != null)
            setTitle(res.getString(R.string.position_close) + " #" + tradeTransaction.position);
        if(tradeTransaction == null || tradeTransaction.symbol == null) {
            handleBack();
            return;
        }
        // Builds a subtitle such as "EURUSD, " followed by the type text, a space and the volume.
        // " at " and the open price are added only when the current terminal still has that
        // position.
        StringBuilder sb = new StringBuilder(tradeTransaction.symbol);
        sb.append(", ");
        sb.append(TradeOrder.getType(tradeTransaction.type));
        sb.append(" ");
        NumberFormatter.appendVolume(sb, tradeTransaction.volume, true);
        TerminalTrade ta = Terminal.current();
        TradePosition pa = (ta == null) ? null : ta.tradePositionGet(tradeTransaction.symbol
                                                                     , tradeTransaction.position);
        if(pa != null) {
            sb.append(" at ");
            sb.append(NumberFormatter.formatPrice(pa.priceOpen, pa.digits, 3));
        }
        setSubtitle(sb.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a transaction or a quote record, nothing is wired: the adapter and list stay
        // null and the close button gets no listener.
        if(tradeTransaction == null || selectedRecord == null)
            return;

        adapter = new CloseByAdapter(getActivity(), tradeTransaction);
        adapter.reload();

        positionList = view.findViewById(R.id.trades);
        if(positionList != null) {
            positionList.setTopDivider(view.findViewById(R.id.top_divider));
            positionList.setAdapter(adapter);
            positionList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            positionList.setOnOrderSelectedListener(this);

            // The first candidate is preselected so that a counter position is chosen as soon as
            // the list appears.
            if(adapter.getCount() > 0) {
                TradePosition pos = (TradePosition)adapter.getItem(0);
                positionList.setSelectedPositionId(pos.id);
            }
        }

        TerminalSymbols smb = Terminal.current();
        View bt = view.findViewById(R.id.button_close);
        if(bt != null)
            bt.setOnClickListener(this);
        setQuotesRecord(selectedRecord);
        if(smb != null) {
            updateChartSymbol(smb.symbolsInfo(selectedRecord.symbol));
        }
    }

    /**
     * Holds the candidate positions for the list: those with action 0 or 1, on the transaction's
     * symbol, whose action differs from the transaction's type.
     */
    private class CloseByAdapter extends BaseAdapter {
        private final List<TradePosition> positions = new ArrayList<>();
        private final String symbol;
        private final int type;
        private final Context context;

        /**
         * Asks the terminal to refresh each held position in place. The loop does not stop at the
         * first change, so every position is refreshed. Returns false when there is no terminal.
         */
        public boolean updatePositions() {
            boolean ret = false;
            TerminalTrade trade = Terminal.current();
            if(trade == null)
                return false;
            for(TradePosition pa : positions) {
                if(trade.tradePositionUpdate(pa))
                    ret = true;
            }
            return ret;
        }

        public boolean reload() {
            Checks.verify();
            List<TradePosition> temp = new ArrayList<>();
            TerminalTrade trade = Terminal.current();
            // The list is cleared before the fetch, so a missing terminal or a failed fetch leaves
            // the list empty and the view is told so.
            positions.clear();
            if(trade == null || !trade.tradePositionsGet(temp)) {
                notifyDataSetChanged();
                return false;
            }
            for(TradePosition pa : temp) {
                if(pa.action <= 1
                   && pa.symbol.equals(symbol)
                   && pa.action != type)
                    positions.add(pa);
            }
            notifyDataSetChanged();
            return true;
        }

        @Override
        public int getCount() {
            return positions.size();
        }

        @Override
        public Object getItem(int position) {
            return positions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are position ids, which the list can use to track the selection across
            // reloads.
            return ((TradePosition)getItem(position)).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TradePosition record = (TradePosition)getItem(position);
            if(convertView == null)
                convertView = new CloseByRecordView(context);
            // The row view draws from its tag, so a recycled view is rebound just by replacing the
            // tag.
            convertView.setTag(record);
            return convertView;
        }

        /**
         * A null order gives an empty symbol and type 0, so reload would match no symbol.
         */
        private CloseByAdapter(Context context, TradeAction order) {
            this.context = context;
            if(order != null) {
                symbol = order.symbol;
                type = order.type;
            } else {
                symbol = "";
                type = 0;
            }
        }
    }

    @Override
    public void onOrderSelected(long id) {
        View v=getView();
        if(v == null)
            return;
        Button bt=(Button)v.findViewById(R.id.button_close);
        if(bt == null)
            return;
        // For example, id 1234 enables the button and labels it "CLOSE by #1234". Id 0 disables it
        // and shows plain "CLOSE".
        bt.setEnabled(id > 0);
        if(id == 0)
            bt.setText("CLOSE");
        else
            bt.setText("CLOSE by #"+id);
    }

    @Override
    public String getScreenTitle() {
        return "order_close_by";
    }
}
