/*
 * Bitmap helpers for the widget: they draw text into a tightly sized bitmap, decode an image file,
 * and scale a bitmap down by an integer factor.
 */
package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtils {

    /**
     * Draws one line of text, size in pixels, onto a bitmap just large enough for it.
     */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // The width is the measured advance rounded up, and the height is the font's top-to-bottom
        // span. Math.max(1, ...) keeps empty text from asking createBitmap for a zero size, which
        // it rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                Math.max(1, metrics.bottom - metrics.top), Bitmap.Config.ARGB_8888);
        // metrics.top is negative, so drawing at y = -top puts the baseline low enough for the
        // tallest glyph to start at row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }

    /**
     * The image at that path, or null when there is none.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Shrinks a bitmap by the given factor, which keeps a widget update small; null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int factor) {
        if (bitmap == null) return null;
        // The division is integer: a 40 by 20 bitmap with factor 2 becomes 20 by 10, and a factor
        // of 0 throws ArithmeticException.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
                Math.max(1, bitmap.getHeight() / factor), true);
    }
}
