/*
 * Shows a circular chart menu in a transparent popup. A custom view draws a ring of up to four
 * icon commands followed by nine period labels, highlights the current period's label, and turns a
 * tap on the ring into a command id for the registered RingMenuListener. The ring spins briefly on
 * creation, and both hit testing and drawing derive item positions from the shared startAngle.
 * showRingMenu centres the popup on a point, and a static flag records that a menu is open until
 * the popup's own dismiss callback clears it.
 */
package net.drarefen.transaction.ui.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import java.util.ArrayList;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

import unnamed.DeviceUtils;

/**
 * The ring menu is comprised of (in order):
 *    indicators
 *    cross hairs
 *    settings
 *    objects
 *   =>
 *    periods
 *      - timeframe 1,5,15,30 minutes
 *      - 1h, 4h, 1d, 1w, 1mn
 */
public class RingMenuPopup extends PopupWindow implements PopupWindow.OnDismissListener {
    /**
     * Static, so it is shared by every instance; showRingMenu sets it and onDismiss clears it.
     */
    private static boolean menuShowing = false;

    private Activity activity = null;
    /**
     * Read by RingMenuView when a touch is released; with no listener, a tap only dismisses the
     * menu.
     */
    RingMenuListener listener = null;

    /**
     * Holds either a label or an icon, never both, and onDraw draws the icon only for items whose
     * text is null.
     */
    private static class RingItem {
        final String text;
        final Drawable icon;
        final int commandId;

        RingItem(Drawable drawable, int id) {
            this.text = null;
            this.icon = drawable;
            this.commandId = id;
        }

        RingItem(String tx, int id) {
            this.text = tx;
            this.icon = null;
            this.commandId = id;
        }
    }

    private class RingMenuView extends View {
        private final RectF ringBounds;
        private final Paint strokePaint;

        private final Paint textPaint;
        private final Rect textBounds;

        private final Runnable spinner;
        private final Handler handler;

        /**
         * Evaluates to 244, which is 64 degrees past the resting angle of 180 that the spinner
         * reaches after its eight frames.
         */
        private int startAngle = 360 / 2 - 8 * -8;
        private int framesLeft = 8;

        private final ArrayList<RingItem> items;
        private int pressedIndex = -1;
        /**
         * Command id of the period label drawn in the selected colour; it stays -1 when the given
         * period matches no case.
         */
        private int selectedId = -1;

        public RingMenuView(Context context, int time) {
            super(context);

            strokePaint = new Paint();
            ringBounds = new RectF();
            textPaint = new Paint();
            textPaint.setTypeface(FontLoader.getTypeface(1, context));
            textBounds = new Rect();

            strokePaint.setAntiAlias(true);

            items = new ArrayList<>();

            Resources res = getResources();
            IconTinter tinter = new IconTinter(context);
            // Icon items are added only when resources exist, so without resources the ring holds
            // nine labels and the angular step per item changes.
            if (res != null)
            {
                items.add(new RingItem(tinter.tintRingIcon(R.drawable.ic_indicator), R.id.menu_indicators));
                items.add(new RingItem(tinter.tintRingIcon(R.drawable.ic_cross), R.id.menu_cross));
                items.add(new RingItem(tinter.tintRingIcon(R.drawable.ic_settings), R.id.menu_settings));
                items.add(new RingItem(tinter.tintRingIcon(R.drawable.ic_objects), R.id.menu_objects));
            }

            items.add(new RingItem(NumberFormatter.formatPeriod(1), R.id.submenu_period_m1));
            items.add(new RingItem(NumberFormatter.formatPeriod(5), R.id.submenu_period_m5));
            items.add(new RingItem(NumberFormatter.formatPeriod(15), R.id.submenu_period_m15));
            items.add(new RingItem(NumberFormatter.formatPeriod(30), R.id.submenu_period_m30));
            items.add(new RingItem(NumberFormatter.formatPeriod(16385), R.id.submenu_period_h1));
            items.add(new RingItem(NumberFormatter.formatPeriod(16388), R.id.submenu_period_h4));
            items.add(new RingItem(NumberFormatter.formatPeriod(16408), R.id.submenu_period_d1));
            items.add(new RingItem(NumberFormatter.formatPeriod(32769), R.id.submenu_period_w1));
            items.add(new RingItem(NumberFormatter.formatPeriod(49153), R.id.submenu_period_mn));

            // Matched against the same codes passed to formatPeriod above, so the highlighted
            // label is the one built from the current period.
            switch (time)
            {
                case 1: selectedId = R.id.submenu_period_m1; break;
                case 5: selectedId = R.id.submenu_period_m5; break;
                case 15: selectedId = R.id.submenu_period_m15; break;
                case 30: selectedId = R.id.submenu_period_m30; break;
                case 16385: selectedId = R.id.submenu_period_h1; break;
                case 16388: selectedId = R.id.submenu_period_h4; break;
                case 16408: selectedId = R.id.submenu_period_d1; break;
                case 32769: selectedId = R.id.submenu_period_w1; break;
                case 49153: selectedId = R.id.submenu_period_mn; break;
            }

            handler = new Handler();
            // Each frame redraws and turns the ring back 8 degrees, roughly every 16 ms for 8
            // frames, so 244 drops to 180 and the ring then stays still.
            spinner = new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    startAngle -= 8;

                    framesLeft--;
                    if (framesLeft > 0) {
                        handler.postDelayed(this, 16);
                    }
                }
            };

            handler.postDelayed(spinner, 16);
        }

        /**
         * Returns the index of the ring item at the given point,
         * or -1 when the point is not on the ring
         */
        private int itemAt(double x, double y) {
            x -= getWidth()/2;
            y -= getHeight()/2;

            double dist = Math.sqrt(x*x + y*y);
            Resources res = getResources();
            if (res == null) { return -1; }

            // The 70 to 120 dp band matches the drawn stroke: the 240 dp view inset by 25 dp gives
            // a 95 dp centre radius, and the 50 dp stroke spans 95 ± 25.
            if (dist < DeviceUtils.dpToPx(70, res) || dist > DeviceUtils.dpToPx(120, res) || items.size()==0) {
                return -1;
            }

            float step = 360.0f / items.size();
            // atan2 gives degrees from the +x axis; adding 90 measures from the top. With 13
            // items, step is about 27.7. A touch straight up at startAngle 180 gives about 7.5, so 7.
            int index = (int) Math.floor((startAngle + step +
                    ((Math.atan2(y, x)) * 180 / Math.PI + 90.0)) / step) %
                    items.size();

            // Java's remainder keeps the sign of a negative sum, so adding the item count brings
            // the index back into 0 to size-1.
            return (index < 0) ? (index+items.size()) : index;
        }

        @Override
        protected void onDraw(Canvas canvas) {

            Terminal terminal = Terminal.current();

            Resources res = getResources();
            if (res == null || terminal == null) return;

            int baseColor = res.getColor(R.color.ring_menu_background);
            int baseColorPressed = res.getColor(R.color.ring_menu_background_pressed);
            int textColor = res.getColor(R.color.ring_menu_item_default);
            int selectedColor = res.getColor(R.color.ring_menu_item_selected);

            int size = (int) DeviceUtils.dpToPx(50, res);
            // This uses integer division: with 13 items, 180/13 is 13, so at rest angle is 193 and
            // item i sits at 360*i/13 - 193 degrees, measured clockwise from the top.
            int angle = 180 / items.size() + startAngle;

            // Inset by half the stroke width so that the 50 dp stroke fits inside the view.
            ringBounds.set(size / 2, size / 2, getWidth() - size / 2, getHeight() - size / 2);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(baseColor);
            strokePaint.setStrokeWidth(size);

            if (pressedIndex >= 0) {
                final float itemAngle = 360.0f / (float) items.size();
                // drawArc measures angles clockwise from the +x axis, so the extra -90 moves the
                // origin to the top; the arc then sweeps one item's share.
                final float finalPressedIndex = pressedIndex * itemAngle - startAngle - 90 - 360 / items.size();

                // The whole ring is painted in the base colour first, and the pressed segment is
                // then painted over it in the pressed colour.
                canvas.drawOval(ringBounds, strokePaint);
                strokePaint.setColor(baseColorPressed);
                canvas.drawArc(ringBounds, finalPressedIndex, itemAngle, false, strokePaint);
            } else {
                canvas.drawOval(ringBounds, strokePaint);
            }

            textPaint.setTextSize(DeviceUtils.dpToPx(16, res));

            for (int i = 0; i < items.size(); i++) {
                float itemAngle = (360.0f * i / items.size()) - angle;

                RingItem item = items.get(i);
                if (item == null) { continue; }

                String text = item.text;
                if (text == null) {
                    if (item.icon != null)
                    {
                        int x;
                        int y;

                        {
                            // Converts to radians with 0 at the top of the view, then places the
                            // icon's centre 95 dp from the middle, on the ring's centre line.
                            double r = Math.PI * (itemAngle - 90) / 180;

                            double radius = DeviceUtils.dpToPx(95, res);
                            x = (int) (Math.cos(r) * radius);
                            y = (int) (Math.sin(r) * radius);

                            // now 'center' it on the current angle
                            x += (getWidth() / 2);
                            y += (getHeight() / 2);

                            size = (int) DeviceUtils.dpToPx(24, res);
                            // A 24 dp square centred on that point; the right and bottom edges use
                            // x + size - size/2 so that odd sizes still get the full width.
                            item.icon.setBounds(x - size/2, y - size/2, x + size - size/2, y + size - size/2);
                            item.icon.draw(canvas);
                        }
                    }
                    continue;
                }

                if (selectedId == item.commandId)
                {
                    textPaint.setColor(selectedColor);
                }
                else
                {
                    textPaint.setColor(textColor);
                }

                // Each label is laid out upright at the top of the ring, and the canvas rotation
                // swings it to its angle; restore undoes the rotation before the next item.
                canvas.save();
                canvas.rotate(itemAngle, getWidth() / 2, getHeight() / 2);

                {
                    int len, x, y;
                    textPaint.getTextBounds(text, 0, text.length(), textBounds);

                    len = textBounds.right - textBounds.left;
                    // The baseline is (50 dp + text height) / 2, which centres the text in the top
                    // 50 dp band covered by the stroke; for example, 150 px and 30 px text give y
                    // = 90.
                    y = (int) DeviceUtils.dpToPx(50, res);
                    y += (textBounds.bottom - textBounds.top);
                    y /= 2;
                    x = (getWidth() - len) / 2;

                    canvas.drawText(text, x, y, textPaint);
                }

                canvas.restore();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int size = width < height ? width : height;

            Resources res = getResources();
            if (res != null) {
                // Whenever resources exist, the size from the measure specs is replaced, making
                // the view a 240 dp square, twice the ring's 120 dp outer radius.
                size = (int) DeviceUtils.dpToPx(240, res);
            }

            setMeasuredDimension(size, size);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the down position picks the item; the up position must map to the same
                    // index for a selection to fire.
                    pressedIndex = itemAt(event.getX(), event.getY());
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressedIndex = -1;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null && pressedIndex == itemAt(event.getX(), event.getY())) {
                        if (pressedIndex >= 0 && pressedIndex < items.size())
                        {
                            RingItem item = items.get(pressedIndex);
                            if (item != null)
                            {
                                listener.onItemSelected(item.commandId);
                            }
                        }
                    }
                    pressedIndex = -1;
                    // Every release dismisses the popup, whether or not an item was chosen, after
                    // the press has been reset.
                    dismiss();
                    break;
            }
            // Consuming every event keeps the later events, including ACTION_UP, coming to this
            // view.
            return true;
        }
    }

    static boolean isMenuShowing()
    {
        return menuShowing;
    }

    interface RingMenuListener {
        void onItemSelected(int commandId);
    }

    public RingMenuPopup(Activity ctx, int currentPeriod)
    {
        super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(new RingMenuView(ctx, currentPeriod));
        // An animation style of 0 turns off the window animation, so the view's own spin is the
        // only motion.
        setAnimationStyle(0);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Registers itself so that onDismiss clears the static flag however the popup closes.
        setOnDismissListener(this);
        activity = ctx;
    }

    public void setListener(RingMenuListener listener) {
        this.listener = listener;
    }

    public void showRingMenu(Resources res, View view, float x, float y) {
        menuShowing = true;

        float size;
        int posX;
        int posY;
        size = (res == null) ? 0 : DeviceUtils.dpToPx(120, res);
        // Shifting by 120 dp, half the ring's size, centres the ring on the touch point, and the
        // anchor's height is subtracted from y as showAtAnchor does before anchorPopupWithOffset.
        // Without resources the shift is 0.
        posX = (int)(x - size);
        size = (res == null) ? 0 : DeviceUtils.dpToPx(120, res);
        posY = (int)(y-view.getHeight() - size);

        if (activity instanceof MetaTraderBaseActivity)
        {
            ((MetaTraderBaseActivity) activity).anchorPopupWithOffset(this, view, posX, posY);
        }

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDismiss() {
        menuShowing = false;
    }
}
