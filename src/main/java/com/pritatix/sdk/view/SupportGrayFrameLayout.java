/*
 * Draws a FrameLayout and all its children either normally or fully desaturated, depending on
 * channel config read once when the view is built. init sets mNeedGray, setGrayStatus turns it
 * into a color filter on a shared Paint, and draw and dispatchDraw route their output through an
 * offscreen layer painted with that Paint.
 */
package com.pritatix.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.PreCheck;

import java.util.Map;

/**
 * 支持整体置灰显示的 FrameLayout
 */

public class SupportGrayFrameLayout extends FrameLayout {

    /**
     * Set only by init, so it cannot change after the view has been built.
     */
    private boolean mNeedGray = false;

    /**
     * Carries the saturation filter and is used only as the layer paint.
     */
    private Paint mPaint = new Paint();

    public SupportGrayFrameLayout(Context context) {
        super(context);
        init();
    }

    public SupportGrayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Gray is on only when the "pritatix" channel config maps "gray" to the string "2". A missing
     * config, a blank value, any other value or a non-String value all end in the catch and turn
     * it off. This is decided once, at construction.
     */
    private void init() {
        try {
            Map<String, Object> config = SdkConfigManager.getInstanse().getChannelConfig("pritatix");
            if (null == config || config.size() <= 0) {
                throw new Exception();
            }

            String value = (String) config.get("gray");
            if (PreCheck.isAnyBlank(value)) {
                throw new Exception();
            }
            if ("2".equals(value)) {
                mNeedGray = true;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            mNeedGray = false;
        }
        setGrayStatus();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(mNeedGray) {
            // Children draw into a layer that is composited through mPaint when restore runs,
            // which is where the gray filter takes effect.
            canvas.saveLayer(null, mPaint, Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Wrapping draw as well covers the layout's own background and foreground, not only its
        // children.
        if(mNeedGray) {
            canvas.saveLayer(null, mPaint, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    /**
     * Saturation 0 maps every color to gray and 1 leaves colors as they are; calling it again
     * rebuilds the same filter, because mNeedGray does not change after init.
     */
    public void setGrayStatus() {
        ColorMatrix matrix = new ColorMatrix();
        if(mNeedGray) {
            matrix.setSaturation(0f);
        } else {
            matrix.setSaturation(1f);
        }
        mPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
