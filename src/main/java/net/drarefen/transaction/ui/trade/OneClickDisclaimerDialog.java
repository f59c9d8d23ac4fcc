/*
 * Shows the one-click trading disclaimer, filled with the company of the current account, and
 * turns one-click trading on or off for the current terminal. Clicking the acceptance checkbox
 * makes the OK button follow the checkbox state. OK enables the feature and Cancel disables it,
 * and both record the choice through ApiService before closing. On tablets, closing notifies the
 * dismiss listener and then dismisses the dialog; on phones it navigates back without calling the
 * listener.
 */
package net.drarefen.transaction.ui.trade;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.IllegalFormatException;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.ui.common.BaseDialogFragment;

import unnamed.DeviceUtils;

/** Allows to enable or disable one-click trading. */
public class OneClickDisclaimerDialog extends BaseDialogFragment
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    private View okButton;
    /** Allows to attach dismiss listener and perform action after dialog dismiss */
    public interface DismissListener{public void onDismiss();}
    private DismissListener dismissListener;
    /** Sets a listener to be notified on dialog dismiss */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }
    /** Allows to dismiss fragment programmatically */
    @Override
    protected void closeDialog() {
        // Tablets show this screen as a dialog, so only there is the listener told and the
        // fragment dismissed; phones leave it through back navigation.
        if(DeviceUtils.isTablet()) {
            if(dismissListener != null)
                dismissListener.onDismiss();
            dismiss();
        } else {
            navigateBack();
        }
    }
    @Override
    public String getScreenName() {
        return null;
    }
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // OK stays enabled exactly while the checkbox is checked.
        if(okButton != null)
            okButton.setEnabled(checked);
    }
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        TerminalTrade terminal = Terminal.current();
        switch(view.getId()) {
        case R.id.accept_check:
            // The checkbox state is read after the click, so OK matches the state the user has
            // just set.
            View acceptCheck = getView();
            CheckBox checkBox = acceptCheck == null ? null :
                    ((CheckBox)acceptCheck.findViewById(R.id.accept_check));
            if(checkBox != null && okButton != null)
                okButton.setEnabled(checkBox.isChecked());
            break;
        case R.id.button_ok:
            // Without a current terminal neither button changes or records the setting, but the
            // dialog still closes.
            if(terminal != null) {
                terminal.oneClickTradingEnable(true);
                ApiService.trackBooleanSetting("one_click_trading", true);
            }
            closeDialog();
            break;
        case R.id.button_cancel:
            if(terminal != null) {
                terminal.oneClickTradingEnable(false);
                ApiService.trackBooleanSetting("one_click_trading", false);
            }
            closeDialog();
            break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate layout
        return inflater.inflate(R.layout.fragment_one_click_disclaimer, container, false);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // manually set dialog title
        setTitle(R.string.one_click_trading);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // set views
        View acceptCheck = view.findViewById(R.id.accept_check);
        if(acceptCheck != null)
            acceptCheck.setOnClickListener(this);
        // Stored in a field so the checkbox handlers can enable or disable OK later.
        okButton = view.findViewById(R.id.button_ok);
        if(okButton != null)
            okButton.setOnClickListener(this);
        View cancelButton = view.findViewById(R.id.button_cancel);
        if(cancelButton != null)
            cancelButton.setOnClickListener(this);
        // show title on tablet devices only
        View title = view.findViewById(R.id.title);
        if(title != null)
            title.setVisibility(DeviceUtils.isTablet() ?
                    View.VISIBLE : View.GONE);
        // load disclaimer with company of current account
        TextView disclaimerText = (TextView)view.findViewById(R.id.disclaimer_text);
        Resources resources = getResources();
        // The account is null when no terminal is current, which makes the formatting below fail.
        AccountRecord account = Terminal.current() == null
                ? null : AccountsBase.getInstance().accountCurrent();
        // A missing account or text view raises NullPointerException, and a format string that
        // does not fit raises IllegalFormatException. In either case the screen closes instead of
        // showing an incomplete disclaimer.
        try {
            disclaimerText.setText(
                String.format(resources.getText(R.string.one_click_disclaimer).toString(),
                              account.company));
        } catch(IllegalFormatException | NullPointerException e)  {
            // Uses the same tablet and phone split as closeDialog, but the dismiss listener is not
            // notified on this path.
            if(DeviceUtils.isTablet())
                dismiss();
            else
                navigateBack();
        }
    }
}
