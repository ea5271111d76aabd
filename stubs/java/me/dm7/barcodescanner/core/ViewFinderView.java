// Stand-in for me.dm7.barcodescanner.core.ViewFinderView (barcodescanner 1.9, not served): draws
// the scan frame, centred and moved up by the offset.
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws only a rounded outline three quarters of the view wide, shifted down by the offset; unlike
 * the library's view, it draws no dimmed mask or laser line.
 */
public class ViewFinderView extends View implements IViewFinder {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mOffset;
    private int mRadius;
    private boolean mRounded;
    private boolean mSquare;

    public ViewFinderView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(Color.WHITE);
    }

    @Override public void setViewFinderOffset(int offset) { mOffset = offset; invalidate(); }
    @Override public void setBorderCornerRadius(int radius) { mRadius = radius; invalidate(); }
    @Override public void setBorderCornerRounded(boolean rounded) { mRounded = rounded; invalidate(); }
    @Override public void setSquareViewFinder(boolean square) { mSquare = square; invalidate(); }
    @Override public void setBorderColor(int color) { mPaint.setColor(color); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() * 3 / 4;
        int h = mSquare ? w : getHeight() / 2;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f + mOffset;
        float r = mRounded ? mRadius : 0;
        canvas.drawRoundRect(new RectF(left, top, left + w, top + h), r, r, mPaint);
    }
}
