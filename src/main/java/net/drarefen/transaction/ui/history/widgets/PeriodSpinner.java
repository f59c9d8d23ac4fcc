/*
 * A Spinner that also reports each call to the one-argument setSelection to a listener it holds
 * only weakly. The listener hears about the position after the spinner has already applied it.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.lang.ref.WeakReference;

public class PeriodSpinner extends Spinner {
    /**
     * Held weakly, so the spinner does not keep the listener alive; once the listener is
     * collected, notifications stop without any error.
     */
    private WeakReference<OnPeriodSelectedListener> listener = null;

    public PeriodSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null simply stops the notifications.
     */
    public void setOnPeriodSelectedListener(OnPeriodSelectedListener _listener) {
        listener = new WeakReference<>(_listener);
    }

    @Override
    public void setSelection(int position) {
        // The notification comes after the superclass call and fires on every call, even when the
        // position is unchanged. Only this one-argument overload is overridden here.
        super.setSelection(position);

        if (listener != null) {
            OnPeriodSelectedListener _listener = listener.get();
            if (_listener != null) {
                _listener.onPeriodSelected(position);
            }
        }
    }

    public PeriodSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnPeriodSelectedListener {
        void onPeriodSelected(int position);
    }
}
