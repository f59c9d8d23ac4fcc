/*
 * Displays one mail thread as a list in which each message row can unfold to show its body in a
 * WebView, and lets the user delete a message, reply, or save and open attachments. MessageAdapter
 * pulls messages from the terminal by thread id. While the view is collapsed and the thread has
 * three or more messages, it lists only the first message, an expand row and the last message.
 * Opening a body creates a MessageState in holders and queues a RenderRequest. A worker thread,
 * started in onStart and joined in onStop, takes each request, builds HTML through
 * replaceTemplateTags and renderBody, and posts the WebView load back to the UI thread. The render
 * queue and the shared lock object connect the UI thread to that worker, and Publisher events
 * refresh the list and wake the worker.
 */
package net.drarefen.transaction.ui.mail;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.AttachmentFile;
import net.drarefen.tools.Journal;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.TerminalMail;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.MhtmlParser;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.MailAttachment;
import net.drarefen.transaction.types.MailMessage;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.types.TradeInfoRecord;
import net.drarefen.transaction.ui.chat.AvatarFactory;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

import unnamed.DeviceUtils;

public class MailFragment extends BaseFragment implements Runnable, AttachView.OnAttachActionListener
{
   /**
    * Shared by every instance and by setTime; each constructor sets its zone to UTC, so row times
    * are shown as UTC "day.month hour:minute".
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm");
   /**
    * Render worker running this fragment's run loop; created in onStart, then interrupted and
    * joined in onStop.
    */
   private Thread thread = null;
   private MessageAdapter adapter;
   private ListView listView;
   /**
    * Mail list adapter, refreshed when a deletion leaves this thread empty; onOptionsItemSelected
    * ignores the reply item while this is null.
    */
   private MailListFragment.MailAdapter mailList;
   private final MhtmlParser mimeConverter = new MhtmlParser();
   /**
    * Indexed by message index, not by row position. A null entry means that message's body is
    * closed; a non-null one keeps its WebView, attachments and loaded flag across row recycling.
    */
   private Vector<MessageState> holders = new Vector<>();
   /**
    * While true and the thread has three or more messages, only the first and last messages and an
    * expand row are listed. The expand row sets it to false, and nothing here sets it back.
    */
   private boolean collapsed = true;
   /**
    * Pending body renders handed from the UI thread to the worker; put waits when 32 requests are
    * already queued.
    */
   private BlockingQueue<RenderRequest> renderQueue = new ArrayBlockingQueue<>(32);
   /**
    * Subscribed in onStart to events 11 and 1. It wakes the worker, reloads the counts and, when
    * there is more than one message, queues a fresh render of the last message's body.
    */
   private MessageHandler dataListener = new MessageHandler()
   {
      @Override
      public void onMessage(int message, int item, Object data)
      {
         synchronized (lock)
         {
            lock.notify();
         }
         if (adapter != null)
            adapter.notifyDataSetChanged();
         if (adapter != null && (adapter.messageCount > 1))
            showMessageBody(getActivity(), null, adapter.messageCount - 1);
         refreshOptionsMenu();
      }
   };
   /**
    * Resumes an attachment save parked by saveOrShowAttachment once an event arrives with message
    * 0 and one of the two attachment permission ids. The parked attachment is cleared before use,
    * so each parked save runs once.
    */
   private MessageHandler attachmentListener = new MessageHandler()
   {
      @Override
      public void onMessage(int message, int item, Object data)
      {
         if (message != 0 || (item != R.id.permission_attachment_save && item != R.id.permission_attachment_show))
            return;
         final MailAttachment attachment = pendingAttachment;
         pendingAttachment = null;
         saveOrShowAttachment(attachment, item == R.id.permission_attachment_show);
      }
   };

   /**
    * Returns the path of an "html" folder under the app cache, creating the folder if needed. The
    * path ends in a slash so it can serve as a base URL. Returns null when there is no context or
    * cache folder, or the folder can't be made.
    */
   private static String buildHtmlCacheDir(Context context)
   {
      if (context == null)
         return null;
      File cacheDir = context.getCacheDir();
      if (cacheDir == null)
         return null;
      String htmlDirectory = cacheDir.getPath() + "/html/";
      File file = new File(htmlDirectory);
      file.deleteOnExit();
      if (!file.exists() && !file.mkdir())
         return null;
      return htmlDirectory;
   }

   /**
    * Attachment waiting for the storage permission; set only when a save is refused, and consumed
    * by attachmentListener.
    */
   public MailAttachment pendingAttachment = null;

   public MailFragment()
   {
      super(2);
      // Resetting the static formatter on every construction keeps all rows in UTC regardless of
      // the device zone.
      TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
      dateFormat.setTimeZone(utcTimezone);
      if (DeviceUtils.isTablet())
         setHasOptionsMenu(true);
   }

   /**
    * Saves to downloads (open false) or copies to the cache and opens with an external app (open
    * true), then reports the outcome in a long toast. Codes 0 (opened) and 2 show no toast, and 2
    * cannot come from here because the context is checked first.
    */
   private void saveOrShowAttachment(MailAttachment attachment, boolean open)
   {
      int permissionId = open ? R.id.permission_attachment_show : R.id.permission_attachment_save;
      if (attachment == null)
         return;
      // Only saving asks the base class about the write-storage permission. When that call returns
      // false, the attachment is parked in pendingAttachment and attachmentListener retries it
      // under the same permission id.
      if (!open && !super.showMessage(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionId))
      {
         pendingAttachment = attachment;
         return;
      }
      final Context context = getActivity();
      if (context == null)
         return;
      String message = null;
      switch (writeAttachment(context, attachment, open))
      {
         case 1:
            message = context.getString(R.string.attachment_io_saved, attachment.getShortName());
            break;
         case 3:
         {
            // The toast names the file extension with its dot, e.g. "/cache/attaches/report.pdf"
            // gives ".pdf"; a path without a dot is shown whole.
            String name = attachment.getPath();
            int lastIndex = name.lastIndexOf('.');
            if (lastIndex >= 0)
               name = name.substring(lastIndex);
            message = context.getString(R.string.attachment_no_app, name);
            break;
         }
         case 4:
            message = context.getString(R.string.attachment_io_error);
            break;
      }
      if (message != null)
      {
         final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
         if (toast != null)
            toast.show();
      }
   }

   /**
    * Ensures the message index has a MessageState with its own MailWebView, moves that WebView
    * into the row's web_view_holder when a row is given, and queues a render. With a null view,
    * only the state is prepared and the request queued; buildMessageRow later places the WebView
    * in a row.
    */
   private void showMessageBody(Context context, View view, int index)
   {
      final MailMessage message = (MailMessage) adapter.getItem(index);
      if (message == null)
         return;
      // Vector.setSize pads with nulls so that holders.get(index) below is in range.
      if (holders.size() <= index)
         holders.setSize(index + 1);
      if (holders.get(index) == null)
      {
         MessageState holder = new MessageState();
         holder.webView = new MailWebView(context);
         holder.attachments = new ArrayList<>();
         holders.set(index, holder);
         // Refresh so the row rebuilds with its content panel and progress bar visible.
         adapter.notifyDataSetChanged();
      }
      ViewGroup webViewHolder = view != null ? view.findViewById(R.id.web_view_holder) : null;
      MessageState state = holders.get(index);
      final WebView webView = state.webView;
      ViewGroup parent = (ViewGroup) webView.getParent();
      // A WebView can have only one parent, so it is taken out of any other row it still sits in
      // before being added here.
      if (parent != null && parent != webViewHolder)
         detachView(parent, webView);
      if (webViewHolder != null && parent != webViewHolder)
      {
         webViewHolder.removeAllViews();
         webViewHolder.addView(webView);
      }
      try
      {
         // Put and notify happen under the lock, and the worker checks for emptiness and waits
         // under the same lock, so it cannot miss this request.
         if (lock != null)
         {
            synchronized (lock)
            {
               // Constructing the request resets state.loaded, so the row shows its progress bar
               // until loadData runs.
               RenderRequest request = new RenderRequest(message.id, state);
               renderQueue.put(request);
               lock.notify();
            }
         }
      }
      catch (InterruptedException ignore)
      {
      }
   }

   /**
    * Offers a one-item list titled with the message subject; choosing it deletes the message
    * through the terminal and refreshes. When the thread is left empty, the mail list is refreshed
    * and the screen goes to the chart on tablets or back on phones.
    */
   private void showDeleteDialog(MailMessage message)
   {
      final Activity context = getActivity();
      final Terminal terminal = Terminal.current();
      if (context == null || message == null || terminal == null)
         return;
      final Resources resources = context.getResources();
      if (resources == null)
         return;
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      CharSequence[] action = { resources.getString(R.string.mail_delete) };
      builder.setTitle(message.subject).setItems(action, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            terminal.mailDelete(message.id);
            if (adapter == null)
               return;
            adapter.notifyDataSetChanged();
            if (adapter.getCount() == 0)
            {
               if (mailList != null)
                  mailList.notifyDataSetChanged();
               if (DeviceUtils.isTablet())
                  openScreenSimple(MainScreen.CHART);
               else
                  handleBack();
            }
         }
      });
      Dialog dialog = builder.create();
      if (dialog != null)
         dialog.show();
   }

   // returns 0 when opened, 1 when saved, 2 without context, 3 when no app can open it, 4 on i/o error
   private int writeAttachment(Context context, MailAttachment attachment, boolean show)
   {
      if (context == null)
         return 2;
      AttachmentFile af;
      // Opening writes to an "attaches" folder in the cache and saving writes to downloads; both
      // use the attachment's short name.
      if (show)
      {
         af = AttachmentFile.createInCache(context, attachment.getShortName(), "attaches");
      }
      else
         af = AttachmentFile.createInDownloads(attachment.getShortName(), "");
      // A missing file or stream is reported as code 4, the same code as a failed copy.
      FileOutputStream stream = af == null ? null : af.openOutputStream();
      if (stream == null)
      {
         Journal.add("Mail", "unable to access downloads directory");
         return 4;
      }
      String attachmentName = attachment.getShortName();
      try
      {
         InputStream source = attachment.getStream();
         // Copies the attachment stream in 256-byte chunks until read returns -1.
         byte[] data = new byte[256];
         int count;
         while ((count = source.read(data)) != -1)
            stream.write(data, 0, count);
         stream.close();
      }
      catch (final IOException exception)
      {
         Journal.add("Mail", "unable to download attachment[" + attachmentName + "]");
         return 4;
      }
      if (!show)
         return 1; // no reasons to open
      // Code 3 means the file was written but openWithApp returned false.
      if (!af.openWithApp(context))
         return 3;
      return 0;
   }

   /**
    * Runs on the worker thread. Fetches the body text and attachments for the message, fills the
    * template tags, and turns the text into one HTML document before handing the WebView work to
    * the UI thread. Returns false when context, terminal or request is missing, so run queues the
    * request again. Returns true when there is no text, which drops the request.
    */
   private boolean renderBody(RenderRequest request)
   {
      final Terminal terminal = Terminal.current();
      final Activity context = getActivity();
      final List<MailAttachment> attachments = new ArrayList<>();
      if (context == null || terminal == null || request == null)
         return false;
      String content = terminal.mailViewGetText(request.messageId);
      terminal.mailViewGetAttachments(request.messageId, attachments);
      String htmlBody = replaceTemplateTags(content);
      if (htmlBody == null)
         return true;
      if (request.holder == null)
         return false;
      String cacheDir;
      // Three body forms are handled. Text starting with "<html" or "<!DOCTYPE html" (case
      // ignored) is used as is. Text carrying both MIME-Version and Content-Type headers goes
      // through MhtmlParser with the cache folder. Anything else is wrapped in a minimal HTML page
      // inside a DIV.
      if (htmlBody.regionMatches(true, 0, "<html", 0, 5) || htmlBody.regionMatches(true, 0, "<!DOCTYPE html", 0, 14))
         cacheDir = buildHtmlCacheDir(context);
      else if (htmlBody.contains("MIME-Version:") && htmlBody.contains("Content-Type:"))
      {
         cacheDir = buildHtmlCacheDir(context);
         htmlBody = mimeConverter.convert(htmlBody, cacheDir);
      }
      else
      {
         cacheDir = buildHtmlCacheDir(context);
         htmlBody = "<HTML><HEAD></HEAD><BODY><BLOCKQUOTE dir=ltr style=\"PADDING-RIGHT: 0px; PADDING-LEFT: 5px; MARGIN-LEFT: 5px; BORDER-LEFT: #000000 2px solid; MARGIN-RIGHT: 0px\">\n"
             + "</BLOCKQUOTE>\n"
             + "<DIV>" + htmlBody + "</DIV>\n"
             + "</BODY></HTML>";
      }
      final String cacheDirPath = cacheDir;
      final String finalHtmlBody = htmlBody;
      // WebView and adapter calls must run on the UI thread; the message is marked read only here,
      // when its body is actually delivered.
      context.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            terminal.mailSetReaded(request.messageId);
            request.setAttachments(attachments);
            // The base URL points at the html cache folder, so relative references in the page
            // resolve against it.
            request.loadData("file://" + cacheDirPath, finalHtmlBody, "text/html");
            // Refresh so the row hides its progress bar and binds the attachment list.
            adapter.notifyDataSetChanged();
         }
      });
      return true;
   }

   @Override
   public void onRemove(MailAttachment attachment)
   {
   }

   @Override
   public void onDownload(MailAttachment attachment)
   {
      // Called from an AttachView button; saving goes to downloads and may first need the storage
      // permission.
      saveOrShowAttachment(attachment, false);
   }

   @Override
   public void onOpen(MailAttachment attachment)
   {
      saveOrShowAttachment(attachment, true);
   }

   /**
    * Scans source for '#' and replaces each of 16 known tags with account, trade or fixed values,
    * copying everything else unchanged. Returns null when source is null or there is no terminal,
    * and returns source itself when it contains no '#'. Example: "##LOGIN# ok" copies the first
    * '#' because no tag starts there, then replaces "#LOGIN#" with the login; for login 12345 the
    * result is "#12345 ok".
    */
   String replaceTemplateTags(String source)
   {
      final Terminal terminal = Terminal.current();
      final String[] templates = { "#WL_COMPANY#", "#WL_LINK#", "#WL_EMAIL#", "#WL_PHONE#", "#WL_ADDRESS#",
         "#WL_PROGRAM#", "#LOGIN#", "#CURRENCY#", "#USERNAME#",
         "#BALANCE#", "#CREDIT#", "#EQUITY#", "#MARGIN#", "#MARGIN_FREE#", "#MARGIN_LEVEL#", "#LEVERAGE#" };
      if (source == null || terminal == null)
         return null;
      // Account fields come from the current account record, and number fields from a fresh trade
      // info snapshot filled by the terminal; both are read once per call.
      AccountRecord account = AccountsBase.getInstance().accountCurrent();
      TradeInfoRecord tradeInfo = new TradeInfoRecord();
      terminal.tradeGetInfo(tradeInfo);
      StringBuilder content = new StringBuilder();
      int preLastPos = 0;
      int maxLength = source.length();
      while (true)
      {
         // preLastPos marks the first character of source not yet copied into content.
         final int pos = source.indexOf('#', preLastPos);
         if (pos == -1)
         {
            if (preLastPos == 0)
               return source;
            content.append(source.substring(preLastPos));
            return content.toString();
         }
         int length = maxLength;
         int templateIndex = -1;
         // Tags such as "#MARGIN#" and "#MARGIN_FREE#" cannot both match at one position, because
         // each ends with '#'. So at most one index is found, and length then holds the tag's
         // start.
         for (int index = 0; index < 16; index++)
            if (source.regionMatches(pos, templates[index], 0, templates[index].length()))
            {
               templateIndex = index;
               length = pos;
            }
         if (templateIndex == -1)
         {
            // An unmatched '#' is copied as plain text, and the scan resumes right after it.
            content.append(source.substring(preLastPos, pos + 1));
            preLastPos = pos + 1;
         }
         else
         {
            // Account-based tags fall back to an empty string when there is no current account.
            String value = "";
            switch (templates[templateIndex])
            {
               case "#BALANCE#":
                  content.append(source.substring(preLastPos, length));
                  NumberFormatter.appendNumber(content, tradeInfo.balance, tradeInfo.digits);
                  break;
               case "#CREDIT#":
                  content.append(source.substring(preLastPos, length));
                  NumberFormatter.appendNumber(content, tradeInfo.credit, tradeInfo.digits);
                  break;
               case "#LEVERAGE#":
               {
                  content.append(source.substring(preLastPos, length));
                  if (account != null)
                     value = account.leverage + "";
                  content.append(value);
                  break;
               }
               case "#CURRENCY#":
               {
                  content.append(source.substring(preLastPos, length));
                  if (account != null)
                     value = account.currency;
                  content.append(value);
                  break;
               }
               case "#LOGIN#":
               {
                  content.append(source.substring(preLastPos, length));
                  value = terminal.networkAccountLogin() + "";
                  content.append(value);
                  break;
               }
               case "#USERNAME#":
               {
                  content.append(source.substring(preLastPos, length));
                  if (account != null)
                     value = account.name;
                  content.append(value);
                  break;
               }
               case "#WL_COMPANY#":
               {
                  content.append(source.substring(preLastPos, length));
                  if (account != null)
                     value = account.company;
                  content.append(value);
                  break;
               }
               case "#WL_PHONE#":
               case "#WL_EMAIL#":
               case "#WL_ADDRESS#":
               case "#WL_LINK#":
                  // These four tags are put back unchanged.
                  content.append(source.substring(preLastPos, length));
                  content.append(templates[templateIndex]);
                  break;
               case "#WL_PROGRAM#":
                  // Replaced by a fixed program name.
                  content.append(source.substring(preLastPos, length));
                  content.append("MetaTrader 5 for Android");
                  break;
               case "#MARGIN#":
                  content.append(source.substring(preLastPos, length));
                  NumberFormatter.appendNumber(content, tradeInfo.margin, tradeInfo.digits);
                  break;
               case "#EQUITY#":
                  content.append(source.substring(preLastPos, length));
                  NumberFormatter.appendNumber(content, tradeInfo.equity, tradeInfo.digits);
                  break;
               case "#MARGIN_FREE#":
                  content.append(source.substring(preLastPos, length));
                  NumberFormatter.appendNumber(content, tradeInfo.marginFree, tradeInfo.digits);
                  break;
               case "#MARGIN_LEVEL#":
                  content.append(source.substring(preLastPos, length));
                  NumberFormatter.appendNumber(content, tradeInfo.marginLevel, tradeInfo.digits);
                  break;
               default:
                  break;
            }
            // Skips past the whole tag; e.g. for "Hi #LOGIN#!" the tag starts at 3 and scanning
            // continues at 10, the '!'.
            preLastPos = length + templates[templateIndex].length();
         }
      }
   }

   /**
    * One body render job: the message id to fetch and the MessageState whose WebView receives the
    * result.
    */
   private static class RenderRequest
   {
      final long messageId;
      final MessageState holder;

      RenderRequest(long messageId, MessageState holder)
      {
         this.messageId = messageId;
         this.holder = holder;
         holder.loaded = false;
      }

      /**
       * Clears the WebView cache and loads the page as UTF-8. loaded becomes true even when data
       * is empty, so the progress bar is not left showing.
       */
      public void loadData(String dir, String data, String mimeType)
      {
         if (holder != null && holder.webView != null)
         {
            holder.webView.clearCache(true);
            if (data != null && !data.isEmpty())
               holder.webView.loadDataWithBaseURL(dir, data, mimeType, "utf-8", null);
            holder.loaded = true;
         }
      }

      public void setAttachments(List<MailAttachment> attachments)
      {
         if (holder != null)
            holder.attachments = attachments;
      }
   }

   /**
    * Per-message body state, kept in holders while that body is open.
    */
   private static class MessageState
   {
      WebView webView;
      List<MailAttachment> attachments;
      boolean loaded = false;
   }

   /**
    * WebView for a message body: single-column layout, at least 48 dp high, with links sent to
    * other apps. It coordinates with the ListView so a text selection can be dragged without the
    * list scrolling.
    */
   private class MailWebView extends WebView
   {
      private boolean actionModeActive = false;

      public MailWebView(Context context)
      {
         super(context);
         WebSettings settings = getSettings();
         settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
         setMinimumHeight((int) DeviceUtils.dpToPx(48.0F));
         setWebViewClient(new UrlOpeningWebViewClient());
      }

      @Override
      public boolean onTouchEvent(MotionEvent event)
      {
         boolean handled = super.onTouchEvent(event);
         // While a selection action mode is active, the list must not take over the touch stream;
         // otherwise the list may scroll again.
         listView.requestDisallowInterceptTouchEvent(actionModeActive);
         return handled;
      }

      @Override
      public ActionMode startActionMode(ActionMode.Callback callback)
      {
         // Blocks list interception as soon as selection starts, before onCreateActionMode sets
         // the flag.
         listView.requestDisallowInterceptTouchEvent(true);
         // Wraps the caller's callback only to track actionModeActive; every call is passed
         // through.
         return super.startActionMode(new ActionMode.Callback()
         {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
               return callback.onActionItemClicked(mode, item);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
               actionModeActive = true;
               return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
               callback.onDestroyActionMode(mode);
               actionModeActive = false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
               return callback.onPrepareActionMode(mode, menu);
            }
         });
      }
   }

   /**
    * Opens any non-null link with an ACTION_VIEW intent and returns true, so the WebView itself
    * never navigates away from the message. A missing app or a detached fragment is only logged. A
    * null URL returns false and leaves loading to the WebView.
    */
   private class UrlOpeningWebViewClient extends WebViewClient
   {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url)
      {
         if (url != null)
         {
            try
            {
               Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               startActivity(action);
            }
            catch (ActivityNotFoundException | IllegalStateException failed)
            {
               Journal.add("Android", "Unable to open browser: " + failed);
            }
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * Rows for one thread: message rows (type 1) and, in collapsed mode, one expand row (type 0) at
    * position 1. The message count is re-read from the terminal on every notifyDataSetChanged.
    */
   public class MessageAdapter extends BaseAdapter implements View.OnClickListener
   {
      private final long mailId;
      /**
       * Total messages in the thread, not the number of rows; getCount derives the rows from it.
       */
      private int messageCount;
      /**
       * Server of the current connection, used to give that server's own messages its icon.
       */
      private ServerRecord server;
      private LayoutInflater inflater;

      public MessageAdapter(Context context, long mailId)
      {
         this.mailId = mailId;
         // Without a context, the inflater stays null and the count stays 0.
         if (context == null)
            return;
         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         TerminalMail terminal = Terminal.current();
         messageCount = terminal == null ? 0 : terminal.mailViewTotal(mailId);
      }

      /**
       * Shows the panel only for a non-empty list. Adds an AttachView for each attachment whose
       * setAttachment returns true, with this fragment as its save and open callback.
       */
      private void bindAttachments(ViewGroup attachments, List<MailAttachment> list)
      {
         if (attachments == null)
            return;
         attachments.removeAllViews();
         if (list != null && (list.size() != 0))
         {
            attachments.setVisibility(View.VISIBLE);
            for (int pos = 0; pos < list.size(); pos++)
            {
               AttachView view = new AttachView(attachments.getContext());
               if (view.setAttachment(list.get(pos)))
               {
                  attachments.addView(view);
                  view.setOnSaveCallback(MailFragment.this);
               }
            }
         }
         else
         {
            attachments.setVisibility(View.GONE);
         }
      }

      private void setTime(TextView timeView, long time)
      {
         if (timeView == null)
            return;
         // Zero means no time; otherwise the value is treated as milliseconds since the epoch.
         if (time != 0)
         {
            timeView.setText(dateFormat.format(new Date(time)));
         }
         else
         {
            timeView.setText(null);
         }
      }

      /**
       * Row that stands in for the hidden middle messages; its label gets messageCount - 2, so 5
       * messages show the first, "3" and the last.
       */
      public View buildExpandRow(View view, ViewGroup parent)
      {
         if (view == null)
         {
            view = inflater.inflate(R.layout.record_mail_expand, parent, false);
         }
         TextView expand = view.findViewById(R.id.button_expand);
         if (expand != null)
         {
            expand.setText(getString(R.string.mail_expand_message, messageCount - 2));
            expand.setOnClickListener(this);
         }
         return view;
      }

      /**
       * position here is a message index, already mapped by getView. Binds header, sender,
       * subject, avatar and time, attaches the message's WebView if its body is open, and picks
       * the divider style.
       */
      public View buildMessageRow(final int position, View convertView, ViewGroup group)
      {
         View rowView = convertView;
         final MailMessage message = (MailMessage) getItem(position);
         if (rowView == null)
         {
            rowView = inflater.inflate(R.layout.record_mail_display, group, false);
         }
         if (message == null)
            return rowView;
         ImageView icon = rowView.findViewById(R.id.icon);
         TextView nameLabel = rowView.findViewById(R.id.name);
         TextView subjectLabel = rowView.findViewById(R.id.subject);
         TextView timeLabel = rowView.findViewById(R.id.time);
         View header = rowView.findViewById(R.id.title);
         final View row = rowView;
         if (header != null)
         {
            header.setLongClickable(true);
            header.setClickable(true);
            header.setOnLongClickListener(new View.OnLongClickListener()
            {
               @Override
               public boolean onLongClick(View view)
               {
                  showDeleteDialog(message);
                  return true;
               }
            });
            header.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  if (adapter == null)
                     return;
                  // In collapsed mode, a non-first row is always the last message, so the index is
                  // mapped the same way getView maps it.
                  int msgIndex = position;
                  if (collapsed && position != 0)
                     msgIndex = adapter.messageCount - 1;
                  ViewGroup content = row.findViewById(R.id.content_panel);
                  if (content == null)
                     return;
                  // A header click toggles the body. Opening queues a render; closing drops the
                  // MessageState so its WebView is released and the row is rebuilt collapsed.
                  if (content.getVisibility() == View.GONE)
                  {
                     content.setVisibility(View.VISIBLE);
                     showMessageBody(row.getContext(), row, msgIndex);
                  }
                  else
                  {
                     content.setVisibility(View.GONE);
                     if (msgIndex < holders.size())
                        holders.set(msgIndex, null);
                     MessageAdapter.this.notifyDataSetChanged();
                  }
               }
            });
         }
         if (nameLabel != null)
         {
            nameLabel.setText(message.from);
            // Unread messages show the sender and subject in bold.
            nameLabel.setTypeface(null, message.isReaded ? Typeface.NORMAL : Typeface.BOLD);
         }
         if (subjectLabel != null)
         {
            if (message.subject != null)
            {
               subjectLabel.setText(message.subject.trim());
               subjectLabel.setTypeface(null, message.isReaded ? Typeface.NORMAL : Typeface.BOLD);
            }
            else
               subjectLabel.setText(null);
         }
         if (icon != null)
         {
            // Avatar choice: a sender equal to the server's company or name gets the server icon
            // (or the default server image), welcome messages get the app logo, and others get a
            // letter avatar from the sender's first character.
            if (server != null && (TextUtils.equals(server.company, message.from) || TextUtils
                  .equals(server.name, message.from)))
            {
               Bitmap image = ApiService.getServerIcon(server, true);
               if (image == null)
                  image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_default);
               icon.setImageDrawable(new MailListFragment.AvatarDrawable(image, rowView.getContext()));
            }
            else if (message.isWelcome())
            {
               Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_small_version);
               icon.setImageDrawable(new MailListFragment.AvatarDrawable(image, rowView.getContext()));
            }
            else
            {
               String letter = message.from;
               if (letter != null && letter.length() >= 1)
                  letter = letter.substring(0, 1);
               icon.setImageDrawable(new AvatarFactory.LetterAvatarDrawable(rowView.getContext(), letter, message.from));
            }
         }
         setTime(timeLabel, message.time);
         ViewGroup content = rowView.findViewById(R.id.content_panel);
         ViewGroup webViewHolder = rowView.findViewById(R.id.web_view_holder);
         View progressBar = rowView.findViewById(R.id.progress_bar);
         if (content != null && webViewHolder != null && progressBar != null)
         {
            ViewGroup placeholder = rowView.findViewById(R.id.attachments);
            // A recycled row may have shown a different message, so this message's WebView is
            // moved here if it sits elsewhere. Rows whose body is closed hide the content and
            // attachments.
            if (position < holders.size() && holders.get(position) != null)
            {
               MessageState state = holders.get(position);
               WebView view = state.webView;
               ViewGroup parent = (ViewGroup) view.getParent();
               if (parent != webViewHolder)
               {
                  webViewHolder.removeAllViews();
                  if (parent != null)
                     detachView(parent, view);
                  webViewHolder.addView(view);
               }
               // The progress bar stays visible until loadData marks the state loaded.
               progressBar.setVisibility(state.loaded ? View.GONE : View.VISIBLE);
               content.setVisibility(View.VISIBLE);
               placeholder.setVisibility(View.VISIBLE);
               bindAttachments(placeholder, state.attachments);
            }
            else
            {
               content.setVisibility(View.GONE);
               placeholder.setVisibility(View.GONE);
            }
         }
         View divider = rowView.findViewById(R.id.divider);
         if (divider != null)
         {
            if (position == 0)
            {
               // first message, no divider required
               divider.setVisibility(View.GONE);
            }
            else if (collapsed && position == messageCount - 1 && messageCount >= 3)
            {
               // last message in one-expanded mode, no divider required
               divider.setVisibility(View.GONE);
            }
            else
            {
               divider.setVisibility(View.VISIBLE);
               // Pads holders so that get(position) is in range.
               if (holders.size() <= position)
                  holders.setSize(position + 1);
               // A solid divider is used when this message or the one above has its body open;
               // otherwise the lighter separator is used.
               if ((holders.get(position) != null) | (position > 0 && holders.get(position - 1) != null))
               {
                  divider.setBackgroundResource(R.color.color_list_divider);
               }
               else
                  divider.setBackgroundResource(R.drawable.chat_list_separator);
            }
         }
         return rowView;

      }

      /**
       * Each refresh asks the terminal to rebuild its mail view, reloads the server record and
       * recounts the messages before the list redraws.
       */
      @Override
      public void notifyDataSetChanged()
      {
         Terminal terminal = Terminal.current();
         if (terminal != null)
         {
            terminal.mailRebuildView();
            server = ServersBase.get(terminal.networkServerHash());
         }
         messageCount = terminal == null ? 0 : terminal.mailViewTotal(mailId);
         super.notifyDataSetChanged();
      }

      @Override
      public int getViewTypeCount()
      {
         // Two types, expand row and message row, so a recycled view is only reused for the same
         // kind of row.
         return 2;
      }

      @Override
      public int getCount()
      {
         // A collapsed thread with more than three messages shows three rows: the first message,
         // the expand row and the last message. With exactly three, the expand row stands for the
         // one middle message.
         if (messageCount > 3 && collapsed)
            return 3;
         else
            return messageCount;
      }

      @Override
      public int getItemViewType(int position)
      {
         if (position == 1 && messageCount >= 3 && collapsed)
            return 0;
         else
            return 1;
      }

      /**
       * Never returns null: a missing terminal or message yields an empty MailMessage with id 0.
       */
      @Override
      public Object getItem(int position)
      {
         MailMessage message = null;
         TerminalMail terminal = Terminal.current();
         if (terminal != null)
            message = terminal.mailViewGet(this.mailId, position);
         if (message == null)
            message = new MailMessage(0, "", "", 0, "", 0, 0, false);
         return message;
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      @Override
      public View getView(int position, View view, ViewGroup parent)
      {
         // In collapsed mode, position 0 shows message 0 and any other message row shows the last
         // message. When expanded, positions equal message indexes.
         if (getItemViewType(position) == 0)
            return buildExpandRow(view, parent);
         else
         {
            if (collapsed)
            {
               return buildMessageRow(position == 0 ? 0 : messageCount - 1, view, parent);
            }
            else
               return buildMessageRow(position, view, parent);
         }
      }

      /**
       * The expand row's click turns off collapsed mode for the rest of this fragment's life and
       * reloads the list.
       */
      @Override
      public void onClick(View view)
      {
         collapsed = false;
         notifyDataSetChanged();
      }
   }

   @Override
   public void addMenuItems(Menu menu, MenuInflater inflater)
   {
      TerminalMail mail = Terminal.current();
      // Reply item, enabled only when the terminal reports mail as enabled.
      MenuItem reply = menu.add(0, R.id.menu_mail_send, 0, R.string.mail_reply);
      reply.setIcon(loadIconDrawable(R.drawable.ic_mail_reply));
      reply.setEnabled(mail != null && mail.mailIsMailEnabled());
      reply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      MailListFragment.MailAdapter listAdapter = MailListFragment.getAdapter();
      this.mailList = listAdapter;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.fragment_mail, container, false);
   }

   /**
    * Reply writes the id of the thread's last message into the fragment arguments as "ParentId"
    * and opens the write screen with them. Does nothing while the mail list adapter or the
    * messages are missing.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item == null || this.mailList == null)
         return false;
      int id = item.getItemId();
      if (id != R.id.menu_mail_send)
         return false;
      Bundle data = getArguments();
      if (adapter != null && adapter.getCount() > 0)
      {
         data.putLong("ParentId", ((MailMessage) adapter.getItem(adapter.messageCount - 1)).id);
         openScreenWith(MainScreen.MAIL_WRITE, data);
         return true;
      }
      return false;
   }

   /**
    * Starts a new render worker on every start, then opens the first message's body and, if there
    * are more messages, the last one's. Events are subscribed only when an adapter exists, which
    * means onViewCreated found a mail id.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      setTitleRes(R.string.menu_mail);
      disableDrawer();
      thread = new Thread(this);
      thread.start();
      if (adapter == null)
         return;
      adapter.notifyDataSetChanged();
      if (adapter.getCount() > 0)
         showMessageBody(getActivity(), null, 0);
      if (adapter.messageCount > 1)
         showMessageBody(getActivity(), null, adapter.messageCount - 1);
      Publisher.subscribe((short) 11, dataListener);
      Publisher.subscribe((short) 1, dataListener);
      Publisher.subscribe((short) 1025, attachmentListener);
   }

   /**
    * Unsubscribes, drops pending renders and interrupts the worker, waiting for it to finish
    * before clearing the field.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      Publisher.unsubscribe((short) 11, dataListener);
      Publisher.unsubscribe((short) 1, dataListener);
      Publisher.unsubscribe((short) 1025, attachmentListener);
      renderQueue.clear();
      if (thread != null)
      {
         thread.interrupt();
         try
         {
            thread.join();
         }
         catch (InterruptedException exception)
         {
            exception.printStackTrace();
         }
         thread = null;
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      // The thread id comes from the "MailId" argument. Without it, or without a terminal, no
      // adapter is created, and onStart only starts the worker.
      Bundle args = getArguments();
      Terminal terminal = Terminal.current();
      if (args == null || terminal == null)
         return;
      long mailId = args.getLong("MailId", -1);
      if (mailId == -1)
         return;
      listView = view.findViewById(R.id.content_list);
      if (listView != null)
      {
         adapter = new MessageAdapter(getActivity(), mailId);
         // Presizes holders to the row count; showMessageBody and buildMessageRow grow it for
         // larger message indexes.
         holders.setSize(adapter.getCount());
         listView.setAdapter(adapter);
      }
   }

   /**
    * Worker loop: takes one request at a time, sleeps on the lock while the queue is empty, and
    * puts back requests that renderBody could not handle yet. An interrupt during the wait ends
    * the loop.
    */
   @Override
   public void run()
   {
      while (!Thread.currentThread().isInterrupted())
      {
         RenderRequest request = renderQueue.poll();
         if (request == null)
         {
            try
            {
               synchronized (lock)
               {
                  // Rechecking under the lock closes the gap between poll and wait, because
                  // producers put and notify while holding the same lock.
                  if (renderQueue.isEmpty())
                     lock.wait();
               }
            }
            catch (InterruptedException t)
            {
               break;
            }
            continue;
         }
         if (!renderBody(request) && request.holder != null)
         {
            try
            {
               renderQueue.put(request);
            }
            catch (InterruptedException ignore)
            {
            }
         }
      }
   }

   /**
    * Hides the keyboard if the view has focus, clears focus and removes the view from parent; an
    * IllegalArgumentException from removeView is only logged.
    */
   public void detachView(ViewGroup parent, View view)
   {
      if (view == null)
         return;
      if (view.hasFocus())
      {
         InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
         input.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
      view.clearFocus();
      try
      {
         parent.removeView(view);
      }
      catch (IllegalArgumentException exception)
      {
         Journal.debug("Accessibility ui error " + exception.getMessage());
      }
   }

   /**
    * Monitor shared by the UI thread, which queues requests and notifies, and the worker, which
    * waits on it when idle.
    */
   final private 
   Object lock = new Object();

   @Override
   public String getScreenTitle()
   {
      return "mail";
   }
}
