/*
 * Draws a contact placeholder: a filled circle, with the name's first letter centred in white. The
 * colour is picked from a fixed palette by the trimmed name's hash, so one name always gets one
 * colour, and a null or blank name shows "?". Size comes from a dimension resource, while drawing
 * scales to whatever bounds it is given.
 */
package com.syvonor.ivy.contacts;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonor.ivy.R;

import java.util.Locale;

/**
 * Stands for a contact without a photo: the first letter of the name in white on a solid circle
 * whose colour comes from the name.
 */
public class ContactDrawable extends Drawable {

    private static final int[] COLORS = {
            0xFF2E7D32, 0xFF1565C0, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F, 0xFF4E342E,
    };

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mLetter;
    private final int mSize;

    public ContactDrawable(@NonNull Resources res, @Nullable String name) {
        // Only the reported intrinsic size; draw uses the actual bounds.
        mSize = res.getDimensionPixelSize(R.dimen.icon_default);
        String trimmed = name == null ? "" : name.trim();
        // substring(0, 1) takes the first UTF-16 char of the trimmed name.
        mLetter = TextUtils.isEmpty(trimmed) ? "?" : trimmed.substring(0, 1).toUpperCase(Locale.getDefault());
        // The remainder lies between -6 and 6, so abs gives an index from 0 to 6; a hash of -10
        // gives -3, so index 3. A blank name hashes to 0, giving the first colour.
        mCirclePaint.setColor(COLORS[Math.abs(trimmed.hashCode() % COLORS.length)]);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
        // The letter's size equals the radius, half of the smaller side.
        mTextPaint.setTextSize(radius);
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // down by half the glyph height, centring the letter vertically.
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mLetter, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mCirclePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Outside the circle the corners stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
