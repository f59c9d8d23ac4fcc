/*
 * Shows a risk warning with an accept checkbox, an OK button and a Cancel button, and reports the
 * user's answer to the current terminal. Clicking the checkbox sets OK's enabled state from
 * whether the box is checked. OK marks the warning as accepted, closes the dialog and publishes
 * message 1029; Cancel only closes it. closeDialog dismisses the dialog on tablets and navigates
 * back on other devices, then passes the accepted flag to riskAccept.
 */
package net.drarefen.transaction.ui.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class RiskWarningDisclaimerDialog extends BaseDialogFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private View okButton;
    /**
     * Becomes true only when OK is pressed. Any other close reports false through closeDialog.
     */
    private boolean accepted=false;

    /**
     * The dialog is closed before the terminal is told. With no current terminal, the answer is
     * not reported at all.
     */
    @Override
    protected void closeDialog() {
        if(DeviceUtils.isTablet())
            dismiss();
        else
            navigateBack();
        TerminalTrade ta=Terminal.current();
        if(ta == null)
            return;
        ta.riskAccept(accepted);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (okButton != null)
            okButton.setEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.button_ok) {
            // The flag is set before closeDialog so that riskAccept receives true. The message is
            // published only after the dialog has closed.
            accepted = true;
            closeDialog();
            Publisher.publish(1029);
        } else if (id == R.id.button_cancel) {
            closeDialog();
        } else if (id == R.id.accept_check) {
            // OK follows the checkbox's checked state read back from the view, so unchecking the
            // box disables OK again.
            View root = getView();
            CheckBox check = (root == null) ? null : (CheckBox) root.findViewById(R.id.accept_check);
            if (check != null) {
                if (okButton != null)
                    okButton.setEnabled(check.isChecked());
            }
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_disclaimer, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.risk_warning);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View bt = view.findViewById(R.id.accept_check);
        if (bt != null)
            bt.setOnClickListener(this);

        // okButton is kept so the checkbox handlers can enable or disable it later. Its first
        // state comes from the layout.
        okButton = bt = view.findViewById(R.id.button_ok);
        if (bt != null)
            bt.setOnClickListener(this);

        bt = view.findViewById(R.id.button_cancel);
        if (bt != null)
            bt.setOnClickListener(this);

        bt = view.findViewById(R.id.title);
        if(bt != null)
            bt.setVisibility(DeviceUtils.isTablet() ? View.VISIBLE : View.GONE);
    }

}
