/*
 * Turns log text into table rows for the wide journal layout. loadLines splits the text into lines
 * and each non-empty line into date, category and message. The adapter presents the rows in
 * reverse order, so the last line of the file is the first row. JournalFragment calls loadLines on
 * each reload, and every call replaces the previous rows and notifies the list.
 */
package net.drarefen.transaction.ui.journal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Scanner;

import net.drarefen.transaction.R;

public class LogLinesAdapter extends BaseAdapter
  {
  private final        LayoutInflater           inflater;
  /**
   * Lines in file order; getItem and getView map position p to index size - 1 - p.
   */
  private              ArrayList<LogLine> lines = new ArrayList<LogLine>();

  public LogLinesAdapter(Context parent)
    {
    super();
    inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

  /**
   * Log line. It has different fields allowing to display it in a table.
   */
  class LogLine
    {
    final String date;
    final String category;
    final String text;

    public LogLine(String date, String category, String text)
      {
      this.date = date;
      this.category = category;
      this.text = text;
      }
    }

  /**
   * Returns false for a null log (rows cleared) or when memory runs out while parsing; otherwise
   * true.
   */
  public boolean loadLines(String log) {
    lines.clear();

    if (log == null) {
      notifyDataSetInvalidated();
      return false;
    }

    try {
      Scanner sc = new Scanner(log);

      while(sc.hasNextLine()) {
        // Get the file's content line by line
        String line = sc.nextLine();
        if (line == null) {
          notifyDataSetInvalidated();
          return true;
        }

        // Skip empty lines
        if (line.length() == 0) continue;

        // Divide the line to fields by separators
        int  lastSeparatorIdx   = 0;
        // Example: "12:00\tNet: connected" gives date "12:00", category "Net" and text "
        // connected"; the colon search starts after the tab, so colons in the date are ignored. A
        // line with no tab, or one starting with a tab, keeps a null date and category and becomes
        // all text.
        int  nextSeparatorIdx   = line.indexOf('\t');
        String  date = null;
        String  category = null;
        String  text = null;

        // Date
        if (nextSeparatorIdx > 0) {
          date = line.substring(0, nextSeparatorIdx);
          lastSeparatorIdx = ++nextSeparatorIdx;

          // Category
          nextSeparatorIdx = line.indexOf(':', lastSeparatorIdx);
          // An empty category (a colon right after the tab) is not taken, and the colon stays in
          // the text.
          if (lastSeparatorIdx < nextSeparatorIdx && nextSeparatorIdx < line.length()) {
            category = line.substring(lastSeparatorIdx, nextSeparatorIdx);
            lastSeparatorIdx = ++nextSeparatorIdx;
          }
        }

        // Text
        text = line.substring(lastSeparatorIdx);

        LogLine logLine = new LogLine(date, category, text);

        lines.add(logLine);
      }
    }
    catch (OutOfMemoryError e) {
      lines.clear();
      notifyDataSetInvalidated();
      return false;
    }

    notifyDataSetInvalidated();
    return true;
  }

  @Override
  public int getCount()
    {
    return lines.size();
    }

  @Override
  public Object getItem(int position)
    {
    // Reversed index, so position 0 is the last parsed line.
    return lines.get(lines.size() - 1 - position);
    }

  @Override
  public long getItemId(int position)
    {
    return 0;
    }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
    {
    View view = convertView;
    if (view == null)
      view = inflater.inflate(R.layout.record_journal_wide,
                              parent,
                              false);

    // Out-of-range positions return the view unfilled.
    if (position<0 || position>=lines.size()) return view;

    LogLine line = lines.get(lines.size() - 1 - position);
    if (line == null) return view;

    // Date text view
    TextView dateView = (TextView)view.findViewById(R.id.date);
    if (dateView != null) dateView.setText(line.date);

    // Category view
    TextView categoryView = (TextView)view.findViewById(R.id.category);
    if (categoryView != null) categoryView.setText(line.category);

    // Message text view
    TextView messageView = (TextView)view.findViewById(R.id.text);
    if (messageView != null) messageView.setText(line.text);

    return view;
    }
  }
