/*
 * Runs the passcode screen that either authorizes against the stored OTP code or, when the
 * "OTPSecurity.Is_Changed" argument is true, walks through changing it: check the current code if
 * one is set, enter a new code, repeat it, then store it through AccountsBase. Keypad buttons feed
 * digits into PassDots, which calls onFilled once a full code is entered. The state field (0 to 4)
 * carries the step between calls and picks the texts shown by updateStatus. onStart resets state
 * and both codes each time the screen is shown, and every successful path opens OTP_MAIN with
 * "OTPSecurity.Checked" set.
 */
package net.drarefen.transaction.ui.otp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.widgets.PassDots;

@SuppressLint("ParcelCreator")
public class OTPPassword
	extends BaseFragment
	implements View.OnClickListener, PassDots.PassDotsListener
{

	PassDots passDots;
	/**
	 * Current code accepted in the change flow; stays null when no code was set, and it is passed
	 * as the old code when the new one is stored.
	 */
	char[] firstCode = null;
	/**
	 * First entry of the new code, held until the repeat entry is compared with it.
	 */
	char[] confirmCode = null;
	int state = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_otp_password_wide, container, false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		disableDrawer();
		setTitleRes(R.string.otp_title);
		Bundle args = getArguments();
		if (args != null && args.getBoolean("OTPSecurity.Is_Changed"))
		{
			// With no code set yet there is nothing to verify, so the flow starts at entering a
			// new code.
			if (AccountsBase.getInstance().accountsOTPIsSet() == false)
			{
				state = 2;
			}
			else
			{
				state = 0;
			}
			setSubtitle(getString(R.string.otp_change_password));
		}
		else
		{
			state = 0;
			setSubtitle(getString(R.string.otp_authorization));
		}
		firstCode = null;
		confirmCode = null;
		// passDots is assigned in onViewCreated, which the fragment lifecycle runs before onStart.
		passDots.clearCode();
		updateStatus();
		setActionBarStyle(R.drawable.accounts_background, R.color.nav_bar_background);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		resetActionBarStyle();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		passDots = (PassDots)view.findViewById(R.id.dots);
		view.findViewById(R.id.number_0).setOnClickListener(this);
		view.findViewById(R.id.number_1).setOnClickListener(this);
		view.findViewById(R.id.number_2).setOnClickListener(this);
		view.findViewById(R.id.number_3).setOnClickListener(this);
		view.findViewById(R.id.number_4).setOnClickListener(this);
		view.findViewById(R.id.number_5).setOnClickListener(this);
		view.findViewById(R.id.number_6).setOnClickListener(this);
		view.findViewById(R.id.number_7).setOnClickListener(this);
		view.findViewById(R.id.number_8).setOnClickListener(this);
		view.findViewById(R.id.number_9).setOnClickListener(this);
		view.findViewById(R.id.number_delete).setOnClickListener(this);
		passDots.setOnFilledListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		// Holds appendChar's or deleteLast's result, which decides only whether the dots are
		// redrawn; the short vibration below runs on every key press.
		boolean vibrate = false;
		switch (v.getId())
		{
			case R.id.number_0: vibrate = passDots.appendChar('0'); break;
			case R.id.number_1: vibrate = passDots.appendChar('1'); break;
			case R.id.number_2: vibrate = passDots.appendChar('2'); break;
			case R.id.number_3: vibrate = passDots.appendChar('3'); break;
			case R.id.number_4: vibrate = passDots.appendChar('4'); break;
			case R.id.number_5: vibrate = passDots.appendChar('5'); break;
			case R.id.number_6: vibrate = passDots.appendChar('6'); break;
			case R.id.number_7: vibrate = passDots.appendChar('7'); break;
			case R.id.number_8: vibrate = passDots.appendChar('8'); break;
			case R.id.number_9: vibrate = passDots.appendChar('9'); break;
			case R.id.number_delete: vibrate = passDots.deleteLast(); break;
		}
		Activity activity = getActivity();
		if (activity != null)
		{
			Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
			{
				vibrator.vibrate(10);
			}
		}
		if (vibrate)
		{
			passDots.invalidate();
		}
	}
	
	@Override
	public void onFilled(char[] code)
	{
		if (code == null) return;
		Bundle params = getArguments();
		if (params == null) return;
		if (params.getBoolean("OTPSecurity.Is_Changed", false))
		{
			// The first full entry counts as the current code only while none has been accepted
			// and one exists; every later entry goes to the new-code branch.
			if (firstCode == null && AccountsBase.getInstance().accountsOTPIsSet())
			{
				// Copied before clearCode so the kept value does not share the array PassDots
				// handed in.
				firstCode = Arrays.copyOf(code, code.length);
				passDots.clearCode();
				if (AccountsBase.getInstance().accountsOTPCheck(firstCode))
				{
					state = 2;
					updateStatus();
				}
				else
				{
					// Cleared so the next entry is again checked as the current code.
					firstCode = null;
					state = 1;
					updateStatus();
				}
			}
			else
			{
				// Example with a code set: entry 1 is checked (state 2), entry 2 is kept here
				// (state 3), entry 3 must equal it to be stored.
				if (confirmCode == null)
				{
					confirmCode = Arrays.copyOf(code, code.length);
					passDots.clearCode();
					state = 3;
					updateStatus();
				}
				else if (Arrays.equals(confirmCode, code))
				{
					// Navigation happens only when storing succeeds.
					if (AccountsBase.getInstance().accountsOTPPassword(firstCode, code))
					{
						Bundle args = new Bundle();
						args.putBoolean("OTPSecurity.Checked", true);
						openScreen(MainScreen.OTP_MAIN, args);
					}
				}
				else
				{
					// On a mismatch only the new code is re-entered; firstCode is kept, so the
					// current code is not asked for again.
					state = 4;
					passDots.clearCode();
					confirmCode = null;
					updateStatus();
				}
			}
		}
		else
		{
			if (AccountsBase.getInstance().accountsOTPCheck(code))
			{
				Bundle args = new Bundle();
				args.putBoolean("OTPSecurity.Checked", true);
				openScreen(MainScreen.OTP_MAIN, args);
			}
			else
			{
				passDots.clearCode();
				passDots.invalidate();
				state = 1;
				updateStatus();
				Activity activity = getActivity();
				if (activity != null)
				{
					Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null)
					{
						// Longer buzz than the 10 ms key tick marks a rejected code.
						v.vibrate(100);
					}
				}
			}
		}
	}
	
	/**
	 * Shows the prompt for the current state: 0 plain prompt with the notice hidden, 1 wrong code,
	 * 2 new code, 3 repeat, 4 codes differ. Does nothing before the view exists; onStart calls it
	 * again.
	 */
	void updateStatus()
	{
		View view = getView();
		if (view == null) return;
		
		TextView header = (TextView)view.findViewById(R.id.header);
		TextView notice = (TextView)view.findViewById(R.id.notice);
		
		switch (state)
		{
			case 0:
				header.setVisibility(View.VISIBLE);
				notice.setVisibility(View.INVISIBLE);
				header.setText(R.string.otp_enter_code);
				break;
			case 1:
				header.setVisibility(View.VISIBLE);
				notice.setVisibility(View.VISIBLE);
				header.setText(R.string.otp_enter_code);
				notice.setText(R.string.otp_validation_incorrect);
				break;
			case 2:
				header.setVisibility(View.VISIBLE);
				notice.setVisibility(View.VISIBLE);
				header.setText(R.string.otp_new_code);
				notice.setText(R.string.otp_description);
				break;
			case 3:
				header.setVisibility(View.VISIBLE);
				notice.setVisibility(View.VISIBLE);
				header.setText(R.string.otp_repeat_code);
				notice.setText(R.string.otp_description);
				break;
			case 4:
				header.setVisibility(View.VISIBLE);
				notice.setVisibility(View.VISIBLE);
				header.setText(R.string.otp_new_code);
				notice.setText(R.string.otp_pass_not_equal);
				break;
		}
	}
	
	@Override
	public String getScreenTitle()
	{
		return "otp";
	}
	
}
