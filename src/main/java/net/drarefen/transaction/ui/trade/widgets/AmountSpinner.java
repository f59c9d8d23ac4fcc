/*
 * Combines an AmountEdit with four optional step buttons and exposes the amount in external units,
 * where one scaled unit of the edit equals stepUnit external units. setStep picks the precision
 * from SymbolInfo and derives stepUnit, and limits, step and value are then divided down before
 * they reach the edit. Changes in the edit come back through onAmountChanged, which refreshes the
 * button states and forwards to this control's own listener. Button clicks call the edit's
 * stepping methods.
 */
package net.drarefen.transaction.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.SymbolInfo;

public class AmountSpinner extends FrameLayout implements View.OnClickListener, AmountEdit.OnAmountChangeListener {

    /**
     * The horizontal ellipsis character, used in button labels when the precision is too fine for
     * numeric labels.
     */
    protected static final String ellipsis = new String(Character.toChars(0x2026));

    private AmountEdit amountEdit;
    private long minValue = 0;
    /**
     * Largest int value by default, in external units.
     */
    private long maxValue = 0x7FFFFFFF;
    /**
     * External units per scaled unit of the edit; 1 until setStep runs.
     */
    private long stepUnit = 1;
    /**
     * Step in external units; the edit receives step divided by stepUnit.
     */
    private long step = 1;
    private AmountEdit.OnAmountChangeListener changeListener;
    private DecimalFormat format;

    /**
     * Back buttons need the value above the edit's minimum and forward buttons need it below the
     * maximum, all in the edit's scaled units; the edit reports a minimum of 0 when none was set.
     */
    private void updateButtons() {
        long value = amountEdit == null ? 0 : amountEdit.getValueLong();
        long minimum = amountEdit == null ? 0 : amountEdit.getMinValue();
        long maximum = amountEdit == null ? 0 : amountEdit.getMaxValue();
        boolean enabled = amountEdit != null && amountEdit.isEnabled();
        View view = findViewById(R.id.button_fast_back);
        if (view != null) {
            view.setEnabled(enabled && value > minimum);
        }
        view = findViewById(R.id.button_back);
        if (view != null) {
            view.setEnabled(enabled && value > minimum);
        }
        view = findViewById(R.id.button_forward);
        if (view != null) {
            view.setEnabled(enabled && value < maximum);
        }
        view = findViewById(R.id.button_fast_forward);
        if (view != null) {
            view.setEnabled(enabled && value < maximum);
        }
    }

    private void setupUI(Context context) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // '.' as the separator regardless of locale; "#.##" shows at most two fraction digits and
        // drops trailing zeros, so 2.0 prints as "2".
        symbols.setDecimalSeparator('.');
        format = new DecimalFormat("#.##", symbols);
        View.inflate(context, R.layout.control_amount_spinner, this);
        amountEdit = (AmountEdit) findViewById(R.id.amount_edit);
        amountEdit.setOnAmountChangeListener(this);
        View button = findViewById(R.id.button_fast_back);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.button_back);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.button_forward);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.button_fast_forward);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The forward-focus id is read once here; when it is set, the keyboard shows a Next
        // action, which focusNext follows.
        amountEdit.setNextFocusForwardId(getNextFocusForwardId());
        if(getNextFocusForwardId() != 0){
            amountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        amountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    return focusNext();
                }
                return false;
            }
        });
    }

    /**
     * Searches the whole window from the root view; returning false leaves the Next action to
     * default handling when no such view exists.
     */
    private boolean focusNext() {
        View root = getRootView();
        if(root == null) {
            return false;
        }
        View next = root.findViewById(getNextFocusForwardId());
        if(next == null) {
            return false;
        }
        next.requestFocus();
        return true;
    }

    /**
     * Converts bounds and step to scaled units: with stepUnit 1,000,000, a minimum of 10,000,000
     * becomes 10 and the default maximum becomes 2147. Min and step are cast to int, and each
     * setter on the edit clamps and redraws.
     */
    private void applyLimits() {
        if (amountEdit != null) {
            amountEdit.setMinValue((int) (minValue / stepUnit));
        }
        if (amountEdit != null) {
            amountEdit.setMaxValue(maxValue / stepUnit);
        }
        if (amountEdit != null) {
            amountEdit.setStep((int) (step / stepUnit));
        }
    }

    /**
     * At two digits or fewer the labels show real step sizes, with step divided by 100,000,000: a
     * step of 100,000,000 gives "-10", "-1", "+1", "+10". Finer precision falls back to ellipsis
     * labels.
     */
    private void updateButtonLabels() {
        int digits = getDigits();
        String[] labels = new String[]{
                '-' + ellipsis + "10", '-' + ellipsis + "1",
                '+' + ellipsis + "1", '+' + ellipsis + "10"
        };
        int[] ids = new int[]{
                R.id.button_fast_back, R.id.button_back,
                R.id.button_forward, R.id.button_fast_forward
        };
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) findViewById(ids[i]);
            if (view != null) {
                if (digits <= 2) {
                    int multiplier = 1;
                    // The outer buttons, indices 0 and 3, are the fast ones and move ten steps.
                    if (i != 1 && i != 2) {
                        multiplier = 10;
                    }
                    double valueStep = multiplier * (step / 100000000d);
                    view.setText((i < 2 ? "-" : "+") + format.format(valueStep));
                } else {
                    view.setText(labels[i]);
                }
            }
        }
    }

    public int getDigits() {
        return amountEdit == null ? 0 : amountEdit.getDigits();
    }

    public long getValue() {
        // E.g. an edit value of 150 with stepUnit 1,000,000 gives 150,000,000.
        return amountEdit == null ? 0 : amountEdit.getValueLong() * stepUnit;
    }

    @Override
    public void onAmountChanged(View view, double value) {
        updateButtons();
        if (changeListener != null) {
            changeListener.onAmountChanged(this, value);
        }
    }

    @Override
    public void onClick(View v) {
        if (amountEdit == null) {
            return;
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

    public void setDigits(int digits) {
        if (amountEdit != null) {
            amountEdit.setDigits(digits);
        }
    }

    /**
     * Enables or disables the edit and all four buttons and recolors them; without resources
     * nothing changes. Button states set here ignore the limits until updateButtons runs again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        Resources res = getResources();
        if (res == null) {
            return;
        }
        int textColorInt = res.getColor(enabled ? R.color.control_text_color : R.color.text_disabled);
        amountEdit.setEnabled(enabled);
        amountEdit.setTextColor(textColorInt);
        int color = res.getColor(enabled ? R.color.buy_text : R.color.text_disabled);
        int[] ids = new int[]{
                R.id.button_fast_back, R.id.button_back,
                R.id.button_forward, R.id.button_fast_forward
        };
        for (int id : ids) {
            TextView view = (TextView) findViewById(id);
            if (view != null) {
                view.setEnabled(enabled);
                view.setTextColor(color);
            }
        }
    }

    public void setMaxValue(long value) {
        maxValue = value;
        applyLimits();
    }

    public void setMinValue(long value) {
        minValue = value;
        applyLimits();
    }

    public void setOnAmountChangeListener(AmountEdit.OnAmountChangeListener listener) {
        changeListener = listener;
    }

    /**
     * The amount is read in external units before the scale changes and written back under the new
     * stepUnit, so the quantity is kept. If the wrapper's multiplier were 100, stepUnit would
     * become 1,000,000 and 150,000,000 would reappear as 150 scaled units.
     */
    public void setStep(long unit) {
        long amount = getValue();
        SymbolInfo.VolumeWrapper wrapper = SymbolInfo.getVolumeWrapper(unit);
        setDigits(wrapper.digits);
        step = unit;
        stepUnit = 100000000L / wrapper.multiplier;
        applyLimits();
        setValue(amount);
        updateButtonLabels();
    }

    /**
     * Integer division truncates, so 150,500,000 with stepUnit 1,000,000 becomes 150; the edit
     * clamps but does not snap to the step.
     */
    public void setValue(long value) {
        value /= stepUnit;
        if (amountEdit != null) {
            amountEdit.setValue(value);
        }
    }

    public AmountSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public AmountSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

}
