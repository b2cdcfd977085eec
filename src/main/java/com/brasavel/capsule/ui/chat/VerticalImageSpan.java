package com.brasavel.capsule.ui.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn on the middle of the text line instead of its baseline. The drawable's bounds
 * must be set.
 */
public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int height = getDrawable().getBounds().height();
        if (fm != null) {
            // Makes room for an image taller than the text, around the text's centre.
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int centre = (pfm.ascent + pfm.descent) / 2;
            fm.ascent = fm.top = Math.min(pfm.ascent, centre - height / 2);
            fm.descent = fm.bottom = Math.max(pfm.descent, centre + height - height / 2);
        }
        return getDrawable().getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        canvas.save();
        canvas.translate(x, y + (fm.ascent + fm.descent) / 2 - drawable.getBounds().height() / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
