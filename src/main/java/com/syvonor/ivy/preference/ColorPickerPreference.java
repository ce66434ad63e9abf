package com.syvonor.ivy.preference;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

/**
 * Keeps an int colour and shows it as its summary. A click offers a palette; the chosen colour
 * goes to the change listener as an Integer and is kept only when the listener accepts it.
 */
public class ColorPickerPreference extends Preference {

    private static final int[] PALETTE = {
            Color.BLACK, Color.WHITE, 0x80000000, 0xFF4CAF50, 0xFF2196F3, 0xFFF44336,
            0xFFFFEB3B, 0xFFFF9800, 0xFF9C27B0, 0xFF00BCD4, 0xFF9E9E9E, 0x00000000,
    };

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int color) {
        setSummary(describe(color));
    }

    private static CharSequence describe(int color) {
        SpannableString text = new SpannableString("\u25A0\u25A0 " + String.format("#%08X", color));
        text.setSpan(new ForegroundColorSpan(color), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    @Override
    protected void onClick() {
        CharSequence[] items = new CharSequence[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            items[i] = describe(PALETTE[i]);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(items, (dialog, which) -> {
                    if (callChangeListener(PALETTE[which])) {
                        setValue(PALETTE[which]);
                    }
                })
                .show();
    }
}
