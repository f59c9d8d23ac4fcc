/*
 * Shows the app's daily log files. It scans the log directory for files named with eight digits
 * plus ".log", sorts them newest first, and displays the tail of the selected one. The tail
 * appears as plain text in a scroll view, or as parsed rows through LogLinesAdapter when
 * DeviceUtils.isTablet() is true. Two FileObservers keep the screen current: one on the directory
 * rescans when a file is created, and one on the selected file reloads the text when it is
 * modified, both hopping to the UI thread. The popup list, the day adapter and the selection all
 * index into the shared logFiles list, so its order after scanLogFiles defines what each position
 * means.
 */
package net.drarefen.transaction.ui.journal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.ui.common.BaseFragment;

import unnamed.DeviceUtils;
import unnamed.ListPopup;

public class JournalFragment extends BaseFragment
{
  /**
   * Subtitle for the chosen log, kept so onStart can restore it; null until a file is selected.
   */
  private                         String selectedTitle = null;
  private TextView                logText;
  private ListView                listView;
  private LogLinesAdapter         logAdapter;
  private JournalDayAdapter       dayAdapter;
  private FileObserver            fileWatcher;
  /**
   * Buffer reused between reads of the log tail; readLogTail drops and reallocates it when it is
   * shorter than the file.
   */
  private byte[]                  readBuffer;
  private String                  logFilePath;
  private String                  logDirPath;
  private FileObserver            dirWatcher;
  /**
   * Log entries sorted newest first by scanLogFiles; positions in JournalDayAdapter and in the
   * list popup are indices into this list, so a rescan changes what each position refers to.
   */
  private ArrayList<LogFileEntry> logFiles = new ArrayList<>();

  @SuppressWarnings("WeakerAccess")
  public JournalFragment()
    {
    super(2,
          true);
    }

  /**
   * Returns the standalone month name (pattern LLLL) in the default locale for a zero-based month,
   * or "?" for a value outside 0..11 or a formatting failure.
   */
  private String monthName(int month) {
    if (month < 0 || month >= 12) return "?";

    try {
      Calendar cal = Calendar.getInstance();
      if (cal == null) return "?";

      // Day is set to 1 before the month so a lenient calendar does not roll over; for example, on
      // day 31, setting month 1 would otherwise land in the following month.
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.MONTH, month);

      SimpleDateFormat monthDate = new SimpleDateFormat("LLLL");
      monthDate.setCalendar(cal);

      Date date = cal.getTime();
      if (date == null) return "?";

      String month_name = monthDate.format(date);
      if (month_name == null) return "?";

      return month_name;
    }
    catch (IllegalArgumentException e) {
    return "?";
    }
  }

  /**
   * Reads at most the last 64 KiB of the file at path and decodes it with the platform default
   * charset. Returns null when there is no path or view, or on an I/O error, a short read or
   * running out of memory. It also hides the log_is_cut indicator and shows it again only when the
   * file was longer than what was read.
   */
  private String readLogTail(String path) {
    View fragmentView = getView();
    if (path == null || fragmentView == null) return null;

    View isCutView = fragmentView.findViewById(R.id.log_is_cut);
    if (isCutView != null) isCutView.setVisibility(View.GONE);

    try {
      File file = new File(path);
      FileInputStream inputStream = new FileInputStream(file);
      final int bufferSize = 64 * 1024;
      // Example: a 100000 byte file gives lengthToRead 65536, so the first 34464 bytes are
      // skipped; a 5000 byte file is read whole with no skip.
      final int fileSize = (int)file.length();
      final int lengthToRead =  Math.min(bufferSize, fileSize);

      if (readBuffer != null && readBuffer.length < fileSize) readBuffer = null;
      if (readBuffer == null) {
        try {
          readBuffer = new byte[lengthToRead];
        }
        catch (OutOfMemoryError oomException) {
          readBuffer = null;
          return null;
        }
      }

      inputStream.skip(fileSize - lengthToRead);
      // A read returning fewer bytes than expected, for example because the file shrank after its
      // length was taken, is treated as unavailable.
      if (inputStream.read(readBuffer) != lengthToRead) {
        inputStream.close();
        return null;
      }
      inputStream.close();

      try {
        String logString = new String(readBuffer, 0, lengthToRead);

        // Drop the content up to the first new line (broken line) and show the warning
        if (fileSize != lengthToRead) {
          int firstNewLine = logString.indexOf('\n');
          if (firstNewLine >= 0) logString = logString.substring(firstNewLine + 1);
          if (isCutView != null) isCutView.setVisibility(View.VISIBLE);
        }

        return logString;
      }
      catch (OutOfMemoryError oomException) {
        return null;
      }
    }
    catch (IOException e) {
    return null;
    }
  }

  /**
   * Switches the displayed file. The old watcher is stopped first so events from the previous file
   * cannot reload the view. The journal is then flushed so pending entries are in the file before
   * it is read. Always returns true.
   */
  private boolean selectLogFile(String path)
    {
    if (fileWatcher != null) fileWatcher.stopWatching();

    logFilePath = path;

    // Write unsaved data to file and reload view
    Journal.flush();

    // Create a file watcher to update the view when the log is changed
    if (logFilePath != null) {
      fileWatcher = new FileObserver(logFilePath)
      {
      @Override
      public void onEvent(int event, String path)
        {
        // FileObserver delivers events on its own background thread, so the reload is posted to
        // the UI thread; events arriving after the fragment is detached are dropped because
        // getActivity() is null.
        if ((event & FileObserver.MODIFY) != 0) {
          final Activity activity = getActivity();
          if (activity == null) return;

          activity.runOnUiThread(new Runnable()
            {
            @Override
            public void run()
              {
              reloadLogText();
              }
            });
          }
        }
      };

      fileWatcher.startWatching();
    }

    reloadLogText();
    return true;
  }

  private void sendLogReport()
    {
    // Show the fragment which allows to enter a problem description and send it to support
    final SendDescriptionFragment descriptionFragment = new SendDescriptionFragment();
    // The same 20 is used as the hint argument and as the minimum description length, so sending
    // stays disabled until 20 characters are typed.
    descriptionFragment.setHintText(getString(R.string.log_describe_problem, 20));
    descriptionFragment.setMinLength(20);
    descriptionFragment.setLogPath(logFilePath);

    // On a tablet the report screen is shown as a dialog; otherwise it is pushed as a full
    // fragment.
    if (DeviceUtils.isTablet()) {
      descriptionFragment.show(getFragmentManager(), null);
    }
    else {
      startFragment(descriptionFragment, null);
    }
    }

  /**
   * Sets the subtitle to the localized "today" string when the entry's date equals today's
   * calendar, otherwise to the entry's title; a null entry clears it. Both calendars are built
   * from year, month and day only, so equals matches same-day dates.
   */
  private void updateTitle(final LogFileEntry entry)
    {
    Calendar today = new GregorianCalendar();
    today = new GregorianCalendar(today.get(Calendar.YEAR),
                                  today.get(Calendar.MONTH),
                                  today.get(Calendar.DAY_OF_MONTH));
    Activity activity = getActivity();
    Resources res = activity == null ? null : activity.getResources();

    // Update the title text
    if(entry==null)
      selectedTitle=null;
    else
      selectedTitle=today.equals(entry.date) && res != null ? res.getString(R.string.today) : entry.title;
    setSubtitle(selectedTitle);
    }

  /**
   * Opens a ListPopup anchored to the list menu item. A selection marks the row in dayAdapter,
   * switches the watched file and updates the subtitle. Indices outside logFiles are ignored.
   */
  private void showLogList(final Activity activity)
    {
    if (activity == null) return;

    final View anchorView = activity.findViewById(R.id.show_logs_list);
    ListPopup popup = new ListPopup(activity);

    if (dayAdapter != null) popup.setAdapter(dayAdapter);
    popup.setOnItemSelectListener(new ListPopup.ItemSelectListener()
      {
      @Override
      public void onItemSelected(int i)
        {
        if (i < 0 || i >= logFiles.size()) return;
        final LogFileEntry entry = logFiles.get(i);
        if (entry == null) return;

        if (dayAdapter != null) dayAdapter.setSelectedIndex(i);
        selectLogFile(entry.path);
        updateTitle(entry);
        }
      });

    showPopupAt(popup, anchorView);
    }

  /**
   * Re-reads the tail of the current file and shows it. On tablets the text is split into rows by
   * LogLinesAdapter. Otherwise tabs become spaces in the text view, and a null read shows a fixed
   * unavailable message.
   */
  private void reloadLogText()
    {
    String logText = readLogTail(logFilePath);

    if (DeviceUtils.isTablet()) {
      if (logAdapter != null) logAdapter.loadLines(logText);
      return;
    }

    // Update the text view
    if (this.logText != null) {
      if (logText != null) {
        this.logText.setText(logText.replace('\t', ' '));
      }
      else {
        this.logText.setText("file is unavailable");
      }
    }

    View fragmentView = getView();
    if (fragmentView == null) return;

    ScrollView scrollView = (ScrollView)fragmentView.findViewById(R.id.scroll);
    if (scrollView != null && this.logText != null) {
      // Scrolls by the text height minus the viewport height so the end of the log sits at the
      // bottom of the visible area.
      scrollView.scrollTo(0, this.logText.getHeight() - scrollView.getHeight());
    }
    }

  /**
   * Rebuilds logFiles from the log directory. The list is cleared before listing, so an unreadable
   * directory leaves it empty. Names that are not eight digits plus ".log" are skipped, as are
   * months outside 1..12 and days outside 1..31.
   */
  public void scanLogFiles()
    {
    if (logFiles == null || logDirPath == null) return;

    // Clean up the arrays before the scanning
    logFiles.clear();

    File dir = new File(logDirPath);
    final File[] files = dir.listFiles();
    if (files == null) return;

    // Move log files to the array
    for (File file : files) {
      // Accept only *.log files with names in format "YYYYMMDD.log"
      String fileName = file.getName();
      if (!fileName.endsWith(".log")) continue;
      String dateString = fileName.substring(0, fileName.length() - 4);
      if (!dateString.matches("\\d{8}")) continue;

      final StringBuilder title = new StringBuilder();
      final StringBuilder subtitle = new StringBuilder();
      final String path = file.getAbsolutePath();

      // Parse date in format "YYYYMMDD" and generate an item title (MONTH DAY, YEAR)
      int month = (dateString.charAt(dateString.length() - 4) - '0') * 10 + dateString.charAt(dateString.length() - 3) - '0';
      // Month comes from characters five and six and day from the last two. For example, a name
      // ending in 1207 gives month 12 and day 7, producing the title "December 7, YYYY" and the
      // subtitle "7.12.YYYY".
      if (month <= 0 || month > 12) continue;
      String monthName = monthName(month - 1);
      title.append(monthName).append(' ');

      int day = (dateString.charAt(dateString.length() - 2) - '0') * 10 + dateString.charAt(dateString.length() - 1) - '0';
      if (day <= 0 || day > 31) continue;
      title.append(day).append(", ").append(dateString.substring(0, dateString.length() - 4));

      subtitle.append(day).append('.').append(month).append('.').append(dateString.substring(0, dateString.length() - 4));

      // Year is built digit by digit from the first four characters; the calendar month is
      // zero-based, hence month - 1.
      int year = 1000 * (dateString.charAt(0) - '0') + 100 * (dateString.charAt(1) - '0') + 10 * (dateString.charAt(2) - '0') + dateString.charAt(3) - '0';
      Calendar dateCalendar = new GregorianCalendar(year, month - 1, day);

      logFiles.add(new LogFileEntry(title.toString(), path, subtitle.toString(), dateCalendar));
    }

    // Sort entries by date
    Collections.sort(logFiles, new Comparator<LogFileEntry>()
    {
    // Newest entries first
    @Override
    public int compare(LogFileEntry entry1, LogFileEntry entry2)
      {
      // Compares entry2 to entry1 to reverse the natural order, so the newest date comes first and
      // index 0 is the latest log; a null date on entry2 ranks entry1 first.
      return entry2.date == null ? -1 : entry2.date.compareTo(entry1.date);
      }
    });
    }

  /**
   * Adds three always-visible actions with gray-tinted icons; their ids are handled in
   * onOptionsItemSelected, and the list item's id also serves as the popup anchor in showLogList.
   */
  @Override
  public void addMenuItems(Menu menu, MenuInflater inflater)
    {
    // Add a "share" button
    IconTinter tinter = new IconTinter(getMainActivity());
    MenuItem item = menu.add(Menu.NONE, R.id.send_log, 0, R.string.send_log);
    item.setIcon(tinter.tintDrawable(R.drawable.ic_send_mail, R.color.gray_6));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Add "show journal list" button
    item = menu.add(Menu.NONE, R.id.show_logs_list, 0, R.string.show_log_list);
    item.setIcon(tinter.tintDrawable(R.drawable.ic_period_day, R.color.gray_6));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Add "reload" button
    item = menu.add(Menu.NONE, R.id.show_logs_reload, 0, R.string.refresh);
    item.setIcon(tinter.tintDrawable(R.drawable.ic_update, R.color.gray_6));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    enableDrawer();

    // A missing log path becomes an empty string so the FileObserver constructor gets a non-null
    // path.
    logDirPath = Journal.getLogPath() == null ? "" : Journal.getLogPath();
    final Activity activity = getActivity();

    // Create a directory watcher to update the set of log files if a new log is appeared
    dirWatcher = new FileObserver(logDirPath)
    {
    @Override
    public void onEvent(int event, String path)
      {
      // Only CREATE triggers a rescan, so deleted or renamed files stay listed until the next
      // scan; the activity captured in onCreate is used for the UI-thread hop.
      if (event == FileObserver.CREATE && activity != null)
        activity.runOnUiThread(new Runnable()
        {
        @Override
        public void run()
          {
          scanLogFiles();
          }
        });
      }
    };
    dirWatcher.startWatching();

    // Create the journal collection adapter
    if (activity != null) dayAdapter = new JournalDayAdapter(activity);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    // Inflate the layout for this fragment
    return inflater.inflate(DeviceUtils.isTablet() ? R.layout.fragment_journal_wide : R.layout.fragment_journal,
                            container, false);
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    final Activity activity = getActivity();
    if (item==null || activity==null) return false;

    // Handle selected menu item
    switch (item.getItemId())
      {
      // send_log opens the report and then falls through to the superclass result, while the list
      // and reload actions return true directly; reload flushes first so buffered entries are in
      // the file.
      case R.id.send_log:
        sendLogReport();
        break;

      case R.id.show_logs_list:
        showLogList(activity);
        return true;

      case R.id.show_logs_reload:
        Journal.flush();
        reloadLogText();
        return true;
      }

    return super.onOptionsItemSelected(item);
    }

  @Override
  public void onResume()
    {
    super.onResume();

    View fragmentView = getView();
    if (fragmentView == null) return;

    final ScrollView scrollView = (ScrollView)fragmentView.findViewById(R.id.scroll);

    // Wait until the view for log is measured and scroll it to the last line
    fragmentView.post(new Runnable()
      {
      @Override
      public void run()
        {
        if (scrollView != null && logText != null) {
          scrollView.scrollTo(0, logText.getHeight() - scrollView.getHeight());
        }
        }
      });
    }

  @Override
  public void onStart()
    {
    super.onStart();

    // Update labels
    setTitle(getResources().getString(R.string.menu_journal));
    setSubtitle(selectedTitle);
    enableDrawer();

    // Write unsaved data to file
    Journal.flush();
    }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
    {
    // Save the text view in the variable
    if (DeviceUtils.isTablet()) {
      // Both layouts use the id log_view, as a ListView on tablets and as a TextView otherwise, so
      // only one of listView and logText is set here.
      listView = (ListView)view.findViewById(R.id.log_view);
      logAdapter = new LogLinesAdapter(getActivity());
      listView.setAdapter(logAdapter);
    }
    else {
      logText = (TextView)view.findViewById(R.id.log_view);
    }

    // Scan logs folder
    scanLogFiles();

    // Select the latest log file by default
    if (logFiles.size()>0) {
      // Index 0 is the newest file because scanLogFiles sorted the list; the day adapter is
      // preselected to match.
      LogFileEntry entry = logFiles.get(0);

      if (dayAdapter != null) dayAdapter.setSelectedIndex(0);
      if (entry != null) {
        updateTitle(entry);
        selectLogFile(entry.path);
      }
    }

    // Runs even when no file was found; a null path then shows the unavailable message in the text
    // view or empties the tablet list.
    reloadLogText();

    AnalyticsEvents.WindowEvent.JOURNAL.track();
    }

  /**
   * Log file description class.
   */
  private static class LogFileEntry
    {
    //--- Log config item title
    final String   title;
    //--- Log file path
    final String   path;
    //--- Date object which represents the file date
    final Calendar date;
    //--- subtitle is the log date as day.month.year; it is not stored
    LogFileEntry(String title, String path, String subtitle, Calendar date)
      {
      this.title=title;
      this.path=path;
      this.date=date;
      }
    }

  @Override
  public String getScreenTitle()
    {
      return "journal";
    }

  /**
   * Logs selection views adapter.
   */
  public class JournalDayAdapter extends BaseAdapter
    {
    /**
     * Held weakly so the adapter does not keep the activity alive; getItem throws once it is
     * cleared.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Midnight of the day the adapter was built, compared by equals with entry dates to show the
     * "today" label.
     */
    private final Calendar               today;
    /**
     * Row whose check mark is visible; it starts at 0, matching the default newest-file selection.
     */
    private       int                    selectedIndex = 0;

    public JournalDayAdapter(Context context)
      {
      // Make a weak reference to avoid memory leaking
      contextRef = new WeakReference<Context>(context);
      // Make a calendar object for today to highlight it differently in the items list
      Calendar now = new GregorianCalendar();
      today = new GregorianCalendar(now.get(Calendar.YEAR),
                                    now.get(Calendar.MONTH),
                                    now.get(Calendar.DAY_OF_MONTH));
      }

    public void setSelectedIndex(int index)
      {
      selectedIndex = index;
      notifyDataSetChanged();
      }

    @Override
    public int getCount()
      {
      return logFiles.size();
      }

    /**
     * Throws IllegalArgumentException for an out-of-range index or a cleared context instead of
     * returning null.
     */
    @Override
    public Object getItem(int i)
      {
      // Check if possible to get the locale information
      Context context = contextRef.get();

      // Check arguments
      if (i < 0 || i >= logFiles.size() || context == null)
        throw new IllegalArgumentException();

      return logFiles.get(i);
      }

    @Override
    public long getItemId(int i)
      {
      return 0;
      }

    @Override
    public View getView(int i, View convertView, ViewGroup parent)
      {
      // Inflate a new view or use an existing
      View view = convertView;
      if (view == null) {
        // Inflates the shared record_sorting_field row and fills its title and check views.
        LayoutInflater inflater = (LayoutInflater)contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.record_sorting_field, parent, false);
      }

      if (view == null)
        return null;

      // Fill the view with data
      LogFileEntry entry = (LogFileEntry)getItem(i);
      if (entry == null)
        return null;

      // Show title
      TextView title = (TextView)view.findViewById(R.id.title);
      if (title != null) {
        // A log dated today shows the localized "today" string instead of its formatted title.
        if (today.equals(entry.date)) {
          title.setText(R.string.today);
        }
        else {
          title.setText(entry.title);
        }
      }

      // Show checkbox with the current selection
      ImageView checkBox = (ImageView)view.findViewById(R.id.check);
      if (checkBox != null)
        {
        if (selectedIndex == i)
          checkBox.setVisibility(View.VISIBLE);
        else
          checkBox.setVisibility(View.INVISIBLE);
        }

      return view;
      }
    }
  }
