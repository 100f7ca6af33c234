package com.selbera.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    private static final int DEFAULT_BLUR_RADIUS = 10;

    /**
     * Writes src as a JPEG to dst, scaled so that its shorter side is at most minSide and with the
     * quality lowered step by step until it fits in maxBytes (or the lowest step is reached). With
     * rotate, the photo is turned upright by its EXIF orientation. False if src can't be decoded
     * or dst can't be written.
     */
    public static boolean compress(String src, String dst, int minSide, long maxBytes, boolean rotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        // A file that can't be decoded leaves the size at -1.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        int shorter = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Sampling stays a power of two and never takes the shorter side below minSide. With
        // shorter 3000 and minSide 720, the sizes checked are 1500 (kept, 2) and 750 (kept, 4); at
        // 375 it stops, and 750 is scaled down below. minSide must be at least 1.
        while (shorter / (options.inSampleSize * 2) >= minSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            return false;
        }

        Matrix matrix = new Matrix();
        // Measured again because the decoded size need not be exactly the original divided by the
        // sample size.
        shorter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (shorter > minSide) {
            // For example 720 / 750 = 0.96.
            float scale = (float) minSide / shorter;
            matrix.postScale(scale, scale);
        }
        if (rotate) {
            // Rotation comes after the scale; 90 or 270 swaps width and height.
            matrix.postRotate(getExifDegrees(src));
        }
        // With neither scale nor rotation, the decoded bitmap is used as it is, without a copy.
        if (!matrix.isIdentity()) {
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same object; recycling it then would destroy the result.
            if (transformed != bitmap) {
                bitmap.recycle();
                bitmap = transformed;
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality goes 90, 80, ... 10, so there are at most nine encodes. At 10 it stops even if
        // the result is still over maxBytes.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The JPEG bytes are held in out, so the pixels are freed before the file is written.
        bitmap.recycle();

        File dstFile = new File(dst);
        if (dstFile.getParentFile() != null) {
            dstFile.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dstFile);
            out.writeTo(fos);
            return true;
        } catch (IOException e) {
            // A partly written file is removed.
            dstFile.delete();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static int getExifDegrees(String path) {
        try {
            // A missing tag reads as NORMAL; flipped and transposed orientations also give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap blur(Bitmap src, boolean canReuseInBitmap) {
        return blur(src, DEFAULT_BLUR_RADIUS, canReuseInBitmap);
    }

    /**
     * A box blur of the given radius (pixels), run twice. With canReuseInBitmap the result is
     * written into src itself (it must be mutable); otherwise src is left as it is and a new
     * bitmap is returned.
     */
    public static Bitmap blur(Bitmap src, int radius, boolean canReuseInBitmap) {
        // The copy is mutable ARGB_8888; if copy fails, the null is returned as it is.
        Bitmap bitmap = canReuseInBitmap ? src : src.copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 gives the bitmap back unblurred (src itself or its copy).
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two arrays of w * h ints; a 1000x1000 bitmap takes 4 MB for each.
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows into temp and then columns back into pixels, so the result always
        // ends in pixels. Two box passes give a smoother, tent-shaped falloff.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            boxBlur(temp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One direction of a box blur from in to out, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        // For example, radius 10 averages 21 pixels.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // This is the sum for position 0. Clamping makes the first pixel count radius + 1
            // times.
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, clamp(i, length), w, horizontal)];
                // The unsigned shift keeps alpha in 0..255; a signed one would make it negative
                // for opaque pixels.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each sum is at most 255 * window, so each average stays in 0..255 and fits its
                // byte.
                out[index(line, i, w, horizontal)] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // The window slides one step: pixel i - radius leaves it and pixel i + radius + 1
                // enters it, both clamped to the line.
                int p = in[index(line, clamp(i - radius, length), w, horizontal)];
                int n = in[index(line, clamp(i + radius + 1, length), w, horizontal)];
                a += (n >>> 24) - (p >>> 24);
                r += ((n >> 16) & 0xff) - ((p >> 16) & 0xff);
                g += ((n >> 8) & 0xff) - ((p >> 8) & 0xff);
                b += (n & 0xff) - (p & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // For rows, line is the row and i the column; for columns it is the other way round.
        return horizontal ? line * w + i : i * w + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * A new bitmap of the given size, never src itself (the caller recycles it on its own), or
     * null if it can't be made.
     */
    public static Bitmap resizeBitmap(Bitmap src, int width, int height) {
        try {
            Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);
            // createScaledBitmap may return src itself when nothing changes, hence the copy. A
            // failed copy returns null.
            return bitmap == src ? src.copy(src.getConfig(), false) : bitmap;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Draws the nine-patch stretched to width x height into a new bitmap.
     */
    public static Bitmap getNinePatchDrawable(NinePatchDrawable drawable, int width, int height) {
        // Width and height must both be positive.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
