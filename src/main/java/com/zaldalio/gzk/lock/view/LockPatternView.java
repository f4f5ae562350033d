/*
 * A custom View that turns touch events into an ordered list of grid cells and draws it.
 * onSizeChanged works out the square size and offsets that both detectCell and onDraw use, so hits
 * and drawing line up. Touch handling runs through checkForNewHit and addCell, which keep mPattern
 * and mPatternDrawLookup in step and give the listener a copy of the pattern after each added
 * cell. The listener hears onPatternStart at the first cell, onPatternCellAdded for each cell, and
 * onPatternDetected on release. It hears onPatternCleared on cancel or on a touch-down that misses
 * every dot.
 */
package com.zaldalio.gzk.lock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; dragging across them draws a gesture pattern. A cell passed over between two
 * chosen cells is taken as well, and each cell is taken at most once.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static final class Cell {
        /**
         * All nine cells are created once; Cell.of hands out these shared instances, so == and the
         * default equals agree for equal positions.
         */
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Row and column must be 0 to 2; other values throw ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return sCells[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /** How the drawn pattern is coloured. */
    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Called from onTouchEvent on the UI thread. Pattern lists passed to it are copies, which the
     * view no longer changes.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * A hit circle's diameter is 0.6 of a cell side; with a 300-pixel side the radius is 90
     * pixels.
     */
    private static final float HIT_FACTOR = 0.6f;
    private static final int COLOR_NORMAL = Color.WHITE;
    private static final int COLOR_CORRECT = Color.rgb(0x33, 0xB5, 0xE5);
    private static final int COLOR_WRONG = Color.RED;

    /**
     * Capacity 9, since each of the nine cells can be taken only once.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Mirrors mPattern by position, giving constant-time checks for a taken cell in hit detection
     * and drawing.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private OnPatternListener mOnPatternListener;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    /**
     * True while the finger is down after the first hit; onDraw then extends the line to the
     * finger.
     */
    private boolean mPatternInProgress = false;
    private boolean mEnableHapticFeedback = true;
    /**
     * The last touch point, used for the trailing line segment.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;
    /**
     * Zero until the first onSizeChanged, so before layout the hit radius is zero and only an
     * exact centre could hit.
     */
    private float mSquare;
    private float mOffsetX;
    private float mOffsetY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Round caps and joins give the line rounded ends and corners.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    /**
     * Changes only the colour; the pattern stays until clearPattern, which puts the mode back to
     * Correct.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        invalidate();
    }

    /**
     * Does not call the listener; the callers that should report a clear do so themselves.
     */
    public void clearPattern() {
        mPattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
        mPatternDisplayMode = DisplayMode.Correct;
        mPatternInProgress = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A square grid, centred in the view.
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        // Example: a 900 by 1200 view with no padding gives mSquare 300, mOffsetX 0 and mOffsetY
        // 150.
        mSquare = Math.min(width, height) / 3.0f;
        mOffsetX = getPaddingLeft() + (width - 3 * mSquare) / 2f;
        mOffsetY = getPaddingTop() + (height - 3 * mSquare) / 2f;
    }

    private float getCenterXForColumn(int column) {
        // With the example above, column 1 is centred at x = 0 + 300 + 150 = 450.
        return mOffsetX + column * mSquare + mSquare / 2f;
    }

    private float getCenterYForRow(int row) {
        return mOffsetY + row * mSquare + mSquare / 2f;
    }

    /** The cell whose hit circle holds the point, or null. */
    private Cell detectCell(float x, float y) {
        // The radius is 0.3 of a side, less than half, so the circles never overlap and at most
        // one cell can hold a point.
        float radius = mSquare * HIT_FACTOR / 2f;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float dx = x - getCenterXForColumn(j);
                float dy = y - getCenterYForRow(i);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    /** Adds the hit cell, with the cell halfway between it and the last one if not yet taken. */
    private Cell checkForNewHit(float x, float y) {
        Cell cell = detectCell(x, y);
        // A cell already taken returns null, so passing over it again adds nothing.
        if (cell == null || mPatternDrawLookup[cell.row][cell.column]) {
            return null;
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // A cell is filled in only when neither difference is ±1. Examples: (0,0) to (0,2)
            // adds (0,1), and (0,0) to (2,2) adds (1,1). (0,0) to (2,1) has a column difference of
            // 1 and adds nothing.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                // Integer division halves the steps: a difference of -2 gives -1, so the cell
                // between is found in either direction.
                Cell between = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
                if (!mPatternDrawLookup[between.row][between.column]) {
                    // The cell between is added before the hit cell, so the list follows the
                    // stroke in order.
                    addCell(between);
                }
            }
        }
        addCell(cell);
        if (mEnableHapticFeedback) {
            // Only the hit cell vibrates, not a cell between that is filled in.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        return cell;
    }

    private void addCell(Cell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            // The listener gets a copy, so later changes to mPattern do not reach lists it kept.
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view declines the touch.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts a new pattern and resets the display mode, dropping any
                // shown result.
                clearPattern();
                if (checkForNewHit(x, y) != null) {
                    mPatternInProgress = true;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternStart();
                    }
                } else if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The batched history points are checked in order before the current one, so a
                // fast swipe still hits the dots it crossed between frames.
                for (int i = 0; i < event.getHistorySize() + 1; i++) {
                    float hx = i < event.getHistorySize() ? event.getHistoricalX(i) : x;
                    float hy = i < event.getHistorySize() ? event.getHistoricalY(i) : y;
                    boolean wasEmpty = mPattern.isEmpty();
                    // wasEmpty makes onPatternStart fire only for the first cell of a drawing.
                    if (checkForNewHit(hx, hy) != null && wasEmpty) {
                        mPatternInProgress = true;
                        if (mOnPatternListener != null) {
                            mOnPatternListener.onPatternStart();
                        }
                    }
                }
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A release with no cells gives no callback.
                if (!mPattern.isEmpty()) {
                    // The trailing line stops, but the pattern stays drawn until the next touch or
                    // clearPattern.
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture removes the pattern and reports it to the listener.
                clearPattern();
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                return true;
        }
        // Other actions, such as a second pointer, are not handled.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = mSquare;
        // Taken dots and the line use the mode colour; untaken dots stay white.
        int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (!mPattern.isEmpty()) {
            // rewind empties the path for reuse without a new allocation on every frame.
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell c = mPattern.get(i);
                float cx = getCenterXForColumn(c.column);
                float cy = getCenterYForRow(c.row);
                if (i == 0) {
                    mPath.moveTo(cx, cy);
                } else {
                    mPath.lineTo(cx, cy);
                }
            }
            if (mPatternInProgress) {
                mPath.lineTo(mInProgressX, mInProgressY);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            // The line is 1/12 of a cell wide, 25 pixels for a 300-pixel cell, and drawn at alpha
            // 160 of 255.
            mPaint.setStrokeWidth(cell / 12f);
            mPaint.setColor(activeColor);
            mPaint.setAlpha(160);
            canvas.drawPath(mPath, mPaint);
            mPaint.setAlpha(255);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float cx = getCenterXForColumn(j);
                float cy = getCenterYForRow(i);
                boolean taken = mPatternDrawLookup[i][j];
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(cell / 30f);
                mPaint.setColor(taken ? activeColor : COLOR_NORMAL);
                // The ring's radius, 0.3 of a cell, equals the hit radius, so the ring outlines
                // the touch area.
                canvas.drawCircle(cx, cy, cell * 0.3f, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                // A taken dot's fill is twice the radius of an untaken one, 0.12 against 0.06 of a
                // cell.
                canvas.drawCircle(cx, cy, taken ? cell * 0.12f : cell * 0.06f, mPaint);
            }
        }
    }
}
