/*
 * Edits a decimal amount kept as a long scaled by ten to the power of digits, so with two digits
 * the text "12.34" is the stored value 1234. An input filter limits which characters may be typed
 * and how many fraction digits, and a text watcher repairs edits around the decimal point, parses
 * the text back into the scaled value, snaps it to the step and clamps it to the optional bounds.
 * Each value-changing call rewrites the text through the watcher and posts a notification to the
 * main thread, where the weakly held listener receives the value as a double.
 */
package net.drarefen.transaction.ui.trade.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.common.ui.RobotoEditText;

import unnamed.MathUtils;

public class AmountEdit extends RobotoEditText {


    /**
     * Step size in scaled units, used to snap typed values and by the four stepping methods.
     */
    private int step = 1;
    private int digits = 0;
    /**
     * Always ten to the power of digits; setDigits, setMaxDecimal and setValueDouble update the
     * pair together.
     */
    private long multiplier = 1;
    /**
     * The current amount in scaled units; minValue, maxValue and pendingValue use the same scale.
     */
    private long value = 0;
    private boolean minEnabled = false;
    private boolean maxEnabled = false;
    private long minValue = 0;
    private long maxValue = 0;
    /**
     * Value computed while deferred correction is on; zero means nothing is pending.
     */
    private long pendingValue = 0;
    /**
     * When true, typed values update value and notify, but the text is not rewritten until
     * applyPendingValue runs.
     */
    private boolean deferCorrect = false;
    private boolean negativeEnabled = false;
    /**
     * Style recorded by the two-argument setTypeface so the watcher can restore it once the field
     * has text again.
     */
    private int textStyle = Typeface.BOLD;
    private AmountEdit.AmountWatcher watcher = new AmountEdit.AmountWatcher();
    /**
     * Weak, so this view does not keep the listener alive; once the referent is collected,
     * notifications stop.
     */
    private WeakReference<AmountEdit.OnAmountChangeListener> listener = null;


    /**
     * Bound to the main looper so notifier runs on the UI thread after the current edit has
     * finished.
     */
    private final Handler handler;
    private final Runnable notifier;


    /**
     * Max is applied before min, so if minValue exceeds maxValue the result is minValue.
     */
    private void clampValue() {
        if (maxEnabled && value > maxValue) {
            value = maxValue;
        }
        if (minEnabled && value < minValue) {
            value = minValue;
        }
    }

    private void updateText() {
        Editable etext = getText();
        watcher.setTextValue(etext, value);
    }

    /**
     * Truncates toward zero to a multiple of step: 17 with step 5 gives 15, -17 gives -15; a zero
     * step leaves the value unchanged.
     */
    private static long roundToStep(long val, int step) {
        if ((step != 0) && (val % step != 0)) {
            val = (val / step) * step;
        }
        return val;
    }

    /**
     * Converts a real amount to scaled units, e.g. 1.5 with scale 100 gives 150.
     */
    private static long toScaledLong(double val, long scale, int digits) {
        return (long) MathUtils.round(val * scale, digits);
    }

    /**
     * Power of ten by repeated multiplication; an exponent of zero or less yields 1.
     */
    private static long powerOfTen(int exponent) {
        long value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * Signed decimal keyboard, numeric filter and watcher; called once from each constructor.
     */
    private void setupInput() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        setFilters(new InputFilter[]{new AmountEdit.AmountFilter()});
        addTextChangedListener(watcher);
    }

    public int getDigits() {
        return digits;
    }

    public long getMinValue() {
        return minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public int getStep() {
        return step;
    }

    /**
     * Divides back to a real amount: 1234 with multiplier 100 is 12.34.
     */
    public double getValueDouble() {
        return MathUtils.round(value / ((double) multiplier), digits);
    }

    public long getValueLong() {
        return value;
    }

    /**
     * Unlike setValue, snaps to the step before clamping, so 17 with step 5 is stored as 15.
     */
    public void applyValue(long val) {
        value = roundToStep(val, step);
        clampValue();
        updateText();
    }

    /**
     * The state handed in is dropped and null is passed up, so saved text is not restored; the
     * text comes from values set through this class.
     */
    @Override
    public void onRestoreInstanceState(Parcelable arg0) {
        super.onRestoreInstanceState(null);
    }

    /**
     * A pending value of zero looks the same as none, so a deferred zero is never applied here.
     */
    public void applyPendingValue() {
        if (pendingValue == 0) {
            return;
        }
        applyValue(pendingValue);
        pendingValue = 0;
    }

    public void setDeferCorrectEnabled(boolean enabled) {
        deferCorrect = enabled;
    }

    /**
     * Only the scale changes, not value: a stored 1234 shown as 12.34 becomes 1.234 after
     * switching from two digits to three.
     */
    public void setDigits(int digits) {
        this.digits = digits;
        this.multiplier = powerOfTen(digits);
        updateText();
    }

    public void setMaxValue(long max) {
        maxEnabled = true;
        maxValue = max;
        clampValue();
        updateText();
    }

    /**
     * Takes an int, so lower bounds outside the int range cannot be given here.
     */
    public void setMinValue(int min) {
        minEnabled = true;
        minValue = min;
        clampValue();
        updateText();
    }

    public void setNegativeNumbersEnabled(boolean value) {
        negativeEnabled = value;
    }

    public void setOnAmountChangeListener(AmountEdit.OnAmountChangeListener listener) {
        this.listener = new WeakReference<AmountEdit.OnAmountChangeListener>(listener);
    }

    /**
     * Removes the watcher and numeric filter and installs an all-caps filter, so typing no longer
     * changes value; in this class only the constructors add the watcher.
     */
    public void setStaticText(String text) {
        removeTextChangedListener(watcher);
        setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        setTypeface(FontLoader.getTypeface(Typeface.BOLD, getContext()));
        setText(text);
    }

    /**
     * The new step only redraws the text; the current value is not snapped until the next snapping
     * call.
     */
    public void setStep(int step) {
        this.step = step;
        updateText();
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        this.textStyle = style;
        super.setTypeface(typeface, style);
    }

    /**
     * Clamps but does not snap to the step.
     */
    public void setValue(long val) {
        value = val;
        clampValue();
        updateText();
    }

    /**
     * Converts a real upper bound at the given precision, e.g. 2.5 with two digits becomes 250,
     * and switches the field to that precision.
     */
    public void setMaxDecimal(double value, int digits) {
        maxEnabled = true;
        this.digits = digits;
        this.multiplier = powerOfTen(digits);
        maxValue = toScaledLong(value, this.multiplier, this.digits);
        clampValue();
        updateText();
    }

    /**
     * E.g. 0.25 with two digits stores 25 and shows "0.25".
     */
    public void setValueDouble(double val, int digits) {
        this.digits = digits;
        this.multiplier = powerOfTen(digits);
        setValue(toScaledLong(val, this.multiplier, this.digits));
    }

    /**
     * Moves to the next lower multiple of step: 17 with step 5 becomes 15, and 15 becomes 10.
     */
    public void stepBack() {
        if (value % step == 0) {
            value -= step;
        } else {
            value -= (value % step);
        }
        clampValue();
        updateText();
    }

    /**
     * Ten steps down from the lower multiple: with step 5, 100 becomes 50, and 97 is first cut to
     * 95 and then lowered by 45 to 50 as well.
     */
    public void fastStepBack() {
        if (value % step == 0) {
            value -= (step * 10);
        } else {
            value -= (value % step);
            value -= (step * 9);
        }
        clampValue();
        updateText();
    }

    /**
     * Moves to the next higher multiple: 17 with step 5 gives 22, trimmed to 20; 15 gives 20.
     */
    public void stepForward() {
        value += step;
        if (value % step != 0) {
            value -= (value % step);
        }
        clampValue();
        updateText();
    }

    /**
     * Adds ten steps, then trims to a multiple: 17 with step 5 gives 67, trimmed to 65.
     */
    public void fastStepForward() {
        value += (step * 10);
        if (value % step != 0) {
            value -= (value % step);
        }
        clampValue();
        updateText();
    }

    /**
     * Both constructors build the same handler and notifier. The notifier reads the value when it
     * runs, not when it was posted, so several quick edits each report the latest value.
     */
    public AmountEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler(Looper.getMainLooper());
        notifier = new Runnable() {
            private OnAmountChangeListener getListener() {
                if (listener != null) {
                    return (OnAmountChangeListener) listener.get();
                }
                return null;
            }

            @Override
            public void run() {
                OnAmountChangeListener listener = getListener();
                if (listener != null) {
                    double realValue = getValueDouble();
                    listener.onAmountChanged(AmountEdit.this, realValue);
                }
            }
        };

        this.setupInput();
    }

    /**
     * Same setup as the three-argument constructor.
     */
    public AmountEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper());
        notifier = new Runnable() {
            private OnAmountChangeListener getListener() {
                if (listener != null) {
                    return (OnAmountChangeListener) listener.get();
                }
                return null;
            }

            @Override
            public void run() {
                OnAmountChangeListener listener = getListener();
                if (listener != null) {
                    double realValue = getValueDouble();
                    listener.onAmountChanged(AmountEdit.this, realValue);
                }
            }
        };
        setupInput();
    }

    /**
     * Receives the real, unscaled amount and the view that changed.
     */
    public interface OnAmountChangeListener {
        void onAmountChanged(View view, double value);
    }

    /**
     * Judges each keystroke: returning null keeps the change as typed, "" drops the inserted text,
     * and "." replaces a deletion.
     */
    private class AmountFilter implements InputFilter {

        private int indexOfDecimal(Spanned text) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '.') {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Only the inserted text is checked, so a '-' counts as leading when it is first in the
         * inserted text.
         */
        private boolean isValidInput(CharSequence text) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (!(negativeEnabled && c == '-' && i == 0)
                        && !(c == '.' && digits > 0)
                        && !Character.isDigit(c)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int decimalIndex = indexOfDecimal(dest);
            // Deletions arrive as an empty source range.
            final boolean isDeleting = start == 0 && end == 0;
            if (isDeleting) {
                // If the deleted range covers the point, the cursor moves to it and "." is the
                // replacement, so the point survives: a backspace just after the point in "12.50"
                // leaves the text as it was.
                if (digits > 0 && decimalIndex >= dstart && decimalIndex < dend) {
                    setSelection(decimalIndex);
                    // An empty field, or one holding only the point, may still lose it.
                    if (!(dest.length() == 0 || (dest.length() == 1 && dest.charAt(0) == '.'))) {
                        return ".";
                    }
                }
                return null;
            }
            if (!isValidInput(source)) {
                return "";
            }
            // A second point is not inserted; the cursor jumps just past the existing one instead.
            if (source.length() == 1 && source.charAt(0) == '.' && decimalIndex > -1) {
                setSelection(decimalIndex + 1);
                return "";
            }
            // Caps fraction digits by insertion position: with digits 2 and "1.2", typing at
            // position 3 is allowed (3 - 1 = 2), but in "1.23" typing at position 4 is dropped.
            if (decimalIndex < 0 || dstart - decimalIndex <= digits) {
                return null;
            }
            return "";
        }
    }

    /**
     * Runs each user edit through a fix-up chosen in beforeTextChanged and applied in
     * afterTextChanged, then parses the text back into value.
     */
    private class AmountWatcher implements TextWatcher {
        private int deleteCount;
        private int selStart;
        // 0: normal, 1: remove the typed range, 2: restore a '0' after deletion, 3: text set programmatically
        private int editMode = 0;

        private AmountWatcher() {
        }

        /**
         * Stores value before changing the text, so the parse that follows finds no difference and
         * does not reapply. With a hint set, zero is shown as an empty field so the hint appears.
         */
        private void setTextValue(Editable etext, long value) {
            AmountEdit.this.value = value;
            if (value == 0 && AmountEdit.this.getHint() != null) {
                if (etext.length() > 0) {
                    etext.clear();
                }
                editMode = 0;
                AmountEdit.this.handler.post(AmountEdit.this.notifier);
                return;
            }

            // A nonzero mode makes beforeTextChanged skip classifying this replacement.
            editMode = 3;
            StringBuilder sb = formatValue(value);
            etext.replace(0, etext.length(), sb);
            editMode = 0;
            AmountEdit.this.handler.post(AmountEdit.this.notifier);
        }

        /**
         * E.g. value -1205 with two digits: 12, the point, fraction 5 padded to "05", then the
         * sign, giving "-12.05". With multiplier 1 the number is returned without a point.
         */
        private StringBuilder formatValue(long value) {
            StringBuilder sb = new StringBuilder();
            if (multiplier == 1) {
                return sb.append(value);
            }
            boolean negative = value < 0;
            value = Math.abs(value);
            sb.append(value / multiplier);
            sb.append('.');
            long fraction = value % multiplier;
            int offset = sb.length();
            sb.append(fraction);
            while (sb.length() - offset < digits) {
                sb.insert(offset, '0');
            }
            if (negative) {
                sb.insert(0, '-');
            }
            return sb;
        }

        private int indexOfDecimal(CharSequence text) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '.') {
                    return i;
                }
            }
            return -1;
        }

        public void afterTextChanged(Editable etext) {
            switch (editMode) {
                // Mode 2 puts a '0' back where a digit was deleted, keeping the fraction width:
                // deleting the final '5' of "1.25" leaves "1.2", the else branch appends "0"
                // giving "1.20", and the cursor sits before that zero.
                case 2:
                    if (selStart < etext.length()) {
                        boolean skipCursor = selStart == 0 && etext.length() == 1;
                        // Uses the value parsed before this edit.
                        if (AmountEdit.this.value > 0) {
                            etext.insert(selStart, "0");
                        }
                        if (skipCursor) {
                            selStart++;
                        }
                        if (selStart < etext.length()) {
                            AmountEdit.this.setSelection(selStart);
                        }
                    } else {
                        etext.append("0");
                        if (etext.length() > 0) {
                            AmountEdit.this.setSelection(etext.length() - 1);
                        }
                    }
                    break;
                // Mode 1 overwrites: the characters right after the typed ones are removed, so
                // typing '5' at position 3 of "1.20" gives "1.250" and then "1.25". The bounds
                // check skips the delete when the text is shorter than expected.
                case 1:
                    if (selStart >= 0
                            && deleteCount >= 0
                            && etext.length() >= selStart + deleteCount) {
                        etext.delete(selStart, selStart + deleteCount);
                    }
                    break;
                case 3:
                    return;
            }
            // Reset before anything below changes the text again, since setTextValue and
            // applyValue re-enter this watcher.
            editMode = 0;
            try {
                long longValue = 0;
                if (etext.length() > 0) {
                    // "12.34" with multiplier 100 parses to 1234; an empty field means zero.
                    longValue = Math.round(Double.parseDouble(etext.toString()) * multiplier);
                }
                if (longValue != value) {
                    longValue = roundToStep(longValue, step);
                    // Deferred correction keeps the typed text, storing only the snapped and
                    // clamped result for applyPendingValue.
                    if (deferCorrect) {
                        value = roundToStep(longValue, step);
                        clampValue();
                        pendingValue = value;
                        handler.post(notifier);
                    } else {
                        // Otherwise the text is rewritten to the snapped, clamped value, e.g.
                        // typing "17" with step 5 shows "15".
                        applyValue(longValue);
                    }
                }
            } catch (NumberFormatException e) {
                // Text such as "-" or "." alone cannot be parsed, so it is replaced by the last
                // stored value.
                setTextValue(etext, AmountEdit.this.value);
            }
            // Empty fields switch to the normal style; once there is text, the recorded style
            // comes back.
            if (etext.length() > 0) {
                AmountEdit.this.setTypeface(FontLoader.getTypeface(AmountEdit.this.textStyle, AmountEdit.this.getContext()));
            } else {
                AmountEdit.this.setTypeface(FontLoader.getTypeface(Typeface.NORMAL, AmountEdit.this.getContext()));
            }
        }

        /**
         * Sorts the coming edit into a mode; the first matching case wins.
         */
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // A nonzero mode here means the change comes from this class, so the mode is cleared
            // and the change left alone.
            if (editMode != 0) {
                editMode = 0;
                return;
            }

            int decimalIndex = indexOfDecimal(text);

            // Deleting after the point: restore a zero (mode 2).
            if (count > 0 && after == 0 && decimalIndex > -1 && start > decimalIndex) {
                editMode = 2;
                selStart = start;
                deleteCount = count;
                return;
            }

            // Inserting after the point: overwrite (mode 1).
            if (count == 0 && after > 0 && decimalIndex > -1 && decimalIndex < start) {
                editMode = 1;
                selStart = start + after;
                deleteCount = after;
                return;
            }

            // Edits at the front of a one-digit integer part.
            if ((decimalIndex == 1 || (digits == 0 && text.length() == 1)) && start <= 1) {
                // Typing over a leading '0' removes it: with '3' typed at 0, "0.25" becomes
                // "30.25" and position 1 is deleted, giving "3.25"; typed at 1, "03.25" loses
                // position 0.
                if (count == 0 && after > 0 && text.charAt(0) == '0') {
                    editMode = 1;
                    if (start == 0) {
                        selStart = start + after;
                    } else {
                        selStart = start - after;
                    }
                    deleteCount = 1;
                    return;
                } else if (count == 1 && after == 0) {
                    editMode = 2;
                    selStart = 0;
                    deleteCount = 1;
                    return;
                }
            }

            // The first character typed into an empty field goes through mode 2 at position 0.
            if (text.length() == 0) {
                editMode = 2;
                selStart = 0;
                deleteCount = 1;
            }
        }

        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }

}
