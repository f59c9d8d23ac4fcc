/*
 * Lets the user write and send a mail through the current terminal. It handles either a new
 * message or a reply, which applies when the ParentId argument resolves to an existing message.
 * onCreateView reads the parent message; onViewCreated wires the recipient spinner, pre-fills a
 * reply subject and hooks both text fields so every edit refreshes the options menu. The send item
 * runs sendMail, which checks both fields, wraps the body as escaped HTML and hands it with the
 * attachment list to mailSend. The attach item opens the system document picker, whose result
 * comes back through onActivityResult into attachUri; the attachments list and attachContainer's
 * children are kept in the same order so onRemove can drop both by one index.
 */
package net.drarefen.transaction.ui.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalMail;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.MailAddress;
import net.drarefen.transaction.types.MailAttachment;
import net.drarefen.transaction.types.MailMessage;
import net.drarefen.transaction.ui.common.BaseFragment;

import unnamed.DeviceUtils;

public class SendMailFragment extends BaseFragment implements TextWatcher, AttachView.OnAttachActionListener {
    /**
     * Request code for the document picker; onActivityResult only acts on results carrying this
     * value.
     */
    private static final int DOCUMENT_REQUEST_CODE = R.id.main;

    /**
     * Id of the message being replied to, read from the ParentId argument; stays 0 when no
     * arguments are given, and is passed as is to mailSend.
     */
    private long parentId = 0;
    /**
     * Message looked up by parentId; when non-null the screen acts as a reply, which fixes the
     * recipient, prefixes the subject and decides where a successful send leads on tablets.
     */
    private MailMessage mailMessage;

    private EditText subjectView = null;
    private EditText textView = null;

    /**
     * Files chosen for this mail, in the same order as the views in attachContainer; its size caps
     * the attach menu item at five.
     */
    private ArrayList<MailAttachment> attachments = new ArrayList<MailAttachment>();
    private ViewGroup attachContainer = null;

    @Override
    public String getScreenTitle()
    {
        return "mail_send";
    }

    @Override
    public void onStart()
    {
        // Runs on every start, so the drawer stays disabled and the title is set again when
        // returning to this screen.
        super.onStart();
        disableDrawer();
        setTitleRes(R.string.menu_mail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The parent message is read here, before the view exists, so onViewCreated can use it for
        // the subject and the recipient.
        final Bundle args = getArguments();
        if (args != null) {
            parentId = args.getLong("ParentId", 0);
        }

        // Terminal.current() may be null, in which case mailMessage stays null and the screen
        // behaves as a new mail.
        final TerminalMail mail = Terminal.current();
        if (mail != null) {
            mailMessage = mail.mailGetById(parentId);
        }

        return inflater.inflate(R.layout.fragment_send_mail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        final MailAddressAdapter adapter = new MailAddressAdapter(activity);
        final MetaTraderSpinner param = (MetaTraderSpinner)view.findViewById(R.id.param_send_to);
        textView = (EditText)view.findViewById(R.id.param_text);
        subjectView = (EditText)view.findViewById(R.id.param_subject);
        if (subjectView != null) {
            subjectView.addTextChangedListener(this);
        }
        if (textView != null) {
            textView.addTextChangedListener(this);
        }

        if (param != null) {
            param.setAdapter(adapter);
            // Selection must follow setAdapter, since selectRecipient walks the adapter's items to
            // find the index.
            selectRecipient(param, adapter);
        }

        if (subjectView != null && mailMessage != null && mailMessage.subject != null) {
            // Reply subjects get a counter: "Re: foo" becomes "Re[1]: foo", "Re[2]: foo" becomes
            // "Re[3]: foo", and anything else gets "Re: " in front.
            if (mailMessage.subject.startsWith("Re:")) {
                // Re:....
                subjectView.setText("Re[1]:" + mailMessage.subject.substring(3));
            } else if (mailMessage.subject.startsWith("Re[")) {
                // Re[N]....
                int i;
                long count = 0;
                // Reads the decimal digits after "Re["; for "Re[12]: x" the loop stops at i = 5
                // with count = 12.
                for (i = 3; i < mailMessage.subject.length();) {
                    final char ch = mailMessage.subject.charAt(i);
                    if (Character.isDigit(ch) == false) {
                        break;
                    }
                    count = count * 10 + Character.getNumericValue(ch);
                    ++i;
                }
                // The copied tail starts at the ']' itself, so "Re[12]: x" becomes "Re[13]: x".
                // Without a ']' right after the digits, the subject field is left as inflated.
                if (i < mailMessage.subject.length()) {
                    if (mailMessage.subject.charAt(i) == ']') {
                        subjectView.setText("Re[" + (count + 1) + mailMessage.subject.substring(i));
                    }
                }
            } else {
                subjectView.setText("Re: " + mailMessage.subject);
            }
        }

        // Tapping the scroll area outside the fields moves focus to the body and asks for the soft
        // keyboard.
        final View resetView = view.findViewById(R.id.main_scrollview);
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.requestFocus();
                InputMethodManager imm = (InputMethodManager)textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(textView, 0);
                }
            }
        });
        attachContainer = (ViewGroup)view.findViewById(R.id.attachments);
    }

    /**
     * Locks the spinner on the parent message's counterpart: an address matching its sender is
     * looked for first, then one matching its recipient. The first matching index is selected and
     * the spinner is disabled. If neither id is found, selection and enabled state are left
     * unchanged; for a new mail the spinner stays selectable.
     */
    private void selectRecipient(MetaTraderSpinner param, MailAddressAdapter adapter)
    {
        if (mailMessage != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                final MailAddress item = (MailAddress)adapter.getItem(i);
                if (item == null) {
                    continue;
                }
                if (item.id == mailMessage.fromId) {
                    param.setSelection(i);
                    param.setEnabled(false);
                    return;
                }
            }
            for (int i = 0; i < adapter.getCount(); ++i) {
                final MailAddress item = (MailAddress)adapter.getItem(i);
                if (item == null) {
                    continue;
                }
                if (item.id == mailMessage.toId) {
                    param.setSelection(i);
                    param.setEnabled(false);
                    return;
                }
            }
        } else {
            param.setEnabled(true);
        }
    }

    /**
     * Spinner adapter over the terminal's address list. Only the count is cached, taken at
     * construction and refreshed in notifyDataSetChanged; items are fetched from
     * Terminal.current() on each call, so they come back null once there is no terminal.
     */
    private class MailAddressAdapter extends BaseAdapter
    {
        private int addressCount = 0;

        final Context context;

        public MailAddressAdapter(Context ctx)
        {
            final TerminalMail mail = Terminal.current();

            context = ctx;
            // A missing terminal gives an empty spinner.
            addressCount = (mail == null)? 0 : mail.mailAddressTotal();
        }

        @Override
        public int getCount()
        {
            return addressCount;
        }

        @Override
        public Object getItem(int position)
        {
            final TerminalMail mail = Terminal.current();

            return (mail == null)? null : mail.mailAddressGet(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, since addresses are read by index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Inflates only when there is no recycled row to reuse.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.record_param_spinner, parent, false);
            }

            TextView description = (TextView)v.findViewById(R.id.param_hint);
            if (description != null) {
                description.setText(R.string.mail_send_to_hint);
            }

            final TextView title = (TextView)v.findViewById(R.id.param_title);
            if (title != null) {
                final MailAddress item = (MailAddress)getItem(position);
                title.setText((item == null)? null : item.name);
            }

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.record_param_spinner_dropdown, parent, false);
            }

            final TextView t = (TextView)v.findViewById(R.id.param_title);
            if (t != null) {
                final MailAddress item = (MailAddress)getItem(position);
                t.setText((item == null)? null : item.name);
            }

            return v;
        }

        @Override
        public void notifyDataSetChanged()
        {
            final TerminalMail mail = Terminal.current();

            // Re-reads the total before notifying, otherwise the spinner would keep using the
            // count from construction.
            addressCount = (mail == null)? 0 : mail.mailAddressTotal();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Null when the field or its content is missing.
     */
    private String getText(EditText editText)
    {
        if (editText == null) {
            return null;
        }
        final Editable ee = editText.getText();
        if (ee == null) {
            return null;
        }
        return ee.toString();
    }

    /**
     * True only for a present, non-empty field; used to enable the send item.
     */
    private boolean hasText(EditText editText)
    {
        if (editText == null) {
            return false;
        }
        final Editable ee = editText.getText();
        if (ee == null) {
            return false;
        }
        return (ee.length() > 0);
    }

    /**
     * Returns false when the view, a field or the spinner is missing, or when a field is empty,
     * moving focus to the body first, then the subject. Once validation passes it returns true
     * whether or not the send succeeds, so the menu event counts as handled.
     */
    private boolean sendMail()
    {
        final View v = getView();
        if (v == null) {
            return false;
        }
        final MetaTraderSpinner param = (MetaTraderSpinner)v.findViewById(R.id.param_send_to);
        if (subjectView != null && textView != null && param != null) {
            final String text = getText(textView);
            final String subject = getText(subjectView);

            if (TextUtils.isEmpty(text)) {
                textView.requestFocus();
                return false;
            }

            if (TextUtils.isEmpty(subject)) {
                subjectView.requestFocus();
                return false;
            }

            // Line breaks are sent as CRLF. They are converted before escaping, so they end up as
            // &#13;&#10; entities.
            String n = text.replace("\n", "\r\n");
            final StringBuilder sb = new StringBuilder();

			// The body goes out as HTML; PRE with pre-wrap keeps the user's spacing and line
			// breaks while still wrapping long lines.
			sb.append("<HTML><BODY><PRE style=\"white-space:pre-wrap;\">");
			appendEscapedHtml(sb, n, 0, n.length());
			sb.append("</PRE></BODY></HTML>");
            n = sb.toString();
            final MailAddress mailAddress = (MailAddress)param.getSelectedItem();

            // Without a terminal or a selected address nothing is sent and the fields keep their
            // text.
            final TerminalMail mail = Terminal.current();
            if (mail == null || mailAddress == null) {
                return true;
            }

            // The length passed is that of the final HTML string, not of the typed text.
            if (mail.mailSend(parentId, mailAddress.id, subject, n, n.length(), attachments)) {
                textView.setText(null);
                subjectView.setText(null);
                // After a send, tablets reopen the parent message with the same arguments or fall
                // back to the chart screen; phones just go back.
                if (DeviceUtils.isTablet()) {
                    if (mailMessage != null) {
                        final Bundle args = getArguments();
                        openScreenWith(MainScreen.MAIL_VIEW, args);
                    } else {
                        openScreenSimple(MainScreen.CHART);
                    }
                } else {
                    handleBack();
                }
                return true;
            } else {
                // On failure the typed text stays so the user can retry.
                final Toast toast = Toast.makeText(getActivity(), R.string.mail_send_error, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
            return true;
        }
        return false;
    }

    private void updateMenu()
    {
        refreshOptionsMenu();
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        super.addMenuItems(menu, menuInflater);

        MenuItem item;
        item = menu.add(0, R.id.menu_mail_attach, 0, R.string.mail_attach);
        item.setIcon(loadIconDrawable(R.drawable.ic_attachment));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // At most five attachments can be added through this item; attachUri and onRemove refresh
        // the menu so this is re-evaluated.
        item.setEnabled(attachments.size() < 5);

        item = menu.add(0, R.id.menu_mail_send, 0, R.string.mail_send);
        item.setIcon(loadIconDrawable(R.drawable.ic_send_mail));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Send is only offered when both fields have text; afterTextChanged rebuilds the menu on
        // every edit to keep this current.
        item.setEnabled(hasText(textView) && hasText(subjectView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_mail_send) {
            return sendMail();
        }

        if (item.getItemId() == R.id.menu_mail_attach) {
            return attachFile();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so any edit in either refreshes the send item.
        updateMenu();
    }

    /**
     * Escapes a range of text for an HTML body. Printable ASCII passes through except <, > and &.
     * Every other char becomes a decimal entity, so "\r\n" becomes "&#13;&#10;", which the PRE
     * block still renders as a line break.
     */
    private static void appendEscapedHtml(StringBuilder out, CharSequence text, int start, int end) {
        // i may also advance inside the body, for surrogate pairs and runs of spaces.
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                // A high surrogate followed by a low surrogate is joined into one code point
                // entity. For example, 0xD83D then 0xDE00 gives 0x10000 + (0x3D << 10) + 0x200 =
                // 0x1F600, written as "&#128512;".
                if (c < 0xDC00 && i + 1 < end) {
                    // Only a valid high-low pair is written; an unpaired surrogate of either kind
                    // appends nothing.
                    char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;

                        int codepoint = 0x010000 + ((c - 0xD800) << 10) + (d - 0xDC00);
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if ((c <= '~' && c >= ' ')) {
                // In a run of spaces every space but the last becomes &nbsp;, so three spaces give
                // "&nbsp;&nbsp; ". Repeated spaces are kept and the line can still wrap at the end
                // of the run.
                if (c == ' ') {
                    while (i + 1 < end && text.charAt(i + 1) == ' ') {
                        out.append("&nbsp;");
                        i++;
                    }
                    out.append(' ');
                } else {
					out.append(c);
                }
            } else {
                // Anything outside printable ASCII, such as a tab or an accented letter, becomes a
                // decimal entity; 'é' gives "&#233;".
                out.append("&#").append((int) c).append(";");
            }
        }
    }

    /**
     * Opens the system picker for any openable file type; returns false, leaving the menu event
     * unhandled, when no app can take the request. The chosen file arrives in onActivityResult.
     */
    public boolean attachFile()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            startActivityForResult(intent, DOCUMENT_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == DOCUMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                final Uri uri = resultData.getData();
                Journal.debug("%1$s", "Attach uri: " + uri.toString());
                attachUri(uri);
            }
        }
    }

    /**
     * Builds an attachment from the picked uri and shows it. Any failure while building it is
     * logged and reported with the too-large message, whatever its cause. The list entry and, when
     * the container exists, its view are added together so list index and child index stay equal
     * for onRemove. The menu is refreshed either way.
     */
    private void attachUri(Uri uri)
    {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            final MailAttachment attachment = new MailAttachment(activity, uri);
            attachments.add(attachment);
            if (attachContainer != null) {
                final View v = createAttachView(attachment);
                attachContainer.addView(v);
            }
        } catch (Throwable t) {
           Journal.add("Mail", "unable to attach: " + t.getMessage());

           // 8 MB attachment size limit
           final Toast toast = Toast.makeText(activity, activity.getString(R.string.mail_attachment_too_large, Formatter.formatShortFileSize(activity, 8388608L)), Toast.LENGTH_LONG);
           if (toast != null) {
               toast.show();
           }
        }
        refreshOptionsMenu();
    }

    /**
     * Even when setAttachment rejects the attachment, the bare view is returned and added, which
     * keeps each attachment paired with a child view by index. Only accepted ones get remove mode
     * and this fragment as their callback.
     */
    private View createAttachView(MailAttachment attachment)
    {
        final Activity activity = getActivity();

        final AttachView view = new AttachView(activity);
        if (!view.setAttachment(attachment)) {
            return view;
        }
        view.setMode(AttachView.MODE_REMOVE);
        view.setOnSaveCallback(SendMailFragment.this);
        view.expandMain();
        return view;
    }

    @Override
    public void onRemove(MailAttachment attachment) {
        for (int i = 0; i < attachments.size(); ++i) {
            if (attachments.get(i) == attachment) {
                attachments.remove(i);
                refreshOptionsMenu();

                if (attachContainer != null) {
                    attachContainer.removeViewAt(i);
                }

                break;
            }
        }
    }

    @Override
    public void onOpen(MailAttachment attachment) {

    }

    @Override
    public void onDownload(MailAttachment attachment) {

    }
}
