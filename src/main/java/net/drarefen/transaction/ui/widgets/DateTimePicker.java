/*
 * Wraps an AlertDialog holding a date picker and a time picker, and reports the chosen moment to a
 * callback as milliseconds. create builds the dialog and uses this object for both buttons and for
 * dismissal. show fills the pickers from pendingTime, or with a default of now plus ten minutes,
 * then clears pendingTime. OK turns the picker values into UTC milliseconds and stores them in
 * pendingTime. Dismissal hands pendingTime to the callback and resets it, so the callback receives
 * the time after OK and 0 after Cancel. run sends the current pendingTime to the callback.
 */
package net.drarefen.transaction.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import net.drarefen.transaction.R;
import net.drarefen.tools.Journal;

import unnamed.DeviceUtils;

public class DateTimePicker implements DialogInterface.OnClickListener, 
                                       DialogInterface.OnDismissListener, 
                                       Runnable {

    /**
     * Holds two things. Before show it is the time to preset; after OK it is the result. A value
     * of 0 means nothing is set.
     */
    private long                        pendingTime = 0;
    private boolean                     timeVisible = true;
    private AlertDialog                 dialog;
    private TextView                    titleView;
    private final Handler               handler = new Handler(Looper.getMainLooper());
    private OnDateTimeSetListener       callback;
    

    public interface OnDateTimeSetListener { 
        void onDateTimeSet(long time);
    }    


    /**
     * Returns null when the layout cannot be built on this device, so callers must check the
     * result before use.
     */
    public static DateTimePicker create(Context context)
    {
        DateTimePicker result = new DateTimePicker();
    
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
            builder.setCancelable(true);        
            // Both buttons go to this object's onClick, which tells them apart by the which
            // argument.
            builder.setPositiveButton(R.string.ok, result);
            builder.setNegativeButton(R.string.cancel, result);            

            final View dialogView = View.inflate(context, R.layout.dialog_datetime, null);
            builder.setView(dialogView);
            result.titleView = (TextView)dialogView.findViewById(R.id.title);
        
            // setDialog also registers the dismiss listener that delivers the result.
            result.setDialog(builder.create());
        } catch (NullPointerException | InflateException ex) {
            Journal.add("GUI", "Data picker not supported on device");
            return null;
        }
        
        return result;
    }
    
    private DateTimePicker() {        
    }
    

    public void setDialog(AlertDialog dialog)
    {
        this.dialog = dialog;
        dialog.setOnDismissListener(this);
    }

    public void setCallback(OnDateTimeSetListener callback)
    {
        this.callback = callback;
    }
    
    public void setPendingTime(long pendingTime)
    {
        this.pendingTime = pendingTime;
    }

    public void setTimeVisible(boolean timeVisible)
    {
        this.timeVisible = timeVisible;
    }

    public void setTitle(int resId)
    {
        if (this.titleView != null) 
            this.titleView.setText(resId);
    }

    /**
     * The pickers are looked up only after show(), once the dialog's content has been installed.
     */
    public void show()
    {
        if (this.dialog != null) {
            this.dialog.show();
        
            // On phones the window is widened to full width after it is shown, since the default
            // dialog width is narrower.
            if (!DeviceUtils.isTablet()) 
                this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // reset to wider width
        
            final TimePicker tp = (TimePicker) this.dialog.findViewById(R.id.timepicker);
            final DatePicker dp = (DatePicker) this.dialog.findViewById(R.id.datepicker);
            if (tp != null && dp != null) {
                tp.setIs24HourView(Boolean.TRUE);

                // With no preset, only hour and minute are set, in local time, and the date picker
                // keeps its own default date.
                if (this.pendingTime == 0) {
                    // now + 10 minutes as suggested default date/time
                    Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(System.currentTimeMillis() + 600000);
                    tp.setCurrentHour(instance.get(Calendar.HOUR_OF_DAY));
                    tp.setCurrentMinute(instance.get(Calendar.MINUTE));
                } else {
                    // A preset is read in UTC, to match how onClick encodes the result. For
                    // example, 5,400,000 ms shows as 01:30.
                    Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    instance.setTimeInMillis(this.pendingTime);
                    tp.setCurrentHour(instance.get(Calendar.HOUR_OF_DAY));
                    tp.setCurrentMinute(instance.get(Calendar.MINUTE));
                    dp.init(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH), null);                
                }

                // A hidden time picker still supplies its hour and minute when OK builds the
                // result.
                tp.setVisibility(this.timeVisible ? View.VISIBLE : View.GONE);
                // Cleared so that the next show without setPendingTime falls back to the default,
                // and so that dismissal without OK reports 0.
                this.pendingTime = 0L;
            }
        }
    }

    // #region DialogInterface.OnClickListener

    public void onClick(DialogInterface dialog, int which) {
        
        // AlertDialog buttons dismiss the dialog after this handler returns, so onDismiss sees the
        // value set here.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel reports 0 through onDismiss.
                this.pendingTime = 0;
                break;

            case DialogInterface.BUTTON_POSITIVE:
                final DatePicker dp = (DatePicker)this.dialog.findViewById(R.id.datepicker);
                final TimePicker tp = (TimePicker)this.dialog.findViewById(R.id.timepicker);
                // Focus is cleared first so that a value being typed into a picker field is
                // applied before the getters read it.
                dp.clearFocus();
                tp.clearFocus();
            
                // Picker fields are taken as UTC wall-clock time with seconds set to 0. For
                // example, picking 01:30 on the first day of the epoch gives 5,400,000.
                Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                instance.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 
                             tp.getCurrentHour(), tp.getCurrentMinute(), 0);
                this.pendingTime = instance.getTimeInMillis(); 
                break;
        }
    }

    // #endregion DialogInterface.OnClickListener
    
    // #region DialogInterface.OnDismissListener
    
    public void onDismiss(DialogInterface iface)
    {
        // Runs for every dismissal, whether from a button, the back key or an outside touch, and
        // delivers whatever pendingTime holds at that point.
        if (this.callback != null)
            this.callback.onDateTimeSet(this.pendingTime);
        
        // Reset so that a later dismissal cannot report a stale value.
        this.pendingTime = 0;
    }
    
    // #endregion DialogInterface.OnDismissListener
    

    // #region Runnable

    public void run() 
    {
        // Lets this object be posted as a Runnable; it sends the current pendingTime without
        // resetting it.
        if (this.callback == null)
            return;

        this.callback.onDateTimeSet(this.pendingTime);
    }

    // #endregion Runnable
}
