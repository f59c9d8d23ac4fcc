/*
 * Wraps an inflated AmountEdit and four step buttons into one price control. Setup wires the
 * edit's change callback, and the click of each button found, to this view; every setter then
 * forwards to the edit. A click first seeds an empty field from the provider, then steps by the
 * tick-sized step, and edit changes are passed on to the outer listener. setupUI must run before
 * any setter, which both constructors ensure, because the setters use the edit without a null
 * check.
 */
package net.drarefen.transaction.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.drarefen.transaction.R;

/**
 * Spinner around an AmountEdit with four step buttons for a price (or a whole number such as the
 * deviation). The edit holds the price scaled by 10^digits and steps by the tick size; an empty
 * (zero) field starts stepping from the InitValueProvider's value.
 */
public class PriceSpinner extends FrameLayout implements View.OnClickListener, AmountEdit.OnAmountChangeListener {

    /**
     * Gives the start value of an empty field, e.g. the current bid.
     */
    public interface InitValueProvider {
        double getInitValue();
    }

    private AmountEdit amountEdit;
    private InitValueProvider initValueProvider;
    private AmountEdit.OnAmountChangeListener changeListener;

    /**
     * Ordered from fastest down to fastest up. setupUI and setEnabled both iterate it, and skip
     * any button that the layout lacks.
     */
    private static final int[] buttonIds = new int[]{
            R.id.button_fast_back, R.id.button_back,
            R.id.button_forward, R.id.button_fast_forward
    };

    private void setupUI(Context context) {
        View.inflate(context, R.layout.control_amount_spinner, this);
        amountEdit = (AmountEdit) findViewById(R.id.amount_edit);
        amountEdit.setOnAmountChangeListener(this);
        // Lower limit of 0, in the edit's raw units.
        amountEdit.setMinValue(0);
        for (int id : buttonIds) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onAmountChanged(View view, double value) {
        // The spinner, not the inner edit, is reported, so the listener sees this view's id.
        if (changeListener != null) {
            changeListener.onAmountChanged(this, value);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while the edit is disabled, which matches the greyed buttons that
        // setEnabled leaves behind.
        if (amountEdit == null || !amountEdit.isEnabled()) {
            return;
        }
        // A raw value of 0 counts as empty, so the provider's price is written in first. For
        // example, an empty field with a bid of 1.23456 and a step of 25 starts a forward click
        // from 123456 raw, giving 123481, rather than from 0.
        if (amountEdit.getValueLong() == 0 && initValueProvider != null) {
            amountEdit.setValueDouble(initValueProvider.getInitValue(), amountEdit.getDigits());
        }
        switch (v.getId()) {
            case R.id.button_fast_back:
                amountEdit.fastStepBack();
                break;
            case R.id.button_back:
                amountEdit.stepBack();
                break;
            case R.id.button_forward:
                amountEdit.stepForward();
                break;
            case R.id.button_fast_forward:
                amountEdit.fastStepForward();
                break;
        }
    }

    public void setInitValueProvider(InitValueProvider provider) {
        initValueProvider = provider;
    }

    public void setOnAmountChangeListener(AmountEdit.OnAmountChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Resources res = getResources();
        amountEdit.setEnabled(enabled);
        // The edit and each button take the disabled colour when off and their normal colours when
        // on; all buttons share one colour.
        amountEdit.setTextColor(res.getColor(enabled ? R.color.control_text_color : R.color.text_disabled));
        int color = res.getColor(enabled ? R.color.buy_text : R.color.text_disabled);
        for (int id : buttonIds) {
            TextView view = (TextView) findViewById(id);
            if (view != null) {
                view.setEnabled(enabled);
                view.setTextColor(color);
            }
        }
    }

    public void setDigits(int digits) {
        amountEdit.setDigits(digits);
    }

    /**
     * One step is one tick: tick size 0.00025 with 5 digits steps by 25.
     */
    public void setTickSize(double tickSize, int digits) {
        // Scaling and rounding absorbs floating error, so a product such as 24.999999 still gives
        // 25. A tick that rounds to 0 falls back to 1, so the step is never 0.
        long step = Math.round(tickSize * Math.pow(10, digits));
        amountEdit.setStep(step > 0 ? (int) step : 1);
    }

    public void setDeferCorrectEnabled(boolean enabled) {
        amountEdit.setDeferCorrectEnabled(enabled);
    }

    /**
     * Applies the correction (step rounding and limits) deferred while typing.
     */
    public void applyDeferredCorrection() {
        amountEdit.applyPendingValue();
    }

    public void setPriceValue(double value, int digits) {
        amountEdit.setValueDouble(value, digits);
    }

    /**
     * Raw value in the edit's units (10^-digits).
     */
    public void setValue(long value) {
        amountEdit.setValue(value);
    }

    public void setMaxValue(long value) {
        amountEdit.setMaxValue(value);
    }

    public void setMaxPrice(double value, int digits) {
        // Takes the limit as a price with its digits, unlike setMaxValue, which takes raw units.
        amountEdit.setMaxDecimal(value, digits);
    }

    public void setStaticText(String text) {
        amountEdit.setStaticText(text);
    }

    public PriceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PriceSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }
}
