/*
 * Form screen where the user enters a login, password, optional certificate password and server,
 * then binds or unbinds that account for one-time passwords. onStart clears the text fields and
 * loadInputs refills them, either from the fragment arguments (written by saveInputs before
 * switching to the server list) or from the current terminal connection. The single action menu
 * item runs onOptionsItemSelected, which checks the inputs, sets busy, disables the form,
 * subscribes two listeners to Publisher ids 1015 and 1001 and calls accountsOTPBind. The outcome
 * arrives in bindResultListener, which switches the shared StatusDialog to success or error and
 * re-enables the form; onStop unsubscribes both listeners. The busy flag is shared by the menu,
 * the cancel button and the result handler.
 */
package net.drarefen.transaction.ui.otp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.drarefen.common.ui.MaterialCheckedView;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.ErrorMessages;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.accounts.fragments.ServersListFragment;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.widgets.OtpProcessDialog;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

public class OTPBindFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Every show method starts with reset() and ends with bindViews(), so the one dialog instance
     * can move between the progress, error and success states.
     */
    public static class StatusDialog extends OtpProcessDialog {

        public void showError(String message, String reason, String buttonText, View.OnClickListener listener)
        {
            reset();
            setMessage(message);
            setDescription(reason);
            setIcon(R.drawable.ic_dialog_error, R.color.dialog_error);
            setOkButton(buttonText, listener);
            bindViews();
        }

        public void showProgress(String message, String buttonText, View.OnClickListener listener)
        {
            reset();
            setMessage(message);
            showProgress();
            setOkButton(buttonText, listener);
            bindViews();
        }

        public void showSuccess(String message, String buttonText, View.OnClickListener listener)
        {
            reset();
            setMessage(message);
            setIcon(R.drawable.ic_dialog_ok, R.color.dialog_ok);
            setOkButton(buttonText, listener);
            bindViews();
        }
    }

    /**
     * One instance for the whole fragment: shown in onOptionsItemSelected, then updated in place
     * by bindResultListener.
     */
    private final StatusDialog     dialog             = new StatusDialog();

    /**
     * True from an accepted bind request until its result or a cancel; it disables the menu item
     * and decides whether bindResultListener touches the dialog.
     */
    private           boolean      busy;
    /**
     * Selected server; loadInputs sets it, onShowing clears it, and onOptionsItemSelected sends
     * its hash with the request.
     */
    private ServerRecord           server;
    /**
     * Set in onViewCreated; onOptionsItemSelected returns false while it is still null.
     */
    private View rootView;

    /**
     * Cancels the pending bind through AccountsBase and restores the idle form. The listeners stay
     * subscribed, but because busy is now false a late result no longer changes the dialog.
     */
    private final View.OnClickListener cancelListener       = new View.OnClickListener() {
        @Override public void onClick (View v) {
            dialog.dismiss();
            AccountsBase.getInstance().accountsOTPBindCancel();
            busy = false;
            Activity activity = getActivity();
            if(activity!=null) activity.invalidateOptionsMenu();
            setFormEnabled(true);
        }
    };

    /**
     * Closes the dialog only; used for the final error and success states, when nothing is
     * pending.
     */
    private final View.OnClickListener dismissListener      = new View.OnClickListener() {
        @Override public void onClick (View v) {
            dialog.dismiss();
        }
    };

    // Message 2 reveals the certificate password box.
    private final MessageHandler certificationListener = new MessageHandler() {
        @Override public void onMessage (int param, int value, Object data) {
            if (param==2) {
                // getView() is null once the view is gone, and then the message is ignored.
                View content = getView();
                if (content!=null) {
                    View certBox = content.findViewById(R.id.certification_box);
                    if (certBox!=null) certBox.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * param 0 means success; any other value is an error code. The dialog is updated only while an
     * activity is attached and busy is set. Either way, busy is cleared and the form re-enabled at
     * the end.
     */
    private final MessageHandler bindResultListener = new MessageHandler() {
        @Override public void onMessage (int param, int value, Object data) {
            Activity activity = getActivity();
            long   login = 0;
            boolean show = true;
            if (activity!=null && busy) {
                if (param != 0) {
                    // A code with a known string resource shows that text; an unmapped code such
                    // as 5 shows "(5)".
                    int error = ErrorMessages.getErrorStringId(param);
                    String sCode = "";
                    if (error > 0) {
                        sCode = getString(error);
                    } else {
                        sCode = String.valueOf(param);
                    }
                    dialog.showError(
                        getString(R.string.otp_operation_failed),
                        "(" + sCode + ")",
                        getString(R.string.ok),
                        dismissListener
                    );
                } else {
                    show = true;
                    if (getView()!=null) {
                        // The checkbox state picks the bind or unbind success text. Without a
                        // view, show stays true and login stays 0.
                        MaterialCheckedView checkBox = (MaterialCheckedView) activity.findViewById(R.id.bind_check);
                        show = checkBox.isChecked();
                        TextView lgn = (TextView) activity.findViewById(R.id.login);
                        if (lgn!=null) {
                            login = Long.parseLong(lgn.getText().toString());
                        }
                    }
                    dialog.showSuccess(
                        String.format(getString((show)?R.string.otp_bind_success:R.string.otp_unbind_success), login),
                        getString(R.string.ok),
                        dismissListener
                    );
                    // The tracking call follows the same checkbox choice as the message.
                    if (show)
                        ApiService.trackOtpLink();
                    else
                        ApiService.trackOtpUnlink();
                }
            }
            // Runs even when the result was ignored, so the form never stays locked.
            busy = false;
            setFormEnabled(true);
            refreshOptionsMenu();
        }
    };

    /**
     * Copies the form into args under the Bind.* keys that loadInputs reads. A non-numeric login
     * such as "12a" is stored as 0. A missing password view stores null, and a missing checkbox
     * stores true (bind).
     */
    private void saveInputs(Bundle args) {
        View v = getView();
        if (args!=null && v!=null) {
            MaterialCheckedView check = (MaterialCheckedView)v.findViewById(R.id.bind_check);
            TextView logTxt = (TextView)v.findViewById(R.id.login);
            TextView pwdTxt = (TextView)v.findViewById(R.id.password);
            if (logTxt!=null) {
                try {
                    args.putLong("Bind.Login", Long.parseLong(logTxt.getText().toString()));
                } catch (NumberFormatException ex) {
                    args.putLong("Bind.Login", 0);
                }
            }
            if (pwdTxt!=null) {
                args.putString("Bind.Password", pwdTxt.getText().toString());
            } else
                args.putString("Bind.Password", null);
            if (check!=null) {
                args.putBoolean("Bind.Bind", check.isChecked());
            } else
                args.putBoolean("Bind.Bind", true);
        }
    }

    /**
     * Shows the description box only for login > 0 and a server with a name, formatting the bind
     * or unbind text with the login and server name. Login 0 hides the box.
     */
    private void updateDescription(boolean bind, long login, ServerRecord server) {
        View cont = getView();
        if (cont==null) return;
        View desc = cont.findViewById(R.id.otp_description_box);
        if (desc==null) return;
        if ((login>0) && (server!=null) && (server.name!=null)) {
            desc.setVisibility(View.VISIBLE);
            TextView descText = (TextView) cont.findViewById(R.id.otp_description);
            if (descText!=null) {
                descText.setText(String.format(
                    getString((bind) ? R.string.otp_bind_description : R.string.otp_unbind_description),
                    login, server.name
                ));
            }
        } else
            desc.setVisibility(View.GONE);
    }

    /**
     * Callers pass this.server, so the text fields and the icon describe the same record. If any
     * of the four views is missing while a server is given, nothing changes.
     */
    private void updateServerView(ServerRecord server) {
        View v = getView();
        if (v==null) return;
        TextView title = (TextView)v.findViewById(R.id.server_title);
        View hintText  = v.findViewById(R.id.choose_server_hint);
        TextView hint  = (TextView)v.findViewById(R.id.server_hint);
        ImageView icon = (ImageView)v.findViewById(R.id.server_icon);
        if (server!=null) {
            if (!((hintText!=null) && (title!=null) && (hint!=null) && (icon!=null))) return;
            hintText.setVisibility(View.GONE);
            title.setText(this.server.name);
            hint.setText(this.server.company);
            // The icon file path is the storage directory plus server.icon. If decoding fails, the
            // icon view keeps its previous state.
            StringBuilder stringBuilder = DeviceInfo.getStorageDir();
            if (stringBuilder!=null) {
                Bitmap b = BitmapFactory.decodeFile(stringBuilder.append(server.icon).toString());
                if (b != null) {
                    icon.setImageBitmap(b);
                    icon.setVisibility(View.VISIBLE);
                }
            } else icon.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            hint.setVisibility(View.VISIBLE);
        } else {
            if (hintText!=null) hintText.setVisibility(View.VISIBLE);
            if (title!=null) title.setVisibility(View.GONE);
            if (hint!=null) hint.setVisibility(View.GONE);
            if (icon!=null) {
                icon.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.ic_server_default);
            }
        }
    }

    /**
     * Views are looked up through the activity, and each one is optional.
     */
    private void setFormEnabled(boolean enabled) {
        Activity activity = getActivity();
        if (activity!=null) {
            View servBut = activity.findViewById(R.id.choose_server);
            if (servBut!=null) servBut.setEnabled(enabled);
            View logTxt = activity.findViewById(R.id.login);
            if (logTxt!=null) logTxt.setEnabled(enabled);
            View pwdTxt = activity.findViewById(R.id.password);
            if (pwdTxt!=null) pwdTxt.setEnabled(enabled);
            View checkBox = activity.findViewById(R.id.bind_check);
            if (checkBox!=null) checkBox.setEnabled(enabled);
        }
    }

    /**
     * Saved arguments take precedence over the live connection. After onShowing has cleared the
     * arguments, the bundle is still non-null, so this yields login 0, bind true, no server, and
     * the terminal is not consulted.
     */
    private void loadInputs() {
        View      v = getView();
        Bundle args = getArguments();
        long   login = 0;
        boolean bind = true;
        String  pass = "";

        if (v==null) return;

        if (args!=null) {
            login  = args.getLong(("Bind.Login"), 0);
            pass   = args.getString(("Bind.Password"), null);
            bind   = args.getBoolean(("Bind.Bind"), true);
            server = args.getParcelable("Bind.server");
        } else {
            server = null;
            TerminalNetwork network = Terminal.current();
            if (network!=null) {
                login = network.networkAccountLogin();
                byte[] hash = network.networkServerHash();
                if (hash != null) server = ServersBase.get(hash);
            }
        }

        // Only a positive login is written; onStart has already blanked the field.
        if (login>0)
            ((TextView)v.findViewById(R.id.login)).setText(Long.toString(login));

        (v.findViewById(R.id.login)).setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Recomputes the description when the login field loses focus. An unparseable
                    // login leaves 0, which hides the description.
                    if ((!hasFocus) && (v!=null)) {
                        boolean bind = true;
                        long  login = 0;
                        View root = getView();
                        MaterialCheckedView check = (root!=null) ? (MaterialCheckedView) root.findViewById(R.id.bind_check) : null;
                        if (check!=null) bind = check.isChecked();
                        try {
                            login = Long.parseLong(((TextView)v).getText().toString());
                        } catch (NumberFormatException ignored) { }
                        catch (NullPointerException ignored) { }
                        updateDescription(bind, login, server);
                    }
                }
            }
        );

        // Restores the saved password or blanks the field.
        if ((pass!=null) && (!pass.isEmpty()))
            ((TextView)v.findViewById(R.id.password)).setText(pass);
        else
            ((TextView)v.findViewById(R.id.password)).setText("");
        ((MaterialCheckedView)v.findViewById(R.id.bind_check)).setChecked(bind);
        updateServerView(server);
        updateDescription(bind, login, server);
    }

    /**
     * Clears the saved inputs and the server, so a later loadInputs finds no saved values.
     */
    @Override public void onShowing() {
        super.onShowing();
        Bundle args = getArguments();
        if (args!=null) args.clear();
        server = null;
    }

    /**
     * Adds one always-visible item under the menu_account_delete id. Its label follows the
     * checkbox (bind or unbind), and it is disabled while busy. onOptionsItemSelected does not
     * check the item id.
     */
    @Override public void addMenuItems (Menu menu, MenuInflater inflater) {
        super.addMenuItems(menu, inflater);
        View v = getView();
        MaterialCheckedView checkBox = null;
        MenuItem mi;
        boolean bind = true;

        if ((v!=null)&&((checkBox = (MaterialCheckedView) v.findViewById(R.id.bind_check))!=null)) {
            bind = checkBox.isChecked();
        }
        mi = menu.add(0, R.id.menu_account_delete, 0, (bind)?R.string.otp_bind_menu:R.string.otp_unbind);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mi.setEnabled(!busy);
    }

    @Override public void onClick (View v) {
        View top = getView();
        if (top==null) return;

        CheckedTextView checkBox = (CheckedTextView)top.findViewById(R.id.bind_check);

        // The checkbox is toggled here by hand through the click listener set in onViewCreated;
        // refreshOptionsMenu then relabels the action item.
        switch (v.getId()) {

            case R.id.bind_check: {
                checkBox.setChecked(!checkBox.isChecked());
                refreshOptionsMenu();
                try {
                    long login = Long.parseLong(((TextView) getView().findViewById(R.id.login)).getText().toString());
                    updateDescription(checkBox.isChecked(), login, server);
                } catch (NumberFormatException ignored) { }
                catch (NullPointerException ignored) { }
            } break;

            // Saves the form into a new bundle with next.fragment set to OTP_BIND before opening
            // the server list.
            case R.id.choose_server: {
                Bundle args = new Bundle();
                saveInputs(args);
                args.putString("next.fragment", MainScreen.OTP_BIND.name());
                args.putInt("move.method", 1);
                startFragment(new ServersListFragment(), args);
            } break;
        }
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_otp_bind, container, false);
    }

    // Starts the bind or unbind request and shows the progress dialog.
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (rootView==null) return false;

        byte[]  hash;
        boolean bind;
        long    login;
        String  pass;
        String  certPass;

        // The request needs a server hash, a non-empty password and a non-zero numeric login;
        // otherwise a toast is shown and nothing is sent.
        hash = (server!=null)?server.hash:null;
        bind = ((MaterialCheckedView)rootView.findViewById(R.id.bind_check)).isChecked();
        pass = ((TextView)rootView.findViewById(R.id.password)).getText().toString();
        certPass = ((TextView)rootView.findViewById(R.id.password_cert)).getText().toString();
        try {
            login = Long.parseLong(((TextView)rootView.findViewById(R.id.login)).getText().toString());
        } catch (NumberFormatException ex) {
            Toast.makeText(rootView.getContext(), R.string.otp_invalid_parameters, Toast.LENGTH_LONG).show();
            return false;
        }
        if ((hash==null)||(pass==null)||(pass.isEmpty())||(login==0)) {
            Toast.makeText(rootView.getContext(), R.string.otp_invalid_parameters, Toast.LENGTH_LONG).show();
            return false;
        }


        // The form is locked and the listeners subscribed before the request starts, so they are
        // in place before anything can be published.
        busy = true;
        refreshOptionsMenu();
        setFormEnabled(false);
        Publisher.subscribe((short) 1015, bindResultListener);
        Publisher.subscribe((short) 1001, certificationListener);

        // An empty certificate password is passed as null. If the call returns false, every step
        // above is undone and no dialog appears.
        if (!AccountsBase.getInstance().accountsOTPBind(bind, login, pass, (certPass.isEmpty())?null:certPass, hash)) {
            Publisher.unsubscribe((short) 1015, bindResultListener);
            Publisher.unsubscribe((short) 1001, certificationListener);
            busy = false;
            refreshOptionsMenu();
            setFormEnabled(true);
            return false;
        }
        // The progress dialog appears only for an accepted request; its button cancels through
        // cancelListener.
        dialog.show(getFragmentManager(), null);
        dialog.showProgress(
            getString(R.string.otp_processing),
            getString(R.string.cancel),
            cancelListener
        );

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitleRes(R.string.otp_title);
        Resources res = getResources();
        if (res!=null) setSubtitle(res.getString(R.string.otp_account_bind));
        View v = getView();

        // Fields are blanked first so that values from an earlier showing never remain when
        // loadInputs has nothing to restore.
        if (v!=null) {
            TextView logTxt = (TextView)v.findViewById(R.id.login);
            if (logTxt!=null) logTxt.setText("");
            TextView pwdTxt = (TextView)v.findViewById(R.id.password);
            if (pwdTxt!=null) pwdTxt.setText("");
        }
        loadInputs();
        // Relabels the action item to match the restored checkbox.
        refreshOptionsMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Prevents results or certificate requests from reaching this fragment while it is
        // stopped.
        Publisher.unsubscribe((short) 1015, bindResultListener);
        Publisher.unsubscribe((short) 1001, certificationListener);
    }

    @Override public void onViewCreated (View v, Bundle state) {
        // Stored before the super call so the menu handler can rely on it.
        rootView = v;
        super.onViewCreated(v, state);
        if (v!=null) {
            v.findViewById(R.id.choose_server).setOnClickListener(this);
            v.findViewById(R.id.bind_check).setOnClickListener(this);
        }
    }

    @Override
    public String getScreenTitle() {
        return "otp";
    }
}
