package com.rennerix.mtrade.grinfeld.roman.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Реализация тега <hr>, который можно использовать в TextView для отображения
 * строк со спецсимволом "-"
 *
 */
class HorizontalRuleSpan extends ReplacementSpan {

    /**
     * The line always spans from x = 0 to the full canvas width, whatever the span's x offset.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // draw the line across the full canvas width
        paint.setStyle(Paint.Style.STROKE);
        // The caller's paint is changed in place: stroke style and 1 px width.
        paint.setStrokeWidth(1);
        // vertical middle between the top and bottom of the line
        int middle = (top + bottom) / 2;
        canvas.drawLine(0, middle, canvas.getWidth(), middle, paint);

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // the span takes no width
        return 0;

    }

}
