/*
 * Dims the layout with a mask and cuts a flashlight hole through it. Callers set the hole's shape
 * with setLightPath and the mask color with setMaskColor. onDraw fills the view with the mask,
 * then erases the path area with an XOR paint; nothing is masked while no path is set.
 */
package com.solrinia.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * @Description:遮罩+手电筒
 */
public class MaskLayout extends LinearLayout {
    /** 遮罩画笔 */
    private Paint srcPaint = new Paint();
    private Paint dstPaint = new Paint();
    private int mMaskColor;

    /** 手电筒光圈路径 */
    private Path mLightPath;

    public MaskLayout(Context context) {
        super(context);
        init();
    }

    public MaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setBackgroundColor(0xba000000);

        // mMaskColor is still 0 here, so the mask stays fully transparent until setMaskColor runs.
        srcPaint.setColor(mMaskColor);

        dstPaint.setColor(Color.BLACK);
        dstPaint.setAntiAlias(true);
        // XOR of an opaque color over the opaque mask leaves those pixels transparent, opening the
        // hole.
        dstPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 使用软件层绘制，关闭硬件加速
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    /**
     * @param mLightPath the mLightPath to set
     */
    public void setLightPath(Path mLightPath) {
        this.mLightPath = mLightPath;
    }

    /**
     * @param mMaskColor the mMaskColor to set
     */
    public void setMaskColor(int mMaskColor) {
        this.mMaskColor = mMaskColor;
        // onDraw reads only srcPaint, so the paint must be updated along with the field.
        srcPaint.setColor(mMaskColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (mLightPath != null) {
            canvas.save();
            // The mask must be drawn first so the XOR path has pixels to clear.
            canvas.drawRect(0, 0, width, height, srcPaint);
            canvas.drawPath(mLightPath, dstPaint);
            canvas.restore();
        }

        super.onDraw(canvas);

    }

}
