/*
 * Turns a left swipe on a RecyclerView row into a strip of action buttons: the subclass supplies
 * the buttons for a row, onChildDraw paints them in the space the row uncovers, and a touch
 * listener on the list routes taps to them. The helper is its own ItemTouchHelper callback and
 * attaches itself in the constructor. mSwipedPos and mButtons hold the open row and its buttons;
 * onSwiped sets them and closeSwipedRow resets them. The touch listener acts only while a row is
 * open. A row for which the subclass adds no buttons is passed to the listener's onSwiped instead
 * of staying open.
 */
package quatezo.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.util.Utilities;

/**
 * Swiping a row to the left reveals the buttons the subclass gives in instantiateUnderlayButton;
 * a tap on a button runs its action, a tap elsewhere closes the row again.
 * A row without buttons is swiped away and reported to the SwipeHelperListener.
 */
public abstract class SwipeButtonsHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives the adapter position of a row swiped while it had no buttons.
     */
    public interface SwipeHelperListener {
        void onSwiped(int pos);
    }

    /**
     * Receives the adapter position of the row whose button was tapped.
     */
    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private final String mText;
        private final int mImageResId;
        private final int mColor;
        private final UnderlayButtonClickListener mClickListener;
        /**
         * Null until the first draw, so a button that has never been painted ignores taps.
         */
        private RectF mClickRegion;
        private int mPos;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            mText = text;
            mImageResId = imageResId;
            mColor = color;
            mClickListener = clickListener;
        }

        /**
         * x and y come from the list's touch events and are compared with the rect drawn from the
         * item's position in the list.
         */
        boolean onClick(float x, float y) {
            if (mClickRegion != null && mClickRegion.contains(x, y)) {
                mClickListener.onClick(mPos);
                return true;
            }
            return false;
        }

        void draw(Context context, Canvas canvas, RectF rect, int pos) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mColor);
            canvas.drawRect(rect, paint);

            paint.setColor(Color.WHITE);
            paint.setTextSize(Utilities.convertDpToPixel(12));
            paint.setTextAlign(Paint.Align.CENTER);
            // Centres the text vertically: ascent is negative, so subtracting half of descent plus
            // ascent moves the baseline below the centre; e.g. ascent -11 and descent 3 put it at
            // centerY + 4.
            float textY = rect.centerY() - (paint.descent() + paint.ascent()) / 2;
            if (mImageResId != 0) {
                Drawable image = ContextCompat.getDrawable(context, mImageResId);
                int size = Math.round(Utilities.convertDpToPixel(24));
                int left = Math.round(rect.centerX() - size / 2f);
                // The icon's bottom edge sits on the centre line, and the text is pushed down by
                // half the icon size to clear it.
                int top = Math.round(rect.centerY() - size);
                image.setBounds(left, top, left + size, top + size);
                image.draw(canvas);
                textY += size / 2f;
            }
            canvas.drawText(mText, rect.centerX(), textY, paint);
            // Remembers where and for which row the button was last drawn, so a later tap is
            // checked against that rect and reports that row.
            mClickRegion = rect;
            mPos = pos;
        }
    }

    private final Context mContext;
    private final RecyclerView mRecyclerView;
    private final SwipeHelperListener mListener;
    /**
     * One button's width in pixels (80dp); it sets both the swipe threshold and how far the row
     * slides per button.
     */
    private final int mButtonWidth;
    private List<UnderlayButton> mButtons = new ArrayList<>();
    /**
     * -1 means no row is open.
     */
    private int mSwipedPos = -1;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeButtonsHelper(Context context, RecyclerView recyclerView, SwipeHelperListener listener) {
        super(0, ItemTouchHelper.LEFT);
        mContext = context;
        mRecyclerView = recyclerView;
        mListener = listener;
        mButtonWidth = Math.round(Utilities.convertDpToPixel(80));

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only the first button whose region holds the tap runs; the tap counts as handled
                // either way.
                for (UnderlayButton button : mButtons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        break;
                    }
                }
                return true;
            }
        });
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // With no open row the listener returns false, so the list and the ItemTouchHelper
                // handle the touch as usual.
                if (mSwipedPos < 0) {
                    return false;
                }
                RecyclerView.ViewHolder swiped = mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
                // findViewHolderForAdapterPosition gives null when the open row is off screen,
                // which counts as a touch outside it.
                if (swiped == null || e.getY() < swiped.itemView.getTop() || e.getY() > swiped.itemView.getBottom()) {
                    // a touch outside the open row closes it
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        closeSwipedRow();
                    }
                    return false;
                }
                // Touches inside the open row go to the gesture detector, which tests confirmed
                // taps against the buttons; returning true marks the event handled.
                gestureDetector.onTouchEvent(e);
                return true;
            }
        });
        // Registers this callback with the list, so swipes reach onSwiped and onChildDraw.
        new ItemTouchHelper(this).attachToRecyclerView(mRecyclerView);
    }

    /** adds the buttons to show for the row of viewHolder */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    /**
     * Forgets the open row and its buttons, then asks the adapter to rebind that row so it is
     * drawn at rest; the range check skips a position the adapter no longer has, e.g. after the
     * last item was removed.
     */
    private void closeSwipedRow() {
        int pos = mSwipedPos;
        mSwipedPos = -1;
        mButtons = new ArrayList<>();
        if (pos >= 0 && mRecyclerView.getAdapter() != null && pos < mRecyclerView.getAdapter().getItemCount()) {
            mRecyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows cannot be dragged to reorder; the drag directions passed to super are also 0.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Swiping a different row first closes the one that was open.
        if (pos != mSwipedPos) {
            closeSwipedRow();
        }
        List<UnderlayButton> buttons = new ArrayList<>();
        instantiateUnderlayButton(viewHolder, buttons);
        if (buttons.isEmpty()) {
            // Without buttons the swipe is final and the listener decides what happens to the
            // item.
            mListener.onSwiped(pos);
            return;
        }
        mSwipedPos = pos;
        mButtons = buttons;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // Half a button as a fraction of the row width: at density 2 a button is 160px, so on a
        // 1080px row 0.5 * 160 / 1080 ≈ 0.074 and the swipe counts after about 80px.
        return 0.5f * mButtonWidth / viewHolder.itemView.getWidth();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        // A holder no longer bound to the adapter reports -1; nothing is drawn for it.
        if (pos < 0) {
            return;
        }
        float translationX = dX;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buttons = mButtons;
            // For a row not yet open, the buttons are built fresh on every frame, because mButtons
            // holds only those of the open row.
            if (pos != mSwipedPos) {
                buttons = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buttons);
            }
            if (!buttons.isEmpty()) {
                // the row moves no further than the buttons are wide
                translationX = dX * buttons.size() * mButtonWidth / viewHolder.itemView.getWidth();
                View item = viewHolder.itemView;
                float right = item.getRight();
                // Each button gets an equal share of the uncovered strip, so the buttons widen as
                // the row moves, and the first one in the list sits at the right edge.
                float width = -translationX / buttons.size();
                for (UnderlayButton button : buttons) {
                    float left = right - width;
                    button.draw(mContext, c, new RectF(left, item.getTop(), right, item.getBottom()), pos);
                    right = left;
                }
            }
        }
        // Rows not swiped left, and rows without buttons, move by the unscaled dX.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }
}
