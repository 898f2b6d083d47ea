/*
 * Draws and scrolls the picker itself. Its position is the current item plus a pixel offset of the
 * rows. doScroll is the one place where movement turns into item changes, moving the current item
 * each time the offset passes half a row. A finger drag feeds doScroll directly; after a fast
 * release a Scroller is flung and computeScroll feeds its deltas frame by frame. startScrolling
 * must come first, because computeScroll only runs while scrollingPerformed is set.
 * finishScrolling stops the Scroller, snaps the offset to zero and tells the listeners.
 */
package com.rennerix.mtrade.grinfeld.roman.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.rennerix.mtrade.grinfeld.roman.wheel.WheelChangeListener;
import com.rennerix.mtrade.grinfeld.roman.wheel.WheelScrollListener;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.WheelAdapter;
import com.rennerix.mtrade.grinfeld.roman.wheel.adapters.WheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of text items: the current item sits in the middle between two lines, with
 * its neighbours above and below. Dragging scrolls the items (with fling), a tap above or below
 * the middle moves to the tapped item. Changing listeners hear every change of the current item,
 * scrolling listeners hear when the user starts scrolling and when the wheel stops.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    /** Row height as a multiple of the text size. */
    private static final float ROW_HEIGHT_FACTOR = 1.8f;

    /**
     * May be null; the wheel then has no items, draws only its two lines and ignores touches.
     */
    private WheelAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic = false;

    /**
     * Both lists are iterated over copies, so a listener may add or remove listeners inside its
     * callback.
     */
    private final List<WheelChangeListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private int textColor;
    private int textPadding;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Movement in px a touch must exceed to become a drag; anything less is a tap.
     */
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /** How far (px) the rows are moved down from their rest position; within half a row. */
    private float scrollingOffset;
    /**
     * Where the finger went down, for the slop test; lastTouchY is the previous position, so each
     * move scrolls by its own delta.
     */
    private float downY;
    private float lastTouchY;
    /**
     * Scroller position at the last frame, so each frame scrolls only by the change.
     */
    private int lastScrollerY;
    private boolean dragging;
    /**
     * Set from startScrolling until finishScrolling, so listeners hear one start and one finish
     * per gesture; it also lets computeScroll run.
     */
    private boolean scrollingPerformed;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textColor = a.getColor(0, Color.WHITE);
        a.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(dp(1));
        textPadding = Math.round(dp(8));
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    //region Items

    public void setViewAdapter(WheelAdapter viewAdapter) {
        // The current item is clamped without telling the changing listeners. Item 7 with a new
        // adapter of 5 items becomes 4, and an empty adapter gives 0. Layout is requested because
        // the width depends on the item texts.
        this.viewAdapter = viewAdapter;
        scrollingOffset = 0;
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        requestLayout();
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private String getItemText(int index) {
        CharSequence text = viewAdapter.getItemText(index);
        // A null text is drawn and measured as empty.
        return text == null ? "" : text.toString();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes the item current and tells the changing listeners. An index outside the items wraps
     * round on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index, count);
        }
        // Listeners hear only real changes, after currentItem already holds the new value.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (WheelChangeListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    private static int wrap(int index, int count) {
        // Java's % keeps the sign of the index, so the count is added back: -1 with 5 items gives
        // (-1 + 5) % 5 = 4, and -6 gives 4 as well.
        return ((index % count) + count) % count;
    }

    public void setVisibleItems(int count) {
        // At least one row, so the measured height is never just the padding.
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    //endregion

    //region Listeners

    public void addChangingListener(WheelChangeListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(WheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (WheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        // Stops any fling and snaps the rows to rest, so the current item is drawn exactly between
        // the lines.
        scroller.forceFinished(true);
        scrollingOffset = 0;
        invalidate();
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (WheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    //endregion

    //region Scrolling

    private float getTextSizePx() {
        int sp = viewAdapter != null ? viewAdapter.getTextSize() : WheelTextAdapter.DEFAULT_TEXT_SIZE;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private int getRowHeight() {
        // Never below 1 px, so doScroll and the tap handling cannot divide by zero; e.g. a 20 px
        // text gives 36 px rows.
        return Math.max(1, Math.round(getTextSizePx() * ROW_HEIGHT_FACTOR));
    }

    /**
     * Moves the rows by dy px; each whole row passed changes the current item. A non-cyclic wheel
     * stops at its first and last item.
     */
    private void doScroll(float dy) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int rowHeight = getRowHeight();
        scrollingOffset += dy;
        if (!cyclic) {
            // max is the offset that brings the first item to the middle and min the one for the
            // last. With item 2 of 5 and 36 px rows the offset stays within -72 to 72, and a fling
            // that hits an end is stopped.
            float max = currentItem * (float) rowHeight;
            float min = -(count - 1 - currentItem) * (float) rowHeight;
            if (scrollingOffset > max || scrollingOffset < min) {
                scrollingOffset = Math.max(min, Math.min(max, scrollingOffset));
                scroller.forceFinished(true);
            }
        }
        // The item moves once the offset passes half a row. An offset of 20 with 36 px rows gives
        // a shift of 1 and leaves -16, so the offset stays within half a row.
        int shift = Math.round(scrollingOffset / rowHeight);
        if (shift != 0) {
            scrollingOffset -= shift * rowHeight;
            // Rows moving down bring the earlier items to the middle.
            int target = currentItem - shift;
            // A non-cyclic target is already in range because the offset was clamped above.
            setCurrentItem(cyclic ? wrap(target, count) : target);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other views while the wheel is disabled or empty.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    // A touch on a moving wheel stops it at once and reports the scrolling as
                    // finished.
                    finishScrolling();
                }
                downY = lastTouchY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    // Restarted here so the slop distance itself is not scrolled.
                    lastTouchY = y;
                    startScrolling();
                }
                if (dragging) {
                    doScroll(y - lastTouchY);
                    lastTouchY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    dragging = false;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        lastScrollerY = 0;
                        // The fling starts at 0 with lastScrollerY 0 and has practically no
                        // bounds; a non-cyclic wheel is stopped by the clamping in doScroll.
                        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                        postInvalidateOnAnimation();
                    } else {
                        // A slow release snaps the rows back to the current item.
                        finishScrolling();
                    }
                } else {
                    // A tap on a row above or below the middle makes that row current.
                    int rows = Math.round((event.getY() - getContentCenterY()) / getRowHeight());
                    // Example: with the middle at 90 px and 36 px rows, a tap at 170 px gives
                    // round(2.2) = 2 rows, two items further on; a non-cyclic wheel stops at its
                    // ends.
                    if (rows != 0) {
                        int target = currentItem + rows;
                        if (!cyclic) {
                            target = Math.max(0, Math.min(getItemsCount() - 1, target));
                        }
                        // Wrapped in start and finish so scroll listeners hear the jump like a
                        // scroll.
                        startScrolling();
                        setCurrentItem(target);
                        finishScrolling();
                    } else {
                        performClick();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    finishScrolling();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // True on every action, so the wheel keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void computeScroll() {
        // Runs only after scrolling has started and the finger is up, i.e. during a fling; during
        // a drag the touch handler scrolls instead.
        if (scrollingPerformed && !dragging) {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                doScroll(y - lastScrollerY);
                lastScrollerY = y;
            }
            // When the fling ends the wheel snaps to rest; otherwise another frame is requested.
            if (scroller.isFinished()) {
                finishScrolling();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    //endregion

    //region Drawing

    private float getContentCenterY() {
        return (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(getTextSizePx());
        // Starts from the width of "000", so short items or no items still get a usable width.
        float maxTextWidth = textPaint.measureText("000");
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            maxTextWidth = Math.max(maxTextWidth, textPaint.measureText(getItemText(i)));
        }
        int width = (int) Math.ceil(maxTextWidth) + 2 * textPadding + getPaddingLeft() + getPaddingRight();
        // Exactly visibleItems rows: 5 rows of 36 px give 180 px plus padding.
        int height = visibleItems * getRowHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float centerX = (left + right) / 2f;
        float centerY = getContentCenterY();
        int rowHeight = getRowHeight();

        // Two lines half a row above and below the middle frame the current item.
        canvas.drawLine(left, centerY - rowHeight / 2f, right, centerY - rowHeight / 2f, linePaint);
        canvas.drawLine(left, centerY + rowHeight / 2f, right, centerY + rowHeight / 2f, linePaint);

        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        textPaint.setTextSize(getTextSizePx());
        // Half of descent plus ascent is the (negative) distance from the baseline to the text's
        // middle; subtracting it centres the text on y.
        float baselineShift = (textPaint.descent() + textPaint.ascent()) / 2f;
        // With 5 visible rows, a row is fully faded 3 rows from the middle.
        float fadeDistance = rowHeight * (visibleItems / 2f + 0.5f);
        // One extra row on each side, so rows half scrolled in at the edges are drawn: 5 visible
        // rows draw i from -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = wrap(index, count);
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * rowHeight + scrollingOffset;
            // Rows fade out towards the edges; a disabled wheel is drawn dimmer.
            float distance = Math.min(1f, Math.abs(y - centerY) / fadeDistance);
            // Runs from 255 in the middle down to 77 at fadeDistance; a disabled wheel halves it,
            // e.g. 127 in the middle.
            int alpha = Math.round(255 * (1f - 0.7f * distance));
            // Set for each row because setColor also resets the alpha from the colour.
            textPaint.setColor(textColor);
            textPaint.setAlpha(isEnabled() ? alpha : alpha / 2);
            canvas.drawText(getItemText(index), centerX, y - baselineShift, textPaint);
        }
        canvas.restore();
    }

    //endregion
}
