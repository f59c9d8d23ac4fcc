/*
 * Lets the user pick a date range with two date pickers and reports it as UTC milliseconds, from
 * 00:00:00 on the first day to 23:59:59 on the last. The listener is held weakly; it is set by
 * setListener or taken from the host activity on attach. onViewCreated seeds both pickers from the
 * "from"/"to" arguments or the terminal's current history period, wires the buttons and bolds the
 * bracketed part of the label. onDateChanged keeps OK enabled only while the range is valid, and
 * onClick rebuilds the same range before passing it on. The layout inflated depends on whether the
 * fragment is shown as a dialog or embedded.
 */
package net.drarefen.transaction.ui.history;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;

/**
 * Dialog can be displayed as a fragment or dialog, platform will handle it
 */
public class CustomPeriodDialog extends DialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener
{
    /**
     * Receives the outcome of the dialog; the range is in UTC milliseconds with an inclusive end
     * second.
     */
    public interface PeriodListener
    {
        void onPeriodSelected(long periodStart, long periodEnd);
        void onCancel();
    }

    /**
     * Held weakly so the dialog does not keep its receiver alive; once the receiver is gone,
     * onClick ignores both buttons.
     */
    private WeakReference<PeriodListener> listener;

    public void setListener(PeriodListener listener)
    {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Runs after setListener when the dialog is shown, so an activity that implements
        // PeriodListener replaces a listener set earlier.
        if (activity instanceof PeriodListener)
            this.listener = new WeakReference<>((PeriodListener) activity);
    }

    @Override
    public void onClick(View view)
    {
        View dialogView = getView();
        PeriodListener listener = this.listener == null ? null : this.listener.get();

        // With no view or no receiver, neither button does anything, and the dialog is not
        // dismissed.
        if (dialogView == null || listener == null)
            return;

        switch (view.getId())
        {
            case R.id.button_ok:
            {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long startTime = 0;
                long endTime = 0;

                DatePicker startDate = (DatePicker) dialogView.findViewById(R.id.date_from);
                if (startDate != null)
                {
                    // DatePicker months are zero-based like Calendar's. Picking day 3 to day 5
                    // yields day 3 00:00:00 and day 5 23:59:59 UTC, so a single-day pick is still
                    // a valid range.
                    calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth(), 0, 0, 0);
                    startTime = calendar.getTimeInMillis();
                }

                DatePicker endDate = (DatePicker) dialogView.findViewById(R.id.date_to);
                if (endDate != null)
                {
                    calendar.set(endDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth(), 23, 59, 59);
                    endTime = calendar.getTimeInMillis();
                }

                // A zero means a picker was absent. A missing, equal or reversed range returns
                // silently, leaving the dialog open.
                if (startTime == 0 || endTime == 0 || startTime >= endTime)
                    return;

                listener.onPeriodSelected(startTime, endTime);
                ApiService.trackSetting("history_period", "custom", null);

                // When embedded rather than shown as a dialog, the fragment stays on screen after
                // OK or Cancel.
                if (this.getShowsDialog())
                    this.dismiss();
                break;
            }
            case R.id.button_cancel:
            {
                listener.onCancel();
                if (this.getShowsDialog())
                    this.dismiss();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Dialog mode uses its own layout and drops the window title; embedded mode uses the plain
        // layout.
        if (getShowsDialog())
        {
            Dialog dialog = getDialog();

            if (dialog != null)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            return inflater.inflate(R.layout.fragment_custom_period_dialog, container, false);
        }

        return inflater.inflate(R.layout.fragment_custom_period, container, false);
    }

    /**
     * Ignores the date passed in and re-reads both pickers, because the validity check needs the
     * other picker's date too.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth)
    {
        View dialogView = getView();
        if (dialogView == null)
            return;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long startTime = 0;
        long endTime = 0;

        DatePicker startDate = (DatePicker) dialogView.findViewById(R.id.date_from);
        if (startDate != null)
        {
            calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth(), 0, 0, 0);
            startTime = calendar.getTimeInMillis();
        }

        DatePicker endDate = (DatePicker) dialogView.findViewById(R.id.date_to);
        if (endDate != null)
        {
            calendar.set(endDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth(), 23, 59, 59);
            endTime = calendar.getTimeInMillis();
        }

        View buttonOk = dialogView.findViewById(R.id.button_ok);
        buttonOk.setEnabled(startTime != 0 && endTime != 0 && startTime < endTime);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        TerminalTrade trader = Terminal.current();
        Bundle args = getArguments();
        long fromTime = args.getLong("from", 0);
        long toTime = args.getLong("to", 0);

        // Equal values, including both absent and defaulting to 0, mean no range was given, so the
        // terminal's current history period is shown instead.
        if (fromTime == toTime && trader != null)
        {
            fromTime = trader.tradeHistoryPeriodStart();
            toTime = trader.tradeHistoryPeriodEnd();
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        calendar.setTimeInMillis(fromTime);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_from);
        // Registering this fragment here is what routes every later date change to onDateChanged.
        if (datePicker != null)
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);

        calendar.setTimeInMillis(toTime);
        datePicker = (DatePicker) view.findViewById(R.id.date_to);
        if (datePicker != null)
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);

        View okButton = view.findViewById(R.id.button_ok);

        if (okButton != null)
            okButton.setOnClickListener(this);

        View cancelButton = view.findViewById(R.id.button_cancel);

        if (cancelButton != null)
            cancelButton.setOnClickListener(this);

        Activity activity = this.getActivity();
        if (activity == null)
            return;

        Resources resources = getResources();
        String text = resources.getString(R.string.custom_period_from);

        // The label marks its bold part with square brackets. For "From [date]", startTag is 5 and
        // endTag is 10. The builder holds "From date" and the bold span covers 5 to 9, the word
        // without brackets. The built text ends at the closing bracket.
        int startTag = text.indexOf('[');
        int endTag = text.indexOf(']');

        // Without a bracket pair, the label keeps the text from the layout.
        if (startTag < 0 || endTag <= startTag)
            return;

        String firstHalf = text.substring(0, startTag);
        String secondHalf = text.substring(startTag + 1, endTag);
        SpannableStringBuilder builder = new SpannableStringBuilder(firstHalf);

        builder.append(secondHalf);
        builder.setSpan(new StyleSpan(Typeface.BOLD), startTag, endTag - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) view.findViewById(R.id.text_from);
        if (textView != null)
            textView.setText(builder);
    }
}
