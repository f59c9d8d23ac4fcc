/*
 * Draws one TradePosition row for the close-by list, replacing the caption with "#" followed by
 * the position id, and adding checked and inactive looks. The selected background appears only
 * when both setChecked(true) and setCheckable(true) are in effect. While alive is false, labels
 * and right-centred text use the gray colour instead of their own. Each setter invalidates the
 * view, so the next draw shows the new state.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.transaction.types.TradePosition;

public class CloseByRecordView extends TradePositionView
{
    private boolean checked = false;
    private boolean checkable = false;
    private boolean alive = true;
    public CloseByRecordView(Context context)
    {
        super(context);
    }
    public CloseByRecordView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public CloseByRecordView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public void setAlive(boolean alive)
    {
        // Skips the redraw when the state is unchanged, whereas setCheckable and setChecked always
        // invalidate.
        if(this.alive == alive)
            return;
        this.alive = alive;
        invalidate();
    }
    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
        invalidate();
    }
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        invalidate();
    }
    @Override
    protected float drawCapitalizedText(String text, Canvas canvas)
    {
        // The record comes from the tag the owning row sets, so a tag must be present before the
        // first draw or this throws.
        TradePosition record = (TradePosition)getTag();
        if(record == null)
            throw new IllegalStateException();
        // get text
        String label = "#" + record.id + ", ";
        // draw caption
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTypeface(FontLoader.getTypeface(3, getContext()));
        textPaint.setTextSize(16 * scaledDensity);
        baseline = topOffset - textPaint.ascent();
        canvas.drawText(label, padding, baseline, textPaint);
        // Returns the width of the "#id, " label so the caller can place the following text after
        // it; the text argument itself is never drawn.
        return CloseByRecordView.textPaint.measureText(label);
    }
    @Override
    protected float drawLabel(String label, float offset, int color, Canvas canvas) {
        return super.drawLabel(label, offset,
                this.alive ? color : grayColor, canvas);
    }
    @Override
    protected void drawRightCenteredText(String text, int color, Canvas canvas) {
        super.drawRightCenteredText(text, this.alive ? color : grayColor, canvas);
    }
    @Override
    protected void drawBackground(Canvas canvas, TradePosition record)
    {
        // The selection colour is laid down first, and the base background is then drawn over it.
        if(checked && checkable)
            canvas.drawColor(selectedColor);
        super.drawBackground(canvas, record);
    }
}
