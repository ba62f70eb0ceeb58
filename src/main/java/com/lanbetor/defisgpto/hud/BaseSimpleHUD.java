package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanbetor.defisgpto.R;

/**
 * Map HUD that draws a rotatable needle over the background and places an interface button at a
 * point given as fractions of the scaled background.
 */
public class BaseSimpleHUD extends BaseMapHUD {

    protected static final String TAG = BaseSimpleHUD.class.getSimpleName();

    // Graphic elements
    protected Drawable needle;

    // Geometric parameters
    protected float needleLeft  = 0.0f;
    protected float needleTop   = 0.0f;
    protected float needleCenterLeft = 0.0f;
    protected float needleCenterTop = 0.0f;

    // UI
    protected ImageButton interfaceButton;
    protected float interfaceButtonLeft = 0.0f;
    protected float interfaceButtonTop  = 0.0f;

    // Model stuff
    protected float targetHeading = 0.0f;
    protected float lastHeading   = 0.0f;

    public BaseSimpleHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BaseSimpleHUD(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        //retrieve the root widgets
        interfaceButton = (ImageButton)findViewById(R.id.hud_btn_interface);
        // If the layout has no hud_btn_interface, a hidden placeholder is added so onLayout always
        // has a button to cast and position.
        if (interfaceButton == null) {
            interfaceButton = new ImageButton(getContext());
            interfaceButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            interfaceButton.setVisibility(GONE);
            addView(interfaceButton);
        }
    }

    /**
     * Set the device current heading.
     *
     * @param heading
     *            the heading direction
     * @return <i>true</i> if a new heading take effect (i.e. new heading angle is significant compared to the last one)
     */
    public boolean setHeading(float heading) {
        // Check change significance
        float delta = (Math.abs(lastHeading - heading) % 360.0f);
        // Folds the difference into 0..180 so turns across north count as small; e.g. last 350,
        // new 5: |345| % 360 = 345, then |345 - 360| = 15.
        if (delta > 180.0f) {
            delta = Math.abs(delta - 360.0f);
        }

        // Change the current heading if 1 degree variation has been reached (avoid annoying oscillations)
        if (delta > 1.0f) {
            lastHeading = heading;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sets the new target heading.
     *
     * @param heading
     *            the heading direction
     */
    public void setTargetHeading(float heading) {
        targetHeading = heading;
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

    public void setInterfaceButtonMargin(float l, float t) {
        interfaceButtonLeft = l;
        interfaceButtonTop = t;
        requestLayout();
        postInvalidate();
    }
    
    public ImageButton getInterfaceButton() {
        return interfaceButton;
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        canvas.save();
        drawNeedle(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (background != null && backgroundImage != null) {
            Log.d(TAG, "onLayout()");
            // Resize the needle according to the scale factor
            if (needle != null) {
                // Height is also scaled by scaleX, which keeps the needle's aspect ratio.
                needle.setBounds(0, 0, (int) (needle.getIntrinsicWidth() * scaleX), (int) (needle.getIntrinsicHeight() * scaleX));
            }

            // Buttons
            float screenWidth = backgroundImage.getWidth();
            float screenHeight = background.getIntrinsicHeight() * scaleX;
            // Margin fractions are measured from this line, which is the view height minus the
            // scaled background height.
            float top = getHeight() - screenHeight;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) interfaceButton.getLayoutParams();
            // Centres the button on the fractional point; e.g. 0.5 of a 400 px image with a 60 px
            // button gives 170. The margins are written after super.onLayout has placed the
            // children, so they apply from the layout pass that setMargins asks for.
            setMargins(lp, (int) (interfaceButtonLeft * screenWidth - interfaceButton.getWidth() / 2),
                          (int) (interfaceButtonTop * screenHeight + top - interfaceButton.getHeight() / 2));
        }
    }

    private void drawNeedle(Canvas canvas) {
        if (needle != null) {
            // Needle angle is target relative to current heading; e.g. target 90, last 30 gives
            // 60. Java's % keeps the sign, so the range is -360..360.
            float angle = (targetHeading - lastHeading) % 360.0f;

            // Assumes background and backgroundImage are set whenever a needle is set; only needle
            // is checked.
            float screenHeight = background.getIntrinsicHeight() * scaleX;
            float bottom = getHeight() - screenHeight;
            canvas.save();

            canvas.translate(needleLeft * (float) backgroundImage.getWidth(), needleTop * screenHeight + bottom);
            // Shifts so the pivot, given as fractions of the needle bounds, lands on the anchor
            // point; the rotation then turns around that same pivot.
            canvas.translate(-needleCenterLeft * needle.getBounds().width(), -needleCenterTop * needle.getBounds().height());
            canvas.rotate(angle, needleCenterLeft * needle.getBounds().width(), needleCenterTop * needle.getBounds().height());
            needle.draw(canvas);
            canvas.restore();
        }
    }
}
