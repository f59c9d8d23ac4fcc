/*
 * Shows the About screen, either as a dialog or embedded with a toolbar title, and wires its
 * buttons to open the store page, the license page, the localized help page, or dismiss. Holding
 * the logo for three seconds runs a task on a per-fragment Timer that vibrates, zeroes the stored
 * white-label update time and calls ApiService.loadWhiteLabels. The timer lives from onCreate to
 * onDestroy, while a pending press task is cancelled in onDestroyView. The bottom layout is hidden
 * whenever the activity is in multi-window mode, both at start and on later mode changes.
 */
package net.drarefen.transaction.ui.about;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.ExceptionHandler;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.common.BaseDialogFragment;

import unnamed.DeviceUtils;

public class AboutFragment extends BaseDialogFragment
  implements View.OnClickListener, View.OnTouchListener {

  /** Fired when the logo is held long enough */
  private class VibrateTask extends TimerTask {
    /**
     * Runs on the Timer thread. When the fragment is already detached it only clears pendingTask,
     * so a later press can start a new countdown.
     */
    public void run() {
      Context activity = getActivity();
      if (activity == null) {
        pendingTask = null;
        return;
      }

      Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
      // The pattern alternates off and on durations in milliseconds, starting with a zero wait; -1
      // plays it once without repeating.
      v.vibrate(new long[] {0, 100, 100, 100, 100, 200}, -1);
      // Zeroing the stored timestamp comes before the reload call, so the reload does not see the
      // previous update time.
      Settings.putLong("WhiteLabels.LastUpdate", 0L);
      ApiService.loadWhiteLabels(true, true);
      pendingTask = null;
    }
  }

  /**
   * One timer thread per fragment, from onCreate to onDestroy; its tasks never run on the UI thread.
   */
  private Timer timer;
  /**
   * Non-null from ACTION_DOWN until either ACTION_UP cancels it or the task runs; while set,
   * further ACTION_DOWN events start no second countdown.
   */
  private VibrateTask pendingTask = null;

  /**
   * No-op before the view exists or when the layout has no bottom view, so it is safe to call from
   * onStart and the multi-window callback.
   */
  private void setBottomHidden(boolean hidden) {
    View view = getView();
    if (view == null)
      return;

    View bottomLayout = view.findViewById(R.id.bottom);
    if (bottomLayout == null)
      return;

    if (hidden)
      bottomLayout.setVisibility(View.GONE);
     else
      bottomLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View view) {
    // Clicks from views with any other id fall through the switch and do nothing.
    switch (view.getId()) {
      case R.id.rate_button:
        String appName = getActivity().getPackageName();
        if (appName == null || appName.length() == 0)
          return;

        // The market URI targets this app's own package; if no app can handle it, the
        // ActivityNotFoundException is logged instead of crashing.
        Uri intentData = Uri.parse("market://details?id=" + appName);

        try {
          startActivity(new Intent(Intent.ACTION_VIEW, intentData));
          ApiService.logMessage("store_page");
        } catch (ActivityNotFoundException ex) {
          Journal.add("Android", "Unable to open market application");
        }

        // Runs whether or not the store opened, so the rate timeout is reset on every tap of the
        // rate button.
        Settings.putLong("RateDialog.Timeout", 0L);

        break;
      case R.id.button_ok:
        dismiss();
        break;
      case R.id.license_button:
        openUrl("https://www.vendor.example/licenses/mobile/terminal");
        break;
      case R.id.guide_button: {
        Resources res = getResources();
        // Resources or configuration may be missing, in which case a null locale is passed to
        // LocaleUtils.getSiteLanguage to pick the path segment.
        Configuration config = (res == null) ? null : res.getConfiguration();
        Locale locale = null;
        if (config != null)
          locale = config.locale;
        openUrl("https://www.terminal.example/"+
          LocaleUtils.getSiteLanguage(locale)
          +"/mobile-trading/android/help");
        break;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancedState) {
    // Tablets get the wide layout; everything else gets the narrow one.
    return inflater.inflate(
      DeviceUtils.isTablet()? R.layout.fragment_about_wide : R.layout.fragment_about,
      container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels a countdown still running when the view goes away; purge then drops cancelled tasks
    // from the queue, while the timer itself is kept for a recreated view.
    if (pendingTask != null)
      pendingTask.cancel();
    timer.purge();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onTouch and onDestroyView use this timer, so they rely on onCreate having run first.
    timer = new Timer();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Ends the timer thread; no scheduled task can run after this.
    timer.cancel();
  }

  @Override
  public void onMultiWindowModeChanged(boolean inMultiWindowMode) {
    setBottomHidden(inMultiWindowMode);
  }

  @Override
  public void onStart() {
    super.onStart();

    // A non-null dialog means dialog mode, where the rate button is wired through the dialog;
    // otherwise the screen is embedded and sets its toolbar title.
    Dialog dialog = getDialog();
    if (dialog != null) {
      View rateButton = dialog.findViewById(R.id.rate_button);
      if (rateButton != null)
        rateButton.setOnClickListener(this);
    } else {
      Activity parentActivity = getActivity();
      if (parentActivity != null) {
        setTitle(R.string.menu_about);
        refreshToolbar();
      }
    }

    Activity activity = getActivity();
    if (activity != null) {
      // Phones are locked to portrait here; tablets keep whatever orientation they have.
      if (!DeviceUtils.isTablet()) {
        activity.setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      // isInMultiWindowMode exists from API 24 on. This covers starting inside multi-window mode,
      // which onMultiWindowModeChanged does not report.
      if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode())
        setBottomHidden(true);
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motion) {
    // Masking strips the pointer index bits, so multi-touch variants compare equal to ACTION_UP
    // and ACTION_DOWN.
    final int action = motion.getAction() & MotionEvent.ACTION_MASK;

    switch (action) {
      // Lifting the finger before 3000 ms cancels the countdown and consumes the event; after the
      // task has run, pendingTask is null and the event falls through.
      case MotionEvent.ACTION_UP: {
        if (pendingTask != null) {
          pendingTask.cancel();
          pendingTask = null;
          return true;
        }
        break;
      }
      case MotionEvent.ACTION_DOWN: {
        if (pendingTask == null) {
          pendingTask = new VibrateTask();
          // Fires once after 3000 ms on the timer thread.
          timer.schedule(pendingTask, 3000);
          return true;
        }
        break;
      }
    }

    // Unhandled events return false so the view's default touch handling continues.
    return false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstancesState) {
    super.onViewCreated(view, savedInstancesState);

    String version = ExceptionHandler.getVersionName();
    TextView versionText = (TextView)view.findViewById(R.id.build);

    // Shows the version name from its fifth character on (whole when shorter).
    if (!TextUtils.isEmpty(version) && versionText != null)
      versionText.setText("Build: "+version.substring(version.length() > 4 ? 4 : 0)+" (13 August 2020)");

    View license = view.findViewById(R.id.license_button);
    if (license != null)
      license.setOnClickListener(this);

    View button = view.findViewById(R.id.rate_button);
    if (button != null)
      button.setOnClickListener(this);

    button = view.findViewById(R.id.guide_button);
    if (button != null)
      button.setOnClickListener(this);

    View picture = view.findViewById(R.id.logo);
    if (picture != null)
      picture.setOnTouchListener(this);

    View divider = view.findViewById(R.id.divider);
    if (divider != null)
      divider.setVisibility(getDialog() == null ? View.GONE : View.VISIBLE);

    View okButton = view.findViewById(R.id.button_ok);
    if (okButton != null) {
      okButton.setVisibility(
        getDialog() == null ? View.GONE : View.VISIBLE);
      okButton.setOnClickListener(this);
    }
  }

  /**
   * Empty override; in this fragment the dialog closes through the OK button's dismiss() call.
   */
  @Override
  protected void closeDialog() {
  }

  @Override
  public String getScreenName() {
    return "about";
  }
}
