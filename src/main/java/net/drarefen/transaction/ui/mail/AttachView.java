/*
 * Renders one mail attachment tile: setAttachment fills in the name, the formatted size and either
 * a bitmap preview framed by OverlayBorderDrawable or a painted FileIconDrawable placeholder. The
 * tile and its R.id.action child share one click handler. That handler turns clicks into download,
 * open or remove calls on a weakly held OnAttachActionListener, depending on the mode chosen by
 * setMode. Each constructor first inflates the same layout into the view, so every lookup by id
 * depends on that layout.
 */
package net.drarefen.transaction.ui.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.MailAttachment;

import unnamed.DeviceUtils;

public class AttachView extends FrameLayout implements View.OnClickListener {
    /**
     * Value for setMode: the action icon triggers a download, and a click anywhere else on the
     * tile opens the attachment.
     */
    public static int MODE_DOWNLOAD = 0;
    /**
     * Value for setMode: only the action icon reacts, asking the listener to remove the
     * attachment, and other clicks are ignored.
     */
    public static int MODE_REMOVE = 1;

    /**
     * Held weakly, so the listener must be kept alive elsewhere; once it is collected, clicks are
     * dropped silently.
     */
    private WeakReference<OnAttachActionListener> callback;
    private MailAttachment attachment;
    private int mode = MODE_DOWNLOAD;

    public AttachView(Context context) {
        super(context);

        setupUi(context);
    }

    public AttachView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUi(context);
    }

    public AttachView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupUi(context);
    }

    /**
     * Each branch sets both backgrounds and the preview visibility, so a tile switching between
     * preview and placeholder keeps nothing from the other state. It returns without changes if
     * the inflated layout lacks any of the three views.
     */
    private void setBitmap(Bitmap bitmap) {
        ImageView preview = (ImageView) findViewById(R.id.preview);
        View main = findViewById(R.id.main), border = findViewById(R.id.border_overlay);

        if (preview == null || main == null || border == null)
            return;

        if (bitmap != null) {
            main.setBackgroundColor(Color.WHITE);
            border.setBackgroundDrawable(new OverlayBorderDrawable());

            preview.setImageBitmap(bitmap);
            preview.setVisibility(VISIBLE);
        } else {
            border.setBackgroundDrawable(null);
            main.setBackgroundDrawable(new FileIconDrawable());

            preview.setVisibility(GONE);
        }
    }

    private void setupSize(long size) {
        TextView sizeView = (TextView) findViewById(R.id.file_size);
        if (sizeView != null)
            sizeView.setText(Formatter.formatShortFileSize(getContext(), size));
    }

    private void setupTitle(String title) {
        TextView nameView = (TextView) findViewById(R.id.file_name);
        if (nameView != null)
            nameView.setText(title);
    }

    private void setupUi(Context context) {
        // Inflates with this view as parent and attaches the result, so the layout's views become
        // children and every findViewById in the class resolves against them.
        View.inflate(context, R.layout.record_attach_item, this);

        // The whole tile and the action child both route to onClick, which tells them apart by
        // view id.
        setOnClickListener(this);
        setClickable(true);

        View action = findViewById(R.id.action);
        if (action != null)
            action.setOnClickListener(this);
    }

    /**
     * Returns true only when the views were refreshed. A null attachment, or the very same
     * instance compared by reference, returns false and leaves the tile as it is, so changes
     * inside an attachment already set are not picked up by calling this again.
     */
    public boolean setAttachment(MailAttachment mailAttach) {
        if (mailAttach != null && mailAttach != attachment) {
            attachment = mailAttach;

            setupTitle(mailAttach.getShortName());
            setupSize(mailAttach.getSize());
            setBitmap(mailAttach.getBitmap());

            return true;
        }

        return false;
    }

    public void expandMain() {
        // Replaces the main view's layout params outright, so it fills this frame and any margins
        // or gravity from the layout are lost.
        findViewById(R.id.main).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View v) {
        // Clicks before an attachment is set do nothing.
        if (attachment == null)
            return;

        WeakReference<OnAttachActionListener> callbackWeakReference = callback;
        // The local shadows the field and holds the dereferenced listener, which is null if none
        // was set or it was collected.
        OnAttachActionListener callback = callbackWeakReference == null ? null : callbackWeakReference.get();

        if (callback == null)
            return;

        // In download mode a tap on the action icon calls onDownload, and a tap elsewhere on the
        // tile calls onOpen.
        if (mode == MODE_DOWNLOAD) {
            if (v.getId() == R.id.action)
                callback.onDownload(attachment);
            else
                callback.onOpen(attachment);
        }

        if (mode == MODE_REMOVE && v.getId() == R.id.action)
            callback.onRemove(attachment);
    }

    /**
     * Only the two mode constants are accepted, and any other value leaves both the mode and the
     * icon unchanged. If the layout has no action_icon, the icon swap is skipped but the mode
     * still changes.
     */
    public void setMode(int mode) {
        ImageView icon = (ImageView) findViewById(R.id.action_icon);

        if (mode == MODE_DOWNLOAD) {
            this.mode = mode;

            if (icon != null)
                icon.setImageResource(R.drawable.ic_download);
        }

        if (mode == MODE_REMOVE) {
            this.mode = mode;

            if (icon != null)
                icon.setImageResource(R.drawable.ic_remove);
        }
    }

    public void setOnSaveCallback(OnAttachActionListener callback) {
        // A null callback is still wrapped; onClick then finds no listener and does nothing.
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Placeholder for attachments without a bitmap: it fills its bounds with the accent colour and
     * draws three white bars, the last one shorter.
     */
    private static class FileIconDrawable extends Drawable {
        private static int ACCENT_COLOR = Color.rgb(3, 169, 244);
        // Line positions as fractions of the drawable size
        private static float LINE_LEFT = 0.37356323F;
        private static float LINE_RIGHT = 0.62643677F;
        private static float LINE_END = 0.5229885F;
        private static float LINE_TOP = 0.2413793F;
        private static float LINE_HEIGHT = 0.011494253F;
        private static float LINE_GAP = 0.057471264F;
        private Paint paint = new Paint();

        @Override
        public void draw(Canvas canvas) {
            int width = getBounds().width(), height = getBounds().height();

            paint.setColor(ACCENT_COLOR);
            canvas.drawRect(0, 0, width, height, paint);

            paint.setColor(Color.WHITE);
            // At 100 by 100 px the bars run from x 37.4 to 62.6 and are about 1.1 px high, with
            // tops at 24.1, 29.9 and 35.6; the third bar ends at x 52.3.
            canvas.drawRect(LINE_LEFT * width, LINE_TOP * height, LINE_RIGHT * width, (LINE_TOP + LINE_HEIGHT) * height, paint);
            canvas.drawRect(LINE_LEFT * width, (LINE_TOP + LINE_GAP) * height, LINE_RIGHT * width, (LINE_TOP + LINE_GAP + LINE_HEIGHT) * height, paint);
            canvas.drawRect(LINE_LEFT * width, (LINE_TOP + 2 * LINE_GAP) * height, LINE_END * width, (LINE_TOP + 2 * LINE_GAP + LINE_HEIGHT) * height, paint);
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

    private static class OverlayBorderDrawable extends Drawable {
        private static int SHADOW_COLOR = Color.argb(20, 0, 0, 0);
        private Paint paint = new Paint();

        @Override
        public void draw(Canvas canvas) {
            // The dpToPx result is truncated to whole pixels for the strip width.
            int shiftSize = (int) DeviceUtils.dpToPx(1.0F);
            int width = getBounds().width(), height = getBounds().height();
            paint.setColor(SHADOW_COLOR);

            // Shadow frame around a preview on the top, left and right edges only. The top strip
            // stops short of the side strips, so the translucent corners are not painted twice and
            // do not come out darker.
            canvas.drawRect(shiftSize, 0, width - shiftSize, shiftSize, paint);
            canvas.drawRect(0, 0, shiftSize, height, paint);
            canvas.drawRect(width - shiftSize, 0, width, height, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Implemented by the owner of the tile; each method receives the attachment last passed to
     * setAttachment.
     */
    public interface OnAttachActionListener {
        void onDownload(MailAttachment file);

        void onOpen(MailAttachment file);

        void onRemove(MailAttachment file);
    }
}
