/*
 * Shows a chat message whose attachment is an image, using its own layout and drawing the preview
 * with a custom drawable. setupSize caps the preview at 70% of the list width and limits the
 * caption to the preview's width. setPreviewBitmap remembers the last thumbnail for each
 * attachment id and puts it back when the same attachment returns without one. It then wraps the
 * image in PreviewDrawable, which paints the full image, the preview centered over it, and a
 * border.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;

import unnamed.DeviceUtils;

public class ChatImageMessageView extends ChatFileMessageView {

    /**
     * A shared 1x1 placeholder created by the first instance, so both shaders in PreviewDrawable
     * get a bitmap even when an image part is missing.
     */
    private static Bitmap emptyBitmap;

    /**
     * Assigned in inflateLayout, which runs inside the superclass constructor. These two fields
     * have no initializer, because an initializer runs after that constructor and would reset
     * them.
     */
    private TextView compoundTextView;
    private View containerView2;
    /**
     * The drawable last set on the preview, or null when the current message has none; setupSize
     * reads its width.
     */
    private PreviewDrawable previewDrawable = null;
    /**
     * Used as the preview width limit until setupSize replaces it.
     */
    private int maxWidth = 64;
    private Bitmap cachedBitmap = null;
    private long cachedKey = 0;

    public ChatImageMessageView(Context context) {
        super(context);

        if (emptyBitmap == null)
            emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    }

    @Override
    public void setMessage(ChatMessage message, ChatMessage previousMessage, ChatDialog dialog) {
        super.setMessage(message, previousMessage, dialog);

        // The status icon sits at the end of the caption; an id of 0 clears it.
        if (compoundTextView != null) {
            int resId = getStatusIcon(message, dialog);
            compoundTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        }
    }

    @Override
    public void setupSize(ViewGroup parent) {
        // For a 1000 px wide parent the limit becomes 700 px; the preview is rebuilt so that
        // PreviewDrawable measures against the new limit.
        maxWidth = (int)(parent.getWidth() * 0.7);
        refreshPreview();

        // Shadows the field: the caption may be no wider than the preview, or is unbounded when
        // there is no preview.
        int maxWidth = previewDrawable != null
                ? previewDrawable.getIntrinsicWidth()
                : Integer.MAX_VALUE;
        compoundTextView.setMaxWidth(maxWidth);
    }

    @Override
    protected void updateGravity(ChatMessage message, boolean firstFromUser) {
        final ChatManager chat = ChatManager.getDefault();
        final Resources res = getResources();
        // Uses containerView2 because the base containerView is never set here: inflateLayout is
        // overridden without calling super.
        if (containerView2 == null || res == null || message == null)
            return;
        final boolean isMyMessage = message.author == chat.getCurrentUserId();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerView2.getLayoutParams();
        params.gravity = isMyMessage ? Gravity.RIGHT : Gravity.LEFT;
        containerView2.setLayoutParams(params);
    }

    @Override
    public void onMessage(int msg, int wParam1, Object lParam2) {
        super.onMessage(msg, wParam1, lParam2);
        // After the base handling, message 17 rebuilds the preview once more.
        if (msg == 17)
            refreshPreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the cached thumbnail. cachedKey stays, so a later attachment with that id and
        // no thumbnail gets null back.
        cachedBitmap = null;
    }

    @Override
    protected void inflateLayout(Context context) {
        inflate(context, R.layout.record_image_view, this);
        compoundTextView = (TextView)findViewById(R.id.message_outer_file);
        containerView2 = findViewById(R.id.container);
    }

    @Override
    protected void refreshPreview() {
        // A message without a preview shows the generic icon and must not keep the last drawable.
        previewDrawable = null;
        super.refreshPreview();
    }

    @Override
    protected void setPreviewBitmap(ImageView previewView, ChatManager.ImageAttachment image) {
        // Example: attachment 42 arriving with a thumbnail is cached; when 42 is bound again
        // without one, the cached bitmap is copied back onto it.
        if (image == null) {
            return;
        } else
        if (image.thumbnail != null) {
            cachedKey = image.attachmentId;
            cachedBitmap = image.thumbnail;
        } else
        if (cachedKey == image.attachmentId)
            image.thumbnail = cachedBitmap;

        if (image.getPreview() != null) {
            final Resources res = getResources();
            // The border color comes from resources; the new drawable is also kept in
            // previewDrawable for setupSize.
            previewView.setImageDrawable(previewDrawable = new PreviewDrawable(image, res.getColor(R.color.chat_file_border)));
        }
    }

    /**
     * Draws in three passes on one reused Paint: the full image stretched to the bounds, the
     * preview scaled and centered vertically over it, then a 1 dp border, all with 8 dp rounded
     * corners.
     */
    private class PreviewDrawable extends Drawable {

        private final RectF bounds = new RectF();
        private final Paint paint = new Paint();
        private final Bitmap fileBitmap;
        private final Bitmap previewBitmap;
        private final int borderColor;
        private final Matrix scaleMatrix = new Matrix();
        private final Matrix thumbMatrix = new Matrix();
        private final Shader fileShader;
        private final Shader previewShader;
        /**
         * Copied from image.progress; it is only used as a lower bound for the width in
         * getFileScale.
         */
        private final int size;

        public PreviewDrawable(ChatManager.ImageAttachment image, int borderColor) {
            final Bitmap thumbnail = image.getPreview();
            final Bitmap fullImage = image.fullImage;
            // Missing images fall back to emptyBitmap, so both bitmap fields are non-null.
            fileBitmap = fullImage != null ? fullImage : emptyBitmap;
            previewBitmap = thumbnail != null ? thumbnail : emptyBitmap;
            size = image.progress;

            paint.setAntiAlias(true);

            fileShader = new BitmapShader(fileBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            previewShader = new BitmapShader(previewBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.borderColor = borderColor;
        }

        private float getScale() {
            if (previewBitmap == null)
                return 1.0f;
            // Takes the larger scale so the preview reaches both the width floor and a height of
            // 148 dp, then shrinks it to maxWidth. Example at 1 px per dp with a 100x50 preview
            // and size 0: the file scale is 1.28, the preview scale is 2.96, and the width is 296.
            // With maxWidth 200, the result is 200/296*2.96 = 2.0.
            float scale = Math.max(getFileScale(), getPreviewScale());
            float width = previewBitmap.getWidth() * scale;
            return (width > maxWidth ? maxWidth / width : 1) * scale;
        }

        private float getFileScale() {
            if (previewBitmap == null)
                return 1.0f;

            int width = (int)DeviceUtils.dpToPx(128);
            // The width floor is the larger of size and 128 dp, divided by the preview width; for
            // example, 128 px over 100 px gives 1.28.
            return (float) (size > width ? size : width) / previewBitmap.getWidth();
        }

        private float getPreviewScale() {
            if (previewBitmap == null)
                return 1.0f;

            int height = (int)DeviceUtils.dpToPx(148);
            return (float) height / previewBitmap.getHeight();
        }

        @Override
        public void draw(Canvas canvas) {
            int radius = (int)DeviceUtils.dpToPx(8);
            float height = DeviceUtils.dpToPx(0);

            // setup bitmap shader
            bounds.set(0, height, getBounds().width(), getBounds().height() - height);
            // Stretches the full image independently on each axis to fill the bounds.
            scaleMatrix.setScale(bounds.width() / fileBitmap.getWidth(), bounds.height() / fileBitmap.getHeight());
            fileShader.setLocalMatrix(scaleMatrix);
            paint.setShader(fileShader);
            // FILL must be restored because the border pass of the previous draw left the shared
            // paint in STROKE.
            paint.setStyle(Paint.Style.FILL);
            // draw original image
            canvas.translate(0, height);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            canvas.translate(0, -height);

            // draw preview image if it is available
            if (previewBitmap != null && previewBitmap != fileBitmap) {
                float scale = this.getScale() * previewBitmap.getHeight();
                // Centers the scaled preview: a 400 px tall drawable with a 296 px preview shifts
                // it down by 52 px.
                float shift = (getBounds().height() - scale) / 2;
                bounds.set(0, height, getBounds().width(), scale + height);
                thumbMatrix.setScale(this.getScale(), this.getScale());
                previewShader.setLocalMatrix(thumbMatrix);
                paint.setShader(previewShader);
                canvas.translate(0, shift + height);
                canvas.drawRoundRect(bounds, radius, radius, paint);
                canvas.translate(0, -(shift + height));
            }

            // draw border
            bounds.set(0, height, getBounds().width(), getBounds().height() - height);
            paint.setShader(null);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DeviceUtils.dpToPx(1));
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            // Never less than 148 dp: a 100x50 preview at scale 2.0 gives 100 px, so at 1 px per
            // dp the result is 148.
            int height = (int)(getScale() * previewBitmap.getHeight());
            int minHeight = (int)DeviceUtils.dpToPx(148);
            if (minHeight > height)
                return minHeight;
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return (int)(getScale() * previewBitmap.getWidth());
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
            // Rounded corners leave transparent pixels, so the drawable is reported as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
