/*
 * Draws a needle drawable over the BaseMapHUD background and swings it in proportion to a progress
 * value. setProgression accepts values from -50 to 50, and the needle angle is progress times
 * viewingAngle divided by 100, so the ends reach half the viewing angle on each side; e.g.
 * progress 20 with viewingAngle 90 turns the needle 18 degrees. onLayout rescales the needle by
 * the base scale factor, and dispatchDraw paints it after the children so it sits on top.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class HotColdSimpleHUD extends BaseMapHUD {

    protected Drawable needle;

    // Geometric parameters
    protected float needleLeft  = 0.0f;
    protected float needleTop   = 0.0f;
    protected float needleCenterLeft = 0.0f;
    protected float needleCenterTop = 0.0f;

    // Model parameters
    protected float viewingAngle = 0.0f;

    // Instant position
    protected float progress = 0.0f;

    public HotColdSimpleHUD(Context context) {
        super(context);
    }

    public HotColdSimpleHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgression(float progress) {
        // Out-of-range values are dropped silently, leaving the previous position and requesting
        // no redraw.
        if (progress >= -50.0f && progress <= 50.0f) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public void setViewingAngle(float angle) {
        // Takes effect at the next redraw, since nothing is invalidated here.
        viewingAngle = angle;
    }

    public void setNeedle(int resid) {
        needle = getResources().getDrawable(resid);
        needle.setBounds(0, 0, needle.getIntrinsicWidth(), needle.getIntrinsicHeight());

        postInvalidate();
    }

    public void setNeedleMargin(float l, float t) {
        needleLeft = l;
        needleTop = t;
        requestLayout();
        postInvalidate();
    }

    public void setNeedleCenter(float l, float t) {
        needleCenterLeft = l;
        needleCenterTop = t;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        canvas.save();

        drawNeedle(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Resize the needle according to the scale factor
        if (needle != null) {
            // Both sides use scaleX, which keeps the needle's aspect ratio.
            needle.setBounds(0, 0, (int) (needle.getIntrinsicWidth() * scaleX), (int) (needle.getIntrinsicHeight() * scaleX));
        }
    }

    private void drawNeedle(Canvas canvas) {
        if (needle != null) {
            float angle = ((progress * viewingAngle / 100.0f) % 360.0f);

            float screenHeight = background.getIntrinsicHeight() * scaleX;
            float bottom = getHeight() - screenHeight;
            canvas.save();

            canvas.translate(needleLeft * (float) backgroundImage.getWidth(), needleTop * screenHeight + bottom);
            // Shifts back by the pivot fraction of the needle size so the pivot lands on the
            // anchor, then rotates about that pivot; e.g. a 40 by 100 needle with centre (0.5,
            // 0.9) shifts by (-20, -90) and turns around (20, 90).
            canvas.translate(-needleCenterLeft * needle.getBounds().width(), -needleCenterTop * needle.getBounds().height());
            canvas.rotate(angle, needleCenterLeft * needle.getBounds().width(), needleCenterTop * needle.getBounds().height());
            needle.draw(canvas);
            canvas.restore();
        }
    }
}
