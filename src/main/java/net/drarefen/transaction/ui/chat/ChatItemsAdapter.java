/*
 * Turns one chat dialog's messages, fetched by position from the shared ChatManager, into list
 * rows of five kinds. getItemViewType picks the kind for each message. getView calls createView,
 * which reuses or builds the matching row view and binds it to the message, the message at the
 * next position and the dialog. getView then binds the row again with the message at the previous
 * position and the selected id. The row count is cached and recomputed only in
 * notifyDataSetChanged, which also reloads the dialog; onClick toggles selection or opens a
 * message and then refreshes. The nested BubbleDrawable paints rounded bubble backgrounds, and two
 * Linkify filters keep the matched text as the URL and skip matches that follow '@'.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.regex.Matcher;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

import unnamed.DeviceUtils;

/**
 * getViewTypeCount returns 5, matching the codes 0 to 4 that getItemViewType can return, so the
 * list keeps a separate pool of reusable views for each row kind.
 */
public class ChatItemsAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    /**
     * Ids ticked for deletion, supplied by the caller and changed in place by onClick, so the
     * caller sees every toggle; onClick needs it non-null once selection mode is on, while
     * bindSelection tolerates null.
     */
    protected final HashSet<Long> selectedIds;
    private ChatDialog dialog;
    /**
     * Value returned by getCount; it is set in the constructor and recomputed only in
     * notifyDataSetChanged, so messages added later appear only after that call.
     */
    private int itemCount = 0;

    // selected id if any
    private long selectedItemId = 0;

    public ChatItemsAdapter(final ChatDialog chatDialog, final HashSet<Long> selectedIds, final Context context) {
        this.context = context;
        dialog = chatDialog;
        this.selectedIds = selectedIds;
        final ChatManager chatManager = ChatManager.getDefault();
        // A null dialog or ChatManager gives an empty list rather than a failure; the long message
        // count is narrowed to int.
        itemCount = dialog == null || chatManager == null ? 0 : (int) chatManager.getMessagesCount(dialog.id);
    }

    /**
     * Returns the message at position, or null for any index outside 0..count-1, such as -1 for
     * the first row's predecessor or count for the last row's successor; the range is checked
     * against ChatManager's current count, not the cached itemCount.
     */
    protected Object getItemAt(int position, boolean withBounds) {
        ChatManager chatManager = ChatManager.getDefault();
        if (position >= 0 && position < chatManager.getMessagesCount(dialog.id)) {
            return chatManager.getMessage(dialog.id, position);
        }
        return null;
    }

    /**
     * Dispatches on the view-type code; code 4 gets a loader row with nothing bound, and an
     * unknown code returns null, which getView passes on.
     */
    public View createView(final int position, final View convertView, final ViewGroup parent) {
        final int viewItemType = getItemViewType(position);
        if (viewItemType == 0) {
            return createMessageView(position, convertView, parent);
        } else if (viewItemType == 3) {
            return createServiceView(position, convertView, parent);
        } else if (viewItemType == 2) {
            return createImageView(position, convertView, parent);
        } else if (viewItemType == 4) {
            return createSystemView(position, convertView, parent);
        } else if (viewItemType == 1) {
            return createFileView(position, convertView, parent);
        }
        return null;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i, false);
    }

    /**
     * Gives 0 for out-of-range positions and for items that are neither ChatMessage nor
     * PushMessage, the same value that stands for no selection.
     */
    @Override
    public long getItemId(int i) {
        Object o = getItem(i);
        if (o instanceof ChatMessage) {
            return ((ChatMessage) o).id;
        }
        if (o instanceof PushMessage) {
            PushMessage pm = (PushMessage) o;
            return pm.id;
        }
        return 0;
    }

    /**
     * The checks run in order, image before file before service, so a message matching several
     * flags takes the first match; a service message with subType 252 gives 4, any other service
     * message 3, and null or non-ChatMessage items fall through to 0.
     */
    @Override
    public int getItemViewType(int index) {
        Object o = getItemAt(index, false);
        if (o instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) o;
            if (m.isImage()) {
                return 2; // image
            } else if (m.isFile()) {
                return 1; // file
            } else if (m.isService()) {
                if (m.subType == 252) {
                    return 4; // load more item
                }
                return 3; // service message
            }

        }
        return 0; // plain message
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {
        // Rows are bound twice: createView binds content using the item at position + 1, then
        // bindState gets the item at position - 1 with the selected id; the tag is then replaced
        // by the item itself, overwriting the id tag that bindSelection set on text rows, and
        // onClick reads this item tag.
        ChatBaseView base = (ChatBaseView) createView(i, v, vg);
        if (base != null) {
            Object prev = getItemAt(i - 1, true);
            Object obj = getItemAt(i, true);
            base.bindState(prev, obj, selectedItemId);
            base.setTag(obj);
            return base;
        }
        return null;
    }

    private View createMessageView(final int position, final View convertView, final ViewGroup parent) {
        ChatTextMessageView view;
        // A recycled view is reused only if it already has the right class, because the list may
        // hand over a view from another row kind.
        if (convertView instanceof ChatTextMessageView) {
            view = (ChatTextMessageView) convertView;
        } else {
            view = new ChatTextMessageView(parent.getContext());
        }
        final Object prev = getItemAt(position + 1, true);
        Object obj = getItemAt(position, true);
        view.bindItem(obj, prev, dialog);
        // Only text rows get the delete checkbox and the click listener; image, file and service
        // rows skip bindSelection.
        bindSelection(view, getItemId(position));
        view.setupSize(parent);
        return view;
    }

    private View createImageView(final int position, final View convertView, final ViewGroup parent) {
        ChatImageMessageView view;
        if (convertView instanceof ChatImageMessageView) {
            view = (ChatImageMessageView) convertView;
        } else {
            view = new ChatImageMessageView(parent.getContext());
        }
        final Object prev = getItemAt(position + 1, true);
        Object obj = getItemAt(position, true);
        view.bindItem(obj, prev, dialog);
        view.setupSize(parent);
        return view;
    }

    private View createFileView(final int position, final View convertView, final ViewGroup parent) {
        ChatFileMessageView view;
        if (convertView instanceof ChatFileMessageView) {
            view = (ChatFileMessageView) convertView;
        } else {
            view = new ChatFileMessageView(parent.getContext());
        }
        final Object prev = getItemAt(position + 1, true);
        Object obj = getItemAt(position, true);
        view.bindItem(obj, prev, dialog);
        view.setupSize(parent);
        return view;
    }

    private View createSystemView(final int position, final View convertView, final ViewGroup parent) {
        // Load-more rows carry no message data, so a recycled loader is returned as is.
        if (convertView instanceof ChatLoaderView) {
            return (ChatLoaderView) convertView;
        } else {
            return new ChatLoaderView(parent.getContext());
        }
    }

    private View createServiceView(final int position, final View convertView, final ViewGroup parent) {
        ServiceMessageView view;
        if (convertView instanceof ServiceMessageView) {
            view = (ServiceMessageView) convertView;
        } else {
            view = new ServiceMessageView(parent.getContext());
        }
        final Object prev = getItemAt(position + 1, true);
        Object obj = getItemAt(position, true);
        view.bindItem(obj, prev, dialog);
        view.setupSize(parent);
        return view;
    }

    /**
     * In selection mode the checkbox is shown and checked when the id is in selectedIds; otherwise
     * it is hidden and unchecked. The adapter is registered as the delete listener, so those taps
     * arrive in onClick.
     */
    private void bindSelection(ChatTextMessageView view, long id) {
        if (isSelectionMode() && selectedIds != null) {
            view.setDeleteCheckState(View.VISIBLE, selectedIds.contains(id));
        } else {
            view.setDeleteCheckState(View.GONE, false);
        }
        view.setTag(id);
        view.setOnDeleteListener(ChatItemsAdapter.this);
    }

    public void clearSelection() {
        setSelectedId(0);
    }

    /**
     * Returns false in this class, so checkboxes stay hidden and onClick never toggles ids unless
     * a subclass overrides it.
     */
    protected boolean isSelectionMode() {
        return false;
    }

    public void setSelectedId(long selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    @Override
    public void notifyDataSetChanged() {
        final ChatManager chatManager = ChatManager.getDefault();
        // The dialog is fetched again by id so row views receive its current state.
        final ChatDialog updated = dialog == null ? null : chatManager.getDialogById(dialog.id);
        // keep the previous dialog if it cannot be found any more
        if (updated != null) {
            dialog = updated;
        }
        // The count is recomputed before observers are told, so the list asks for positions that
        // exist.
        itemCount = dialog == null ? 0 : (int) chatManager.getMessagesCount(dialog.id);
        super.notifyDataSetChanged();
    }

    /**
     * The tag holds the bound item. In selection mode a PushMessage toggles its id, so id 42 is
     * added on the first tap and removed on the second; outside selection mode a ChatMessage is
     * opened in the browser when the context is a MetaTraderBaseActivity. The adapter then
     * refreshes so checkboxes redraw.
     */
    @Override
    public void onClick(View view) {
        Object o = view.getTag();
        if (o instanceof PushMessage) {
            PushMessage pm = (PushMessage) o;
            if (isSelectionMode()) {
                long id = pm.id;
                if (selectedIds.contains(id)) {
                    selectedIds.remove(id);
                } else {
                    selectedIds.add(id);
                }
            }
        }
        if (!isSelectionMode() && o instanceof ChatMessage && context instanceof MetaTraderBaseActivity) {
            ((MetaTraderBaseActivity) context).openMessageInBrowser((ChatMessage) o);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Paints a rounded rectangle filled with fillColor and outlined in strokeColor, with optional
     * triangular tails near the bottom left or right. The tail paths and the bounds rect are
     * static, so all instances share them, and draw overwrites bounds on every call.
     */
    public static class BubbleDrawable extends Drawable {
        private final Paint paint = new Paint();
        private int fillColor;
        private int strokeColor;
        private boolean hasLeftTail;
        private boolean hasRightTail;
        private final static Path leftTail = new Path();
        private final static Path rightTail = new Path();
        private final static RectF bounds = new RectF();

        public BubbleDrawable(final int fillColor, final int strokeColor, final boolean hasLeftTail, final boolean hasRightTail) {
            configure(fillColor, strokeColor, hasLeftTail, hasRightTail);
        }

        /**
         * Can be called again to restyle an existing drawable; invalidateSelf requests the redraw.
         */
        public void configure(int fillColor, int strokeColor, boolean hasLeftTail, boolean hasRightTail) {
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.hasLeftTail = hasLeftTail;
            this.hasRightTail = hasRightTail;

            // Tail paths are built only while still empty, so the first configure call fixes their
            // shape for every instance.
            if (leftTail.isEmpty()) {
                float mTailStrokeWidth = DeviceUtils.dpToPx(0);
                float mTailHeight = DeviceUtils.dpToPx(0);
                leftTail.setFillType(Path.FillType.EVEN_ODD);
                leftTail.moveTo(0, -mTailHeight);
                leftTail.lineTo(-mTailHeight - mTailStrokeWidth, 0);
                leftTail.lineTo(0, +mTailHeight);

                rightTail.setFillType(Path.FillType.EVEN_ODD);
                rightTail.moveTo(0, -mTailHeight);
                rightTail.lineTo(+mTailHeight + mTailStrokeWidth, 0);
                rightTail.lineTo(0, +mTailHeight);
            }
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // The rect is inset by dx so the dx-wide outline stays inside the drawable's bounds;
            // if dpToPx(1) gives 2, a 200x100 bounds becomes the rect (2,2)-(198,98).
            int rx = (int) DeviceUtils.dpToPx(8);
            float dx = DeviceUtils.dpToPx(1);
            bounds.set(dx, dx, getBounds().width() - dx, getBounds().height() - dx);

            paint.setColor(fillColor);
            // The fill pass comes first so the later STROKE pass draws the outline on top of it.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRoundRect(bounds, rx, rx, paint);

            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dx);
            canvas.drawRoundRect(bounds, rx, rx, paint);

            // Draw tails
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            float tailYPos = DeviceUtils.dpToPx(0) * 2 + dx;
            // Draw left tail
            if (hasLeftTail) {
                // save and restore keep the translation to this tail only; each tail is filled,
                // then outlined, like the body.
                canvas.save();
                canvas.translate(1 + dx, getBounds().height() - tailYPos);
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(leftTail, paint);
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(leftTail, paint);
                canvas.restore();
            }

            // Draw right tail
            if (hasRightTail) {
                canvas.save();
                // The right tail is placed at width minus 2*dx, near the outline's right edge, at
                // the same height as the left tail.
                canvas.translate(getBounds().width() - dx - dx, getBounds().height() - tailYPos);
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(rightTail, paint);
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(rightTail, paint);
                canvas.restore();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        /**
         * Reported as TRANSLUCENT because the corners outside the rounded rect are left unpainted.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Uses the matched text unchanged as the link URL.
     */
    static class LinkTransformFilter implements Linkify.TransformFilter {
        @Override
        public String transformUrl(Matcher matcher, String s) {
            return s;
        }
    }

    // Rejects matches that directly follow an '@'
    static class MentionMatchFilter implements Linkify.MatchFilter {
        @Override
        public boolean acceptMatch(CharSequence cs, int start, int end) {
            if (start > 0) {
                if (cs.charAt(start - 1) == '@') {
                    return false;
                }
            }
            return true;
        }
    }
}
