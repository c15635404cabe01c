/*
 * Draws its bitmap through a BitmapShader, so the circle is filled with the image stretched to the
 * drawable's bounds rather than cropped from a square copy. The border is a stroked circle drawn
 * after the image with the same radius, and both the image circle and the ring are pulled in by
 * half the border width so the ring stays inside the bounds. setBitmapOrTextOrIcon and setBorder
 * may be called in any order, and each invalidates the drawable so it is redrawn.
 */
package com.bridelor.widgets.circularImageView;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Draws a bitmap clipped to a circle, with an optional border ring.
public class CircularDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    private float mBorderWidth;

    public void setBitmapOrTextOrIcon(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP repeats the edge pixels. Because draw scales the bitmap to fill the bounds
        // exactly, those edges are not normally seen.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        invalidateSelf();
    }

    public void setBorder(int color, float width) {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(color);
        mBorderPaint.setStrokeWidth(width);
        mBorderWidth = width;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        if (mBitmap != null) {
            Matrix matrix = new Matrix();
            // Scales each axis on its own to fill the bounds, so an image whose aspect ratio
            // differs from the bounds is stretched. The translate is needed because shader
            // coordinates are canvas coordinates, not relative to the bounds.
            matrix.setScale((float) b.width() / mBitmap.getWidth(), (float) b.height() / mBitmap.getHeight());
            matrix.postTranslate(b.left, b.top);
            mPaint.getShader().setLocalMatrix(matrix);
            // A stroke is centred on its path, so pulling the radius in by half the border keeps
            // the ring inside the bounds. For example, 100×100 bounds and a 4 px border give a
            // radius of 48, with the stroke covering 46 to 50.
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius - mBorderWidth / 2, mPaint);
        }
        if (mBorderWidth > 0) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius - mBorderWidth / 2, mBorderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is applied to both the image and the border, while the colour filter below changes
        // only the image paint.
        mPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the area outside the circle is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
