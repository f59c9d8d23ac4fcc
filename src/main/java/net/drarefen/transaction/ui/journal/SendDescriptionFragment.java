/*
 * Collects a problem description and sends it with the current journal file through an email
 * chooser. JournalFragment sets the hint, minimum length and log path before showing it.
 * onViewCreated then wires the description field, and when a minimum length is set, a text watcher
 * keeps sendEnabled current. The watcher toggles the tablet send button directly, or refreshes the
 * options menu so onCreateMenu re-reads it. Sending flushes the journal, builds subject and body
 * from the current terminal and account, attaches the log, and closes the screen once the chooser
 * starts.
 */
package net.drarefen.transaction.ui.journal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.ExceptionHandler;
import net.drarefen.tools.FileProviderHelper;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.ui.common.BaseDialogFragment;

import unnamed.DeviceUtils;

/**
 * Fragment to send the problem description with the attached log.
 */
public class SendDescriptionFragment extends BaseDialogFragment implements View.OnClickListener
  {
  private String   hintText;
  /**
   * True once the description reaches minLength; read only when minLength is not -1.
   */
  private boolean  sendEnabled = false;
  /**
   * -1 disables length validation; JournalFragment passes 20.
   */
  private int      minLength = -1;
  private View     sendButton;
  private EditText descriptionEdit;
  private String   logPath;

  /**
   * Adds the log as EXTRA_STREAM; does nothing when no path is set or the copy fails, so the mail
   * is sent without an attachment.
   */
  private void attachLogFile(Intent emailIntent, Activity parent)
    {
    // Check if the log path is set
    if (logPath == null) return;

    // On the old platforms use the plain path
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      Uri logUri = Uri.fromFile(new File(logPath));
      emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
      return;
    }

    // Since SDK 24 the log is shared through a content URI, so it is copied first

    // Root path of the shared storage
    String shareDir = DeviceInfo.getStorageRoot().toString();
    // Example: a log at <storage root>/logs/x.log is copied to <cache dir>/logs/x.log, while a log
    // outside the root goes straight into the cache dir under its file name.
    String logDir = logPath;

    // If the path starts from the storage root, move it under the cache directory
    if (logDir.startsWith(shareDir)) {
      logDir = logDir.substring(shareDir.length());
      logDir = parent.getCacheDir().getAbsolutePath() + logDir;
    }
    else {
      logDir = parent.getCacheDir().getAbsolutePath() + File.separator + new File(logPath).getName();
    }

    // Copy
    File copy = new File(logDir);
    try
      {
      // Create the parent directories
      copy.mkdirs();
      // mkdirs on the target path also creates a directory named like the file, so delete removes
      // that last empty directory and leaves the parent directories for the output stream.
      copy.delete();
      try (FileOutputStream fos = new FileOutputStream(copy);
           FileInputStream  fis = new FileInputStream(logPath))
        {
        byte[] buf = new byte[1024];
        int    len;

        while ((len = fis.read(buf)) > 0) {
          fos.write(buf, 0, len);
        }
        }
      }
    catch (java.io.IOException e)
      {
      return;
      }

    // Pass the log URI to the email
    Uri logUri = FileProviderHelper.getUriForFile(parent, "net.drarefen.transaction", copy);
    // The cache copy, not the original, is shared as a content URI built by FileProviderHelper
    // with a fixed authority string.
    emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
    }

  /**
   * Returns false when the activity or description field is missing or no activity handles the
   * chooser; returns true after the chooser starts and this screen closes.
   */
  private boolean sendFeedbackEmail()
    {
    Activity activity  = getActivity();
    if (activity == null) return false;
    if (descriptionEdit == null) return false;
    Resources res = activity.getResources();

    // Read user information
    final TerminalNetwork   network = Terminal.current();
    final String            userId  = AccountsBase.getMetaQuotesId();
    final AccountRecord     user    = AccountsBase.getInstance().accountCurrent();

    // Prepare the email content
    final String mailSubject = "Feedback from ExampleApp Android " + network.networkAccountLogin() + "-" + network.networkServerName();
    // The body is the localized heading and the typed description, followed, when an account is
    // current, by its name, login, server, optional user id, build code and device and OS details;
    // without an account only the heading and description are included.
    final StringBuilder mailBody  = new StringBuilder(res.getString(R.string.problem_description));
    mailBody.append(":\n\n\n");

    // Append the problem description
    if (!TextUtils.isEmpty(descriptionEdit.getText())) {
      mailBody.append(descriptionEdit.getText());
      mailBody.append("\n\n");
    }

    if (user != null)
      {
      mailBody.append(user.name);
      mailBody.append(",\n");
      mailBody.append(network.networkAccountLogin());
      mailBody.append(", ");
      mailBody.append(network.networkServerName());

      // Append the user id if exists
      if (userId != null) {
        mailBody.append(",\n");
        mailBody.append("User ID: ");
        mailBody.append(userId);
      }

      mailBody.append(",\n");
      mailBody.append("ExampleApp");
      mailBody.append(" build ");
      mailBody.append(ExceptionHandler.getVersionCode());
      mailBody.append(",\n");
      mailBody.append(android.os.Build.BRAND);
      mailBody.append(" ");
      mailBody.append(android.os.Build.DEVICE);
      mailBody.append(" (");
      mailBody.append(android.os.Build.DISPLAY);
      mailBody.append(") ");
      mailBody.append(Build.VERSION.RELEASE);
      mailBody.append("(");
      mailBody.append(Build.VERSION.CODENAME);
      mailBody.append(")");
      mailBody.append(" ");
      mailBody.append(android.os.Build.VERSION.SDK_INT);
      mailBody.append("SDK");
      }

    // Create the email intent
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("text/html");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   new String[]{"mobile@mail.example"});
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,    mailBody.toString());

    // Write unsaved data to file
    Journal.flush();

    // Attach journal file
    attachLogFile(emailIntent, activity);
    // Open the send message dialog and give access to the log file
    try
      {
      // These flags go on the inner send intent, while the URI read and write grants are added to
      // the chooser intent below.
      emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      emailIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

      String screenName = null;
      try {
        screenName = getString(R.string.problem_description);
      }
      catch (Resources.NotFoundException | NullPointerException | IllegalStateException ignored) {}

      // A missing title string leaves the chooser with an empty title rather than failing.
      Intent chooserIntent = Intent.createChooser(emailIntent, screenName == null ? "" : screenName);

      chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      chooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      startActivity(chooserIntent);

      // Close this screen
      if (DeviceUtils.isTablet()) {
        dismiss();
      }
      else {
        navigateBack();
        refreshOptionsMenu();
      }
      return true;
      }
      catch (ActivityNotFoundException ex)
        {
        // Without a handler, the failure is only recorded in the journal and the screen stays
        // open.
        Journal.add("Android", "Don't have email account");
        return false;
        }
    }

  public void setHintText(String hint)
    {
    hintText = hint;
    }

  public void setLogPath(String path)
    {
    logPath = path;
    }

  public void setMinLength(int length)
    {
    minLength = length;
    }

  @Override
  protected void closeDialog()
    {
    dismiss();
    }

  @Override
  public void onCreateMenu(Menu menu, MenuInflater inflater)
    {
    // Add "done" button
    MenuItem editDoneItem = menu.add(Menu.NONE, R.id.description_done, 0, R.string.button_done);
    // The send item mirrors sendEnabled only while validation is on; with minLength -1 it stays
    // enabled.
    editDoneItem.setIcon(loadDrawable(R.drawable.ic_send_mail));
    editDoneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    // Enable/disable the button
    if (minLength != -1) editDoneItem.setEnabled(sendEnabled);

    super.onCreateMenu(menu, inflater);
    }

  @Override
  public void onClick(View view)
    {
    // Handles the tablet-layout buttons registered in onViewCreated.
    switch (view.getId())
      {
      case R.id.button_send_description:
        sendFeedbackEmail();
        break;

      case R.id.back_button:
        dismiss();
        break;
      }
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    Dialog dialog = getDialog();
    if (dialog != null) {
      // The title feature is removed when shown as a dialog; requestWindowFeature has to run
      // before the content is set.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    // Inflate the layout for this fragment
    return inflater.inflate(DeviceUtils.isTablet() ? R.layout.fragment_send_description_wide : R.layout.fragment_send_description,
                            container,
                            false);
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    if (item.getItemId() == R.id.description_done)
    {
    // The menu action reports whether the mail chooser was started.
    return sendFeedbackEmail();
    }
    return super.onOptionsItemSelected(item);
    }

  @Override
  public void onStart()
    {
    super.onStart();
    refreshToolbar();
    setTitle(R.string.problem_description);
    }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
    {
    // Find description view
    descriptionEdit = (EditText)view.findViewById(R.id.problem_description);
    // Without the description field nothing is wired, and sendFeedbackEmail later returns false.
    if (descriptionEdit == null) return;

    if (hintText != null)
      descriptionEdit.setHint(hintText);

    if (DeviceUtils.isTablet()) {
      // Assign the send button onClick event
      sendButton = view.findViewById(R.id.button_send_description);
      if (sendButton != null)
      {
      sendButton.setOnClickListener(this);

      // Send button is disabled by default if the text length validation is enabled
      if (minLength != -1) sendButton.setEnabled(false);
      }

      // Assign onClick event to the back button
      View backButton = view.findViewById(R.id.back_button);
      if (backButton != null)
      {
      backButton.setOnClickListener(this);
      }
    }

    // Add the description length validator if needed
    if (minLength != -1)
      {
      TextWatcher textWatcher = new TextWatcher()
      {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
         /*  Empty body  */
        }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        // Example with minLength 20: 19 characters keep sending disabled, and 20 enable it.
        sendEnabled = descriptionEdit.getText().length() >= minLength;
        if (DeviceUtils.isTablet()) {
          sendButton.setEnabled(sendEnabled);
        }
        else {
          // On phones the menu is rebuilt so onCreateMenu applies the new sendEnabled.
          refreshOptionsMenu();
        }
        }

      @Override
      public void afterTextChanged(Editable s)
        {
         /*  Empty body  */
        }
      };
      descriptionEdit.addTextChangedListener(textWatcher);
      }
    }

  @Override
  public String getScreenName()
    {
    return "send_bug_description";
    }
  }
