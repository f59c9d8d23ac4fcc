/*
 * Base for custom-drawn list rows that show a one-line collapsed header and, when expanded, a
 * block of title and value rows below it. Subclasses supply the line count and bind data through
 * setTag, then draw with the shared helpers. Every helper paints through one static TextPaint and
 * sets its own color, typeface and size before drawing. Sizes such as collapsedHeight and padding
 * are static, derived from the screen's scaled density in each constructor. Expanding flips a flag
 * and animates the layout height of this view and its parent in steps posted on a Handler, bounded
 * by the content rectangle computed in onMeasure.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;

public abstract class TradeRecordView extends View {
    /**
     * Static sizes are shared by every instance and rewritten by each constructor from the same
     * display metrics, so all rows use one set of pixel values.
     */
    protected static float padding;
    /**
     * Created on the constructing thread's looper, so the animator runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by all instances; because each helper resets color, typeface and size, no helper may
     * rely on paint state left behind by another.
     */
    protected static final TextPaint textPaint = new TextPaint();
    /**
     * Height in pixels of the header line; it stays -1 until the first constructor runs
     * initResources.
     */
    protected static float collapsedHeight = -1;
    protected static float lineSpacing;
    //--- grey color of descriptions
    protected int grayColor;
    protected int redColor;
    protected int blueColor;
    //--- divider color of list items
    protected int dividerColor;
    //--- background colors of list items
    protected ColorStateList itemBackgroundColors;
    protected static final String emDash;
    protected static final String arrow;
    protected static float scaledDensity;
    //--- indicator colors
    protected int indicatorGreenColor;
    protected int indicatorRedColor;
    protected int indicatorYellowColor;
    //--- position data
    protected static float topOffset;
    protected static float bottomOffset;
    //--- background of selected items
    protected int selectedColor;
    //--- text color of messages
    protected int messageTextColor;
    /**
     * Baseline for drawLabel and drawRightText; only drawCapitalizedText sets it, so that call
     * must come first in a draw for the others to line up.
     */
    protected float baseline;
    /**
     * Target state; while the animator runs, the layout height trails behind it.
     */
    protected boolean expanded = false;
    protected boolean drawing = true;
    //--- content rectangle for calculations
    private RectF contentRect = null;
    //--- changes the height step by step until it is expanded or collapsed
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            float scaleValue = scaledDensity * 50;
            ViewGroup.LayoutParams layout = getLayoutParams();
            if (layout != null) {
                boolean finished = false;
                if (expanded) {
                    // Returns without reposting when the height already equals twice the collapsed
                    // height.
                    if (layout.height == collapsedHeight * 2) {
                        return;
                    }
                    layout.height += scaleValue;
                    //--- check for the maximum height
                    if (contentRect != null && layout.height > contentRect.height() + collapsedHeight + padding) {
                        layout.height = (int) (contentRect.height() + collapsedHeight + padding);
                        finished = true;
                    }
                } else {
                    if (layout.height == collapsedHeight) {
                        return;
                    }
                    // With the same numbers, collapsing from 274 goes to 174, then 74 is clamped
                    // to 96.
                    layout.height -= scaleValue;
                    //--- check for the minimum height
                    if (layout.height < collapsedHeight) {
                        layout.height = (int) collapsedHeight;
                        finished = true;
                    }
                }
                setLayoutParams(layout);
                ViewParent parent = getParent();
                // The parent gets the same height, so a wrapping container grows and shrinks with
                // the row.
                if (parent instanceof ViewGroup) {
                    final View view = (View) parent;
                    ViewGroup.LayoutParams parentLayout = view.getLayoutParams();
                    if (parentLayout != null) {
                        parentLayout.height = layout.height;
                        view.setLayoutParams(parentLayout);
                    }
                }
                if (!finished) {
                    handler.postDelayed(this, 50);
                }
            }
        }
    };
    public TradeRecordView(final Context context) {
        super(context);
        initResources();
    }


    /**
     * Returns 10 for values 0 to 4 and 100 for any value of 5 or more; a negative value indexes
     * outside the array and throws ArrayIndexOutOfBoundsException.
     */
    public static int getPowerOfTen(int value) {
        int array[] = {10, 10, 10, 10, 10, 100};
        if (value > 5) {
            return array[5];
        } else {
            return array[value];
        }
    }


    static {
        // Built from code points U+2014, the em dash, and U+2192, the rightwards arrow, for use in
        // subclass text.
        emDash = new String(Character.toChars(0x2014));
        arrow = new String(Character.toChars(0x2192));
    }
    /**
     * Every pixel size is a fixed count times scaledDensity; for example, density 2 gives
     * collapsedHeight 96, padding 28, topOffset 12, bottomOffset 20 and lineSpacing 10.
     */
    private void initResources() {
        final Resources resources = getResources();
        scaledDensity = resources.getDisplayMetrics().scaledDensity;
        collapsedHeight = 48 * scaledDensity;
        padding = 14 * scaledDensity;
        topOffset = 6 * scaledDensity;
        bottomOffset = 10 * scaledDensity;
        lineSpacing = 5 * scaledDensity;
        itemBackgroundColors = resources.getColorStateList(R.color.list_item_background);
        blueColor = resources.getColor(R.color.trade_blue);
        redColor = resources.getColor(R.color.trade_red);
        resources.getColor(R.color.trade_red);
        indicatorRedColor = resources.getColor(R.color.indicator_red);
        indicatorGreenColor = resources.getColor(R.color.indicator_green);
        indicatorYellowColor = resources.getColor(R.color.indicator_yellow);
        messageTextColor = resources.getColor(R.color.messages_text_color);
        grayColor = resources.getColor(R.color.trade_gray);
        selectedColor = resources.getColor(R.color.trade_record_selected);
        dividerColor = resources.getColor(R.color.color_list_divider);
        textPaint.setAntiAlias(true);
    }

    /**
     * Draws 16-unit text at offset plus padding on the shared baseline and returns the text width,
     * so a caller can add it to offset to place the next label. Null text or a null canvas draws
     * nothing and returns 0.
     */
    protected float drawLabel(String text, float offset, int color, Canvas canvas) {
        if (null == text || null == canvas) {
            return 0;
        }
        textPaint.setColor(color);
        textPaint.setTypeface(FontLoader.getTypeface(2, getContext()));
        textPaint.setTextSize(16 * scaledDensity);
        float x = offset + padding;
        canvas.drawText(text, x, baseline, textPaint);
        return textPaint.measureText(text);
    }

    /**
     * Right-aligns 13-unit gray text so that it ends padding away from the measured width, on the
     * shared baseline.
     */
    protected void drawRightText(String text, Canvas canvas) {
        if (null == text || null == canvas) {
            return;
        }
        textPaint.setColor(grayColor);
        textPaint.setTypeface(FontLoader.getTypeface(2, getContext()));
        textPaint.setTextSize(13 * scaledDensity);
        float textWidth = textPaint.measureText(text);
        float position = getMeasuredWidth() - (padding + textWidth);
        canvas.drawText(text, position, baseline, textPaint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Number of info lines; onMeasure subtracts two from it to size the expanded area.
     */
    protected abstract int getInfoLinesCount();

    /**
     * Called from setTag with the new tag whenever a different non-null tag is set.
     */
    protected abstract void bindData(Object info);

    /**
     * Draws nothing while collapsed. The first baseline sits one ascent below collapsedHeight, and
     * each row moves down by lineSpacing plus the text height; for example, ascent -24, descent 6
     * and lineSpacing 10 give steps of 40. Null rows are skipped without advancing.
     */
    protected void drawInfoRows(InfoRow rows[], Canvas canvas) {
        if (null == rows || null == canvas || !expanded) {
            return;
        }
        textPaint.setTypeface(FontLoader.getTypeface(2, getContext()));
        textPaint.setColor(grayColor);
        textPaint.setTextSize(13 * scaledDensity);
        float currentHeight = collapsedHeight - textPaint.ascent();
        for (InfoRow row : rows) {
            if (null == row) {
                continue;
            }
            if (null != row.getLeftTitle()) {
                // The left title is ellipsized at its end to the width between the paddings. The
                // left value ends padding/2 left of the middle, the right title starts padding/2
                // right of it, and the right value ends padding from the right edge.
                CharSequence sequence = TextUtils.ellipsize(row.getLeftTitle(), textPaint, getMeasuredWidth() - 2 * padding, TextUtils.TruncateAt.END);
                canvas.drawText(sequence, 0, sequence.length(), padding, currentHeight, textPaint);
            }
            if (null != row.getLeftValue()) {
                float measuredWidth = textPaint.measureText(row.getLeftValue());
                float offset = getMeasuredWidth() / 2 - measuredWidth - padding / 2;
                canvas.drawText(row.getLeftValue(), offset, currentHeight, textPaint);
            }
            if (null != row.getRightTitle()) {
                float offset = getMeasuredWidth() / 2 + padding / 2;
                canvas.drawText(row.getRightTitle(), offset, currentHeight, textPaint);
            }
            if (null != row.getRightValue()) {
                float measuredWidth = textPaint.measureText(row.getRightValue());
                float offset = getMeasuredWidth() - measuredWidth - padding;
                canvas.drawText(row.getRightValue(), offset, currentHeight, textPaint);
            }
            currentHeight += lineSpacing + textPaint.descent() - textPaint.ascent();
        }
    }

    /**
     * Draws 16-unit gray text at the left padding, with its baseline bottomOffset above the bottom
     * of the collapsed header.
     */
    protected void drawTitle(String title, Canvas canvas) {
        if (null == title || null == canvas) {
            return;
        }
        textPaint.setColor(grayColor);
        textPaint.setTypeface(FontLoader.getTypeface(3, getContext()));
        textPaint.setTextSize(16 * scaledDensity);
        float y = collapsedHeight - bottomOffset;
        canvas.drawText(title, padding, y, textPaint);
    }

    /**
     * Uppercases the text and right-aligns it on the same baseline as drawTitle.
     */
    protected void drawUpperRightText(String text, int color, Canvas canvas) {
        if (null == text || null == canvas) {
            return;
        }
        text = text.toUpperCase();
        textPaint.setColor(color);
        textPaint.setTypeface(FontLoader.getTypeface(3, getContext()));
        textPaint.setTextSize(13 * scaledDensity);
        float length = textPaint.measureText(text);
        float x = getMeasuredWidth() - (length + padding);
        float y = collapsedHeight - bottomOffset;
        canvas.drawText(text, x, y, textPaint);
    }

    protected void drawRightCenteredText(String text, int color, Canvas canvas) {
        textPaint.setColor(color);
        textPaint.setTextSize(18 * scaledDensity);
        textPaint.setTypeface(FontLoader.getTypeface(3, getContext()));
        float length = textPaint.measureText(text);
        float x = getMeasuredWidth() - length - padding;
        // Centers the text box in the collapsed header: with collapsedHeight 96, ascent -30 and
        // descent 8, the box is 38 high, its top is at 29 and its baseline at 59.
        float y = (collapsedHeight - (textPaint.descent() - textPaint.ascent())) / 2 - textPaint.ascent();
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Sets the shared baseline one ascent below topOffset, then draws the text with its first
     * character uppercased. The text must have at least one character, or substring throws.
     * Returns the width measured on the text as passed in.
     */
    protected float drawCapitalizedText(String text, Canvas canvas) {
        if (null == text || null == canvas) {
            return 0;
        }
        textPaint.setColor(messageTextColor);
        textPaint.setTypeface(FontLoader.getTypeface(3, getContext()));
        textPaint.setTextSize(16 * scaledDensity);
        baseline = topOffset - textPaint.ascent();
        canvas.drawText(text.substring(0, 1).toUpperCase() + text.substring(1), padding, baseline, textPaint);
        return textPaint.measureText(text);
    }

    /**
     * Gives the formatted time, followed by ", " and info only when info is non-empty; a null or
     * empty info yields the time alone.
     */
    protected String formatInfoText(long time, String info) {
        final StringBuilder result = new StringBuilder();
        result.append(NumberFormatter.formatTime(time));
        if (null != info && !TextUtils.isEmpty(info)) {
            result.append(", ");
            result.append(info);
        }
        return result.toString();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the height directly, without animation. The expanded branch reads contentRect, so it
     * needs an onMeasure to have run since the last new tag.
     */
    public void updateLayoutHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (expanded) {
            layoutParams.height = (int) (contentRect.height() + collapsedHeight + padding);
        } else {
            layoutParams.height = (int) collapsedHeight;
        }
        setLayoutParams(layoutParams);
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Computed once per bound tag: lineSpacing plus one ascent for the first line, count - 2
        // full line steps, and another lineSpacing, with the rectangle adding a final lineSpacing
        // below. For example, count 4, lineSpacing 10, ascent -24 and descent 6 give 10 + 24 + 80
        // + 10 = 124, and a rectangle 134 high.
        if (contentRect == null) {
            //--- compute the area of the expanded info rows
            textPaint.setTextSize(scaledDensity * 13);
            textPaint.setTypeface(FontLoader.getTypeface(0, getContext()));
            float height = lineSpacing;
            height -= textPaint.ascent();
            int count = getInfoLinesCount() - 2;
            height += (lineSpacing + textPaint.descent() - textPaint.ascent()) * count;
            height += lineSpacing;
            contentRect = new RectF(padding, collapsedHeight, getMeasuredWidth() - padding, collapsedHeight + height + lineSpacing);
        }
        // Replaces a measured height below collapsedHeight with a spec built from collapsedHeight.
        if (getMeasuredHeight() < collapsedHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) collapsedHeight, MeasureSpec.EXACTLY);
            setMeasuredDimension(getMeasuredWidth(), heightMeasureSpec);
        }
    }

    /**
     * Flips the target and starts the animator after 25 ms.
     */
    public void toggleExpanded() {
        expanded = !expanded;
        handler.postDelayed(animator, 25);
    }

    /**
     * Only changes the flag, with no animation or layout change; pair it with setHeight or
     * updateLayoutHeight.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Applies the height for the given state directly, ignoring the expanded field; it needs
     * existing layout params and a computed contentRect.
     */
    public void setHeight(boolean expanded) {
        int fullHeight = (int) (collapsedHeight + contentRect.height() + padding);
        int collapsedHeight = (int) TradeRecordView.collapsedHeight;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = expanded ? fullHeight : collapsedHeight;
        setLayoutParams(layoutParams);
    }

    @Override
    public void setTag(Object tag) {
        getTag();
        boolean result = getTag() != tag && tag != null;
        super.setTag(tag);
        if (result) {
            if (!expanded) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = (int) collapsedHeight;
                    setLayoutParams(layoutParams);
                }
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    final View view = (View) parent;
                    ViewGroup.LayoutParams parentLayout = view.getLayoutParams();
                    if (parentLayout != null) {
                        parentLayout.height = (int) collapsedHeight;
                        view.setLayoutParams(parentLayout);
                    }
                }
            }
            contentRect = null;
            bindData(tag);
        }
    }

    /**
     * Like the other constructors, it calls initResources so the static sizes are set before the
     * first measure.
     */
    public TradeRecordView(final Context context, final AttributeSet set) {
        super(context, set);
        initResources();
    }

    public TradeRecordView(final Context context, final AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initResources();
    }

    /**
     * One line of the expanded area, with an optional title and value pair on each side; an unset
     * side returns null from both of its getters, and drawInfoRows then draws nothing there.
     */
    public static class InfoRow {
        private TextPair leftPair;
        private TextPair rightPair;


        public String getLeftTitle() {
            return leftPair != null ? leftPair.first : null;
        }


        public String getLeftValue() {
            return leftPair != null ? leftPair.second : null;
        }


        public String getRightTitle() {
            return rightPair != null ? rightPair.first : null;
        }


        public String getRightValue() {
            return rightPair != null ? rightPair.second : null;
        }


        public void setLeft(String title, String value) {
            leftPair = new TextPair(title, value);
        }


        public void setRight(String title, String value) {
            rightPair = new TextPair(title, value);
        }

        private class TextPair {
            final String first;
            final String second;

            public TextPair(final String first, final String second) {
                this.first = first;
                this.second = second;
            }
        }

    }
}
