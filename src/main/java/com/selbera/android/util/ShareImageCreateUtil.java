/*
 * Draws the album's share picture on a white 720x1000 canvas and saves it as a PNG. All four
 * setters must be called before createShareImage: the avatar, creator name and album are drawn,
 * and the context builds the success toast. From top to bottom it draws the avatar at y 40 to 160,
 * the creator name on baseline 210, the album name on baseline 290, and the 480px QR code from y
 * 340 to 820. The file is named by album id, so saving the same album again overwrites it.
 */
package com.selbera.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.ui.view.CToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the album's share picture (owner avatar and name, album name and the QR code of the
 * album's link) into the phone's pictures folder.
 */
public class ShareImageCreateUtil {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1000;
    private static final int QR_SIZE = 480;
    private static final int AVATAR_SIZE = 120;

    private AlbumEntity mAlbumEntity;
    private Bitmap mAvatar;
    private String mCreatorName;
    private Context mContext;

    public void setAlbumEntity(AlbumEntity albumEntity) {
        mAlbumEntity = albumEntity;
    }

    public void setAvatar(Bitmap avatar) {
        mAvatar = avatar;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The QR code of the album's invite link, black on white, size by size pixels; null if it
     * cannot be encoded.
     */
    public static Bitmap createQRCode(AlbumEntity albumEntity, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(Consts.URL_ENTITY_VIEWER + albumEntity.getLink(),
                    BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major order, pixel (x, y) at y*size+x, matches createBitmap's stride of
                    // size.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the written file's path, or null when it could not be written.
     */
    public String createShareImage() {
        Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // (720-120)/2 = 300, so the avatar fills x 300 to 420. The null source rect scales the
        // whole avatar into that square.
        int left = (WIDTH - AVATAR_SIZE) / 2;
        canvas.drawBitmap(mAvatar, null, new Rect(left, 40, left + AVATAR_SIZE, 40 + AVATAR_SIZE), paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(32);
        // With CENTER alignment, x is the middle of the text and y its baseline.
        canvas.drawText(mCreatorName, WIDTH / 2, 210, paint);
        paint.setTextSize(44);
        canvas.drawText(mAlbumEntity.getName(), WIDTH / 2, 290, paint);

        Bitmap qrCode = createQRCode(mAlbumEntity, QR_SIZE);
        if (qrCode != null) {
            // (720-480)/2 = 120 places the code at x 120 to 600. If encoding failed, the picture
            // is saved without it.
            canvas.drawBitmap(qrCode, (WIDTH - QR_SIZE) / 2, 340, paint);
        }

        // If the folder cannot be made, opening the stream below throws FileNotFoundException,
        // which the IOException catch handles.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "album_" + mAlbumEntity.getId() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            CToast.showToast(mContext.getString(R.string.qr_saved_settings, file.getPath()));
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            CToast.showToast(R.string.save_failed);
            return null;
        } finally {
            // The bitmap is recycled in both outcomes, after compress has written it or failed.
            image.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
