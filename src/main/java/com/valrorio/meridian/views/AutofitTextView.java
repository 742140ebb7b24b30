/*
 * A text view that keeps its text on one line and shrinks it until it fits. The text size at
 * construction is the ceiling. Each text change, and each change of width, calls refit(). refit()
 * measures the text with a copy of the paint, lowers the size 1 px at a time until the text fits
 * or reaches 8sp, and then sets that size in pixels.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A single-line TextView that shrinks its text (down to 8sp) until it fits its width.
 */
public class AutofitTextView extends AppCompatTextView {
    private float maxTextSize;
    private boolean fitting;

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so refit always starts from the constructed size, and shorter text can
        // grow back up to it.
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before layout getWidth() is 0, so refit returns early and onSizeChanged does the fitting
        // later.
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit(w);
        }
    }

    private void refit(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // The fitting flag blocks a nested refit while one is already running.
        if (fitting || available <= 0 || maxTextSize <= 0) {
            return;
        }
        fitting = true;
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        // Measuring on a copy leaves the view's own paint untouched until the final setTextSize.
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        paint.setTextSize(size);
        // The loop stops at the 8sp floor even if the text is still too wide. For example, text
        // 300 px wide at 48 px with 200 px available steps down to about 32 px.
        while (size > minSize && paint.measureText(text) > available) {
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        fitting = false;
    }
}
