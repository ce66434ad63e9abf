/*
 * Draws a grip of small filled squares: three columns wide, with as many rows as fit in the padded
 * height. The constructor reads gravity and color from XML, and the square size and gap from
 * dimension resources. onMeasure asks for the width of three columns plus padding and the height
 * of one square. onSizeChanged stores the height that onDraw uses to count and center the rows.
 */
package com.syvonor.ivy.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.syvonor.ivy.R;

public class DragGripView extends View {
    
    /**
     * Each position in this array is the index read from the TypedArray: 0 for gravity and 1 for
     * color.
     */
    private static final int[] ATTRS = {
            android.R.attr.gravity,
            android.R.attr.color,
    };
    
    private static final int HORIZ_RIDGES = 3;

    private int mGravity = Gravity.START;
    private int mColor = 0x33333333;

    private Paint mRidgePaint;

    private float mRidgeSize;
    private float mRidgeGap;

    private int mHeight;
    private int mWidth;

    public DragGripView(Context context) {
        this(context, null);
    }

    public DragGripView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mGravity = a.getInteger(0, mGravity);
        mColor = a.getColor(1, mColor);
        a.recycle();

        final Resources res = getResources();
        mRidgeSize = res.getDimensionPixelSize(R.dimen.drag_grip_ridge_size);
        mRidgeGap = res.getDimensionPixelSize(R.dimen.drag_grip_ridge_gap);

        mRidgePaint = new Paint();
        mRidgePaint.setColor(mColor);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Three squares need only two gaps, hence the trailing gap is subtracted. With size 4 px
        // and gap 2 px, 3*(4+2)-2 = 16 px, plus left and right padding.
        final int widthSize = (int) (HORIZ_RIDGES * (mRidgeSize + mRidgeGap) - mRidgeGap)
                + getPaddingLeft() + getPaddingRight();
        final int heightSize = (int) mRidgeSize;
        setMeasuredDimension(resolveSize(widthSize, widthSpec),
                resolveSize(heightSize, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getPaddingLeft();
        int h = mHeight - getPaddingTop() - getPaddingBottom();

        // n squares with n-1 gaps fit when n*(size+gap)-gap ≤ h, which gives n =
        // (h+gap)/(size+gap). For example, h 20, size 4 and gap 2 give 22/6 = 3 rows.
        int vertRidgeCount = (int) ((h + mRidgeGap) / (mRidgeSize + mRidgeGap));

        // Center the rows of ridges vertically inside the padding
        float top = getPaddingTop() +  ((mHeight - getPaddingTop() - getPaddingBottom() - (vertRidgeCount *
                (mRidgeSize + mRidgeGap) - mRidgeGap)) / 2);
        for (int i = 0; i < vertRidgeCount; i++) {
            for (int j = 0; j < HORIZ_RIDGES; j++) {
                // Columns start at the left padding and are not centered horizontally. Each square
                // is size by size, placed one size plus one gap after the last.
                canvas.drawRect(w + j * (mRidgeSize + mRidgeGap), top + i * (mRidgeSize + mRidgeGap),
                        w + j * (mRidgeSize + mRidgeGap) + mRidgeSize, top + i * (mRidgeSize + mRidgeGap) + mRidgeSize,
                        mRidgePaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // onDraw reads this field, so a new height takes effect at the next draw.
        mHeight = h;
        mWidth = w;
    }
}
