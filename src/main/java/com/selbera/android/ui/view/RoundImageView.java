/*
 * Wraps bitmaps in a RoundedDrawable so they paint with rounded corners. setImageBitmap and
 * setImageResource both go through setImageDrawable. There, a BitmapDrawable holding a bitmap is
 * swapped for the rounded one, and any other drawable passes through as it is. The rounded
 * drawable fits its shader to the bounds each time they change, and draw only fills a rounded
 * rectangle with that shader.
 */
package com.selbera.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView that shows bitmaps with rounded corners, filling its bounds (centre crop).
 */
public class RoundImageView extends ImageView {

    /**
     * Corner radius in pixels, set once in the constructor and handed to each RoundedDrawable made
     * afterwards.
     */
    private float mCornerRadius;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 4dp by screen density, e.g. density 3.0 gives 12px.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A null drawable, or a BitmapDrawable without a bitmap, cannot be rebuilt, so it goes to
        // ImageView unchanged.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            drawable = new RoundedDrawable(((BitmapDrawable) drawable).getBitmap(), mCornerRadius);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // null clears the image. A RoundedDrawable is not a BitmapDrawable, so setImageDrawable
        // does not wrap it a second time.
        setImageDrawable(bm == null ? null : new RoundedDrawable(bm, mCornerRadius));
    }

    @Override
    public void setImageResource(int resId) {
        // Resolving the resource here sends its drawable through the override above, so bitmap
        // resources get rounded too.
        setImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * Draws its bitmap scaled to cover the bounds, clipped to a rounded rectangle.
     */
    public static class RoundedDrawable extends Drawable {

        private final Bitmap mBitmap;
        private final Paint mPaint;
        private final BitmapShader mShader;
        private final float mRadius;
        /**
         * Filled only in onBoundsChange; until then it is empty and draw paints nothing.
         */
        private final RectF mRect = new RectF();

        public RoundedDrawable(Bitmap bitmap, float radius) {
            mBitmap = bitmap;
            mRadius = radius;
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(mShader);
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mRect.set(bounds);
            // Centre crop: the larger scale fills both sides, the excess is centred off-bounds.
            float scale = Math.max(bounds.width() / (float) mBitmap.getWidth(),
                    bounds.height() / (float) mBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Example: bounds 200x100 at the origin and a 400x400 bitmap give scales 0.5 and 0.25,
            // so 0.5 is used. The bitmap becomes 200x200, shifted by (100-200)/2 = -50 in y, so
            // 50px is cut top and bottom.
            matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2,
                    bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2);
            mShader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(Canvas canvas) {
            // The shader supplies the bitmap pixels inside the rounded rectangle, and the corners
            // outside it stay undrawn.
            canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            // The bitmap's own pixel size, which ImageView uses to measure and scale.
            return mBitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return mBitmap.getHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mPaint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Rounded corners always leave transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
