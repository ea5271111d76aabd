package quatezo.android.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Utility
 *  static helpers
 */
public class Utility
{
    /**
     * Draws a text view (e.g. initials on a coloured background) into a bitmap.
     * @param textSize text size in sp
     */
    public static Bitmap getBitmapFromTextView(TextView textView, int width, int height, int textSize)
    {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setGravity(textView.getGravity() | Gravity.CENTER_VERTICAL);
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        textView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
