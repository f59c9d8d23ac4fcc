/*
 * Security screen that animates an OTP countdown widget and links to the time-sync, account-bind
 * and password screens. onStart starts a Timer that runs CounterTask every 30 ms; each run
 * computes the position inside the current 30-second period from the clock corrected by the stored
 * OTP.TimeDelta and posts it to the widget on the UI thread. onStop cancels the timer. The sync
 * button runs a TimeSyncTask and then refreshes the last-sync label. When the screen is hidden,
 * onHiding reopens the OTP password screen unless a password is set and the Checked flag is in the
 * arguments.
 */
package net.drarefen.transaction.ui.otp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.TimeSyncTask;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.widgets.OTPCounter;

import unnamed.DeviceUtils;

/**
 * Fragment displays security widget.
 */

public class OTPFragment extends BaseFragment implements View.OnClickListener {

    OTPCounter counter;
    private  Timer timer;
    SyncTimeTask    syncTask;

    // Current time corrected by the stored time delta (in seconds).
    private long serverTimeMillis() {
        // The setting is in seconds; a delta of 5 subtracts 5000 ms.
        long delta = (Settings.getLong("OTP.TimeDelta", 0L)*1000L);
        return (System.currentTimeMillis() - delta);
    }

    class CounterTask extends TimerTask {
        public void run() {
            final Activity activity = getActivity();
            if (activity==null) return;
            final long time = serverTimeMillis();
            // remaining part of the 30 second period, scaled to 0..1000
            final float offset = 1000 - ((time%30000)/30);

            // Views may only be changed on the UI thread. For example, 12000 ms into a period
            // gives 12000/30 = 400, so offset 600.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OTPCounter local = counter;
                    if (local!=null) local.setProgress(offset);
                }
            });
        }
    }

    /**
     * Refreshes the last-sync label after the base class finishes.
     */
    class SyncTimeTask extends  TimeSyncTask {
        public SyncTimeTask() {
            super(getResources());
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            updateSyncLabel();
        }
    }

    /**
     * Hides the label when no sync is stored (-1) or the last sync is before the start of today;
     * otherwise it shows the time as HH:mm.
     */
    private void updateSyncLabel() {
        Activity activity = getActivity();
        if (activity==null || activity.isFinishing()) return;
        TextView label = (TextView)(activity.findViewById(R.id.otp_sync_last));
        if (label==null) return;
        long lastSync = Settings.getLong("OTP.SyncTime", -1L);
        if (lastSync==-1) {
            label.setVisibility(View.GONE);
        } else {
            Date when       = new Date(lastSync);
            Calendar today  = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.clear(Calendar.MINUTE);
            today.clear(Calendar.MILLISECOND);

            if (when.before(today.getTime())) {
                label.setVisibility(View.GONE);
            } else {
                label.setText("Last in " + new SimpleDateFormat("HH:mm").format(when));
                label.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the security check flags in the arguments.
     */
    @Override public void onShowing () {
        Bundle args = getArguments();
        if (args!=null) {
            // Both flags start false, so onHiding asks for the password again unless Checked is
            // set before then.
            args.putBoolean("OTPSecurity.Checked", false);
            args.putBoolean("OTPSecurity.Is_Changed", false);
        }
        super.onShowing();
    }

    @Override
    public void onHiding() {
        // With no OTP password set, the password screen opens in change mode (Is_Changed true);
        // otherwise it opens in check mode when Checked is missing or false.
        if (!AccountsBase.getInstance().accountsOTPIsSet()) {
            final Bundle otpArgs = new Bundle();
            otpArgs.putBoolean("OTPSecurity.Is_Changed", true);
            openScreen(MainScreen.OTP_PASSWORD, otpArgs);
        } else {
            final Bundle args = getArguments();
            if (args==null || !args.getBoolean("OTPSecurity.Checked", false)) {
                final Bundle otpArgs = new Bundle();
                otpArgs.putBoolean("OTPSecurity.Is_Changed", false);
                openScreen(MainScreen.OTP_PASSWORD, otpArgs);
            }
        }
    }

    /**
     * Handles the sync time, bind account and change password buttons.
     * @param v view which is clicked.
     */
    @Override public void onClick (View v) {
        switch (v.getId()) {
            case R.id.otp_sync_time: {
                // An AsyncTask can run only once, so a new one is made when none exists or the
                // last finished. execute() is called only while pending, so a sync already running
                // is not started again.
                if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
                    syncTask = new SyncTimeTask();
                }
                if (syncTask.getStatus() == AsyncTask.Status.PENDING) {
                    syncTask.execute();
                }
            } break;
            case R.id.otp_bind_account: {
                Activity activity = getActivity();
                if (activity==null) break;
                // Only MainActivity can open the bind screen; under any other activity the click
                // does nothing.
                if (activity instanceof MainActivity)
                    ((MainActivity)activity).handleTransaction(MainScreen.OTP_BIND, null);
            } break;
            case R.id.otp_change_password: {
                final Bundle otpArgs = new Bundle();
                otpArgs.putBoolean("OTPSecurity.Is_Changed", true);
                openScreenWith(MainScreen.OTP_PASSWORD, otpArgs);
            } break;
        }
    }

    /**
     * Inflates the wide or the regular layout.
     */
    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        if (DeviceUtils.isTablet())
            result = inflater.inflate(R.layout.fragment_otp_wide, container, false);
        else
            result = inflater.inflate(R.layout.fragment_otp, container, false);
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        disableDrawer();
        setTitleRes(R.string.otp_title);
        updateSyncLabel();

        // The widget is reset on every start, before the timer begins updating it.
        this.counter = (OTPCounter)(getActivity().findViewById(R.id.otp_widget));
        if (this.counter!=null) counter.reset();

        this.timer = new Timer();
        // A fresh Timer runs at each start, firing immediately and then every 30 ms.
        this.timer.scheduleAtFixedRate(new CounterTask(), 0, 30);

        setActionBarStyle(R.drawable.accounts_background, R.color.nav_bar_background);
    }

    @Override
    public void onStop() {
        super.onStop();

        Timer local = this.timer;
        // Cancelling stops CounterTask; the timer field is then cleared for the next onStart.
        if (local!=null) local.cancel();
        this.timer = null;

        resetActionBarStyle();
    }

    /**
     * Finish last initialization of content controls after fragment creation.
     *
     * @param v      main frame view.
     * @param state cached state.
     */
    @Override public void onViewCreated (View v, Bundle state) {
        super.onViewCreated(v, state);
        if (v!=null) {
            v.findViewById(R.id.otp_sync_time).setOnClickListener(this);
            v.findViewById(R.id.otp_bind_account).setOnClickListener(this);
            v.findViewById(R.id.otp_change_password).setOnClickListener(this);
        }
    }

    @Override
    public String getScreenTitle() {
        return "otp";
    }

}
