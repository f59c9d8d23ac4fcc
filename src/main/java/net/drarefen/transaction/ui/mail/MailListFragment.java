/*
 * Shows the current terminal's mail as a list, with tablet-aware opening, multi-select deletion
 * and a compose action. One static MailAdapter reads rows by position straight from
 * Terminal.current() and caches only the count and server record. It fills that cache in
 * notifyDataSetChanged, after first rebuilding the terminal's mail view, and every refresh here
 * goes through that method. Between onStart and onStop the fragment is subscribed to Publisher
 * updates, which re-run that refresh, the empty state and the options menu. Row clicks either open
 * the mail screen or, in selection mode, toggle ids in the inherited selectedIds, which getView
 * reads back for the checkboxes.
 */
package net.drarefen.transaction.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalMail;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.MailMessage;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.chat.AvatarFactory;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class MailListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Shared by every instance; the constructor sets both formats to UTC, so list times are shown
     * in UTC rather than device time.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Static, so one adapter is shared; each fragment instance replaces it on its first
     * onAttach. Being an inner class, it reads selection state from the fragment that created it.
     */
    private static MailAdapter adapter;

    /**
     * Ignores what, total and extra: any message on the subscribed channel triggers a full
     * refresh.
     */
    private MessageHandler messageListener = new MessageHandler() {
        @Override
        public void onMessage(int what, int total, Object extra) {
            if (adapter != null)
                adapter.notifyDataSetChanged();

            updateEmptyState();
            refreshOptionsMenu();
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; openMail uses it for the
     * delayed refresh.
     */
    private Handler handler = new Handler();

    public static MailAdapter getAdapter() {
        return adapter;
    }

    /**
     * Marks the mail read, records it as selected on tablets, and opens the mail screen with its
     * id and list position.
     */
    private void openMail(int position) {
        TerminalMail terminal = Terminal.current();

        if (terminal == null)
            return;

        MailMessage messageRecord = (MailMessage) adapter.getItem(position);

        if (messageRecord == null)
            return;

        // Returns early when this mail is already the selected one, so tapping it again does not
        // reopen it.
        if (adapter.getSelectedId() == messageRecord.id)
            return;

        // Marked read before the refresh, so the row redraws in normal rather than bold type.
        terminal.mailSetReaded(messageRecord.id);

        if (DeviceUtils.isTablet())
            adapter.setSelectedId(messageRecord.id);

        Bundle data = new Bundle();

        data.putLong("MailId", messageRecord.id);
        data.putInt("ListPosition", position);

        openScreenWith(MainScreen.MAIL_VIEW, data);
        refreshAdapter();

        // A second refresh runs 500 ms later on the fragment's handler and rebuilds the rows again
        // from the terminal.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        }, 500);
    }

    @Override
    protected void onSelectAll() {
        MailListFragment.MailAdapter adapter = MailListFragment.adapter;

        if (adapter != null && adapter.getCount() != 0) {
            if (!areAllSelected()) selectedIds.clear();
            else {
                for (int i = 0; i < MailListFragment.adapter.getCount(); i++) {
                    selectedIds.add(MailListFragment.adapter.getItemId(i));
                }
            }
            MailListFragment.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean setSelectionMode(boolean mode) {
        // The selection is cleared on every successful switch, whether entering or leaving, so
        // checkboxes never start pre-ticked.
        if (!super.setSelectionMode(mode))
            return false;

        selectedIds.clear();

        if (adapter != null)
            adapter.notifyDataSetChanged();

        return true;
    }

    public MailListFragment() {
        super(2);

        // Runs on every construction and changes the shared static formatters.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        TIME_FORMAT.setTimeZone(utc);
        DATE_FORMAT.setTimeZone(utc);
    }

    @Override
    protected boolean areAllSelected() {
        return adapter.getCount() != selectedIds.size();
    }

    public final void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A missing adapter counts as empty and shows the empty icon in place of the list; does
     * nothing before the view exists.
     */
    public void updateEmptyState() {
        View root = getView();

        if (root == null)
            return;

        View list = root.findViewById(R.id.content_list),
                empty = root.findViewById(R.id.empty_list_icon);

        if (adapter == null || adapter.getCount() == 0) {
            if (empty != null) empty.setVisibility(View.VISIBLE);
            if (list != null) list.setVisibility(View.GONE);
        } else {
            if (empty != null) empty.setVisibility(View.GONE);
            if (list != null) list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        // Base menu items appear only when there is mail. The compose item is always added, but it
        // stays disabled unless a terminal exists and reports mail as enabled.
        if (adapter != null && adapter.getCount() != 0)
            super.addMenuItems(menu, inflater);

        TerminalMail terminal = Terminal.current();
        MenuItem item = menu.add(0, R.id.menu_mail_add, 0, R.string.mail_create);

        item.setIcon(loadIconDrawable(R.drawable.ic_create_mail));
        item.setEnabled(terminal != null && terminal.mailIsMailEnabled());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both onAttach overloads create the adapter only if none exists for this fragment, so
        // the first context wins.
        if (adapter == null || adapter.owner() != this)
            adapter = new MailAdapter(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mails_list, container, false);
    }

    /**
     * In selection mode a tap toggles the id and redraws the checkboxes; otherwise it opens the
     * mail at that position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TerminalMail terminal = Terminal.current();

        if (terminal == null)
            return;

        MailMessage mailMessage = (MailMessage) adapter.getItem(position);

        if (mailMessage == null)
            return;

        if (isSelectionMode()) {
            super.toggleSelection(mailMessage.id);
            adapter.notifyDataSetChanged();
        } else openMail(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && adapter != null)
            switch (item.getItemId()) {
                case R.id.menu_mail_add:
                    // Clearing the selected id before composing means a later tap on the
                    // previously open mail is no longer blocked by openMail's same-id check.
                    adapter.setSelectedId(-1);
                    adapter.notifyDataSetChanged();
                    openScreenWith(MainScreen.MAIL_WRITE, new Bundle());
                    return true;

            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Refreshes before super.onStart, so the list and empty state reflect the terminal when
        // the screen comes back.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

        super.onStart();
        enableDrawer();

        setTitleRes(R.string.menu_mail);

        // Paired with the unsubscribe in onStop, which uses the same id and listener object.
        Publisher.subscribe((short) 11, messageListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resets the selected id, so openMail does not treat the last opened mail as already open
        // after the fragment restarts.
        if (adapter != null)
            adapter.setSelectedId(Integer.MIN_VALUE);

        Publisher.unsubscribe((short) 11, messageListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without an adapter the list is not wired, and the method returns before
        // super.onViewCreated.
        if (adapter == null) {
            return;
        }

        // The shared adapter is attached here; the list also registers for a context menu and
        // routes taps to onItemClick.
        ListView list = (ListView) view.findViewById(R.id.content_list);
        if (list != null) {
            list.setAdapter(adapter);
            registerForContextMenu(list);
            list.setOnItemClickListener(this);
        }

        updateEmptyState();
        AnalyticsEvents.WindowEvent.MAIL.track();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * When every row is selected, the whole mailbox is deleted and tablets move to the chart
     * screen. Otherwise each selected id is deleted with mailDeleteGroup.
     */
    @Override
    public void onDeleteSelected() {
        TerminalMail terminal = Terminal.current();
        if (terminal == null || adapter == null) return;
        if (selectedIds.size() == adapter.getCount()) {
            terminal.mailDeleteAll();
            if (DeviceUtils.isTablet()) {
                openScreenSimple(MainScreen.CHART);
            }
        } else {
            for (Long id : selectedIds) {
                terminal.mailDeleteGroup(id);
            }
        }
        // If the open mail was deleted, the count is refreshed first so the check below sees the
        // new size, and then the first remaining mail is opened. openMail's same-id guard does not
        // stop this, since the selected id still names the deleted mail.
        if (selectedIds.contains(adapter.getSelectedId())) {
            refreshAdapter();
            if (adapter.getCount() != 0)
                openMail(0);
        }
        // Afterwards the selection is emptied, the list and empty state are redrawn, and selection
        // mode is left.
        selectedIds.clear();
        refreshAdapter();
        updateEmptyState();
        setSelectionMode(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (adapter == null || adapter.owner() != this) {
            adapter = new MailAdapter(activity);
        }
    }

    @Override
    public String getScreenTitle() {
        return "mail_list";
    }

    /**
     * Holds no message list: rows are fetched from the terminal's mail view on each getItem call.
     * Count and server are snapshots taken in notifyDataSetChanged, so count stays in step with
     * the rows only when changes go through that method.
     */
    public class MailAdapter extends BaseAdapter {

        /**
         * Record for the current terminal's server; getView matches senders against it to pick the
         * server avatar.
         */
        private ServerRecord server;
        /**
         * Id of the mail last opened on a tablet; -1 after compose and Integer.MIN_VALUE after
         * onStop.
         */
        private long selectedId = -1;
        private int count = 0;
        private LayoutInflater inflater;

        /**
         * Without a context the inflater stays null. The initial notifyDataSetChanged loads the
         * count and server before the adapter is first used.
         */
        public MailAdapter(Context context) {
            if (context == null) return;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            notifyDataSetChanged();
        }

        /**
         * A mail under one day old shows HH:mm and an older one shows dd MMM yyyy, both in UTC.
         * For example, a mail from 3 hours ago shows only its time of day, while one from two days
         * ago shows its date. A zero time clears the text, and the time is hidden in selection
         * mode.
         */
        private void setTime(TextView time, long timeValue) {
            if (time == null)
                return;

            if (timeValue != 0) {
                time.setText(System.currentTimeMillis() - timeValue < DateUtils.DAY_IN_MILLIS
                        ? TIME_FORMAT.format(new Date(timeValue))
                        : DATE_FORMAT.format(new Date(timeValue)));

                if (MailListFragment.this.isSelectionMode())
                    time.setVisibility(View.GONE);
                else time.setVisibility(View.VISIBLE);
            } else time.setText(null);
        }

        public long getSelectedId() {
            return selectedId;
        }

        private MailListFragment owner() {
            return MailListFragment.this;
        }

        public void setSelectedId(long selectedId) {
            this.selectedId = selectedId;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Never returns null: with no terminal, or no message at that position, it returns a blank
         * MailMessage with id 0, so rows still bind.
         */
        @Override
        public Object getItem(int position) {
            TerminalMail terminalMail = Terminal.current();

            MailMessage message = terminalMail != null
                    ? terminalMail.mailViewGet(position)
                    : null;

            return message == null
                    ? new MailMessage(0, "", "", 0, "", 0, 0, false)
                    : message;
        }

        @Override
        public long getItemId(int position) {
            MailMessage message = (MailMessage) getItem(position);

            return message == null ? 0 : message.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MailMessage message = (MailMessage) getItem(position);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.record_mail_message, parent, false);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView name = (TextView) convertView.findViewById(R.id.name),
                    lastMessage = (TextView) convertView.findViewById(R.id.last_message),
                    time = (TextView) convertView.findViewById(R.id.time);

            if (message == null)
                return convertView;

            if (name != null) {
                name.setText(message.from);
                // Unread mail shows the sender and subject in bold.
                name.setTypeface(null, message.isReaded ? Typeface.NORMAL : Typeface.BOLD);
            }

            if (lastMessage != null) {
                if (message.subject != null) {
                    lastMessage.setText(message.subject.trim());
                    lastMessage.setTypeface(null, message.isReaded ? Typeface.NORMAL : Typeface.BOLD);
                } else lastMessage.setText(null);
            }

            if (icon != null) {
                // A sender matching the server's company or name gets the server icon, or the
                // default server icon if none is available. The welcome mail gets the app logo,
                // and any other sender gets a letter avatar.
                if (server != null && (TextUtils.equals(server.company, message.from) || TextUtils.equals(server.name, message.from))) {
                    Bitmap bitmap = ApiService.getServerIcon(server, true);

                    if (bitmap == null)
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_default);

                    icon.setImageDrawable(new AvatarDrawable(bitmap, convertView.getContext()));
                } else {
                    if (message.isWelcome()) {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_small_version);
                        icon.setImageDrawable(new AvatarDrawable(bitmap, convertView.getContext()));
                    } else {
                        // Takes the sender's first character for the letter avatar, so "Support"
                        // gives "S"; an empty or null sender is passed through unchanged.
                        String str = message.from == null
                                ? null
                                : message.from.length() < 1 ? message.from : message.from.substring(0, 1);
                        icon.setImageDrawable(new AvatarFactory.LetterAvatarDrawable(convertView.getContext(), str, message.from));
                    }

                }
            }

            setTime(time, message.time);

            CheckBox deleteCheckbox = (CheckBox) convertView.findViewById(R.id.delete_checkbox);
            if (deleteCheckbox != null) {
                if (!MailListFragment.this.isSelectionMode()) {
                    deleteCheckbox.setVisibility(View.GONE);
                } else {
                    deleteCheckbox.setVisibility(View.VISIBLE);
                    // The ticked state comes from the fragment's selectedIds, so a toggle there
                    // shows only after notifyDataSetChanged.
                    deleteCheckbox.setChecked(selectedIds.contains(message.id));
                }
            }

            return convertView;
        }

        /**
         * Rebuilds the terminal's mail view before reading its total, so count matches the rows
         * getItem then reads; with no terminal, the list is empty.
         */
        @Override
        public void notifyDataSetChanged() {
            Terminal terminal = Terminal.current();

            if (terminal != null) {
                terminal.mailRebuildView();
                server = ServersBase.get(terminal.networkServerHash());
                count = terminal.mailViewTotal();
            } else {
                server = null;
                count = 0;
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Circular avatar: a filled circle in the dialog background colour, with the bitmap scaled
     * down and centred inside it.
     */
    public static class AvatarDrawable extends Drawable {
        /**
         * Shared by all instances as scratch rectangles and overwritten on every draw.
         */
        private final static Rect SRC_RECT = new Rect(), DST_RECT = new Rect();
        private final int width, height;
        private final int backgroundColor;

        private final Paint paint = new Paint();
        private final Bitmap bitmap;

        public AvatarDrawable(Bitmap bitmap, Context context) {
            paint.setAntiAlias(true);
            this.bitmap = bitmap;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                // Without a bitmap the drawable is 48 dp square and draws only the circle.
                width = height = (int) DeviceUtils.dpToPx(48.0F);
            }
            setBounds(0, 0, width, height);
            backgroundColor = context.getResources().getColor(R.color.background_dialog);
        }

        @Override
        public void draw(Canvas canvas) {
            // Centres on the intrinsic size rather than the bounds, so drawing does not scale with
            // later setBounds calls.
            int cX = getIntrinsicWidth() / 2, cY = getIntrinsicHeight() / 2;

            paint.setColor(backgroundColor);
            canvas.drawCircle(cX, cY, Math.min(cX, cY), paint);

            if (bitmap != null) {
                // The bitmap is scaled to the smaller side divided by 1.44. For example, a 96 px
                // bitmap gives an imageSize of 66 and, with a centre at 48, a destination from 15
                // to 81 on both axes.
                int imageSize = (int) (Math.min(getIntrinsicWidth(), getIntrinsicHeight()) / 1.44);

                SRC_RECT.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                DST_RECT.set(
                        cX - imageSize / 2,
                        cY - imageSize / 2,
                        cX + imageSize - imageSize / 2,
                        cY + imageSize - imageSize / 2
                );

                canvas.drawBitmap(bitmap, SRC_RECT, DST_RECT, paint);
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
