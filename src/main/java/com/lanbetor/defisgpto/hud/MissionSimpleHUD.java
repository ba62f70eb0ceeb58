/*
 * Extends the simple needle HUD with a chance button, positioned the same way as the interface
 * button of BaseSimpleHUD. In each layout pass the button's centre is placed at a fractional point
 * of the background band. The button is taken from the inflated layout or created hidden, and this
 * happens before the base class finishes inflation.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanbetor.defisgpto.R;

public class MissionSimpleHUD extends BaseSimpleHUD {

    protected final static String TAG = MissionSimpleHUD.class.getSimpleName();

    
    private Button chancebutton;
    private float chanceButtonLeft = 0.0f;
    private float chanceButtonTop  = 0.0f;

    

    public MissionSimpleHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MissionSimpleHUD(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        chancebutton = (Button)findViewById(R.id.hud_btn_chance);
        // Falls back to a hidden button so that getChanceButton returns a button after inflation.
        if (chancebutton == null) {
            chancebutton = new Button(getContext());
            chancebutton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            chancebutton.setVisibility(GONE);
            addView(chancebutton);
        }
        
        super.onFinishInflate();

    }
    
    
    public void setChanceButtonMargin(float l, float t) {
        chanceButtonLeft = l;
        chanceButtonTop = t;
        // requestLayout triggers the onLayout pass that turns the fractions into margins.
        requestLayout();
        postInvalidate();
    }
    
    public Button getChanceButton() {
        return chancebutton;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Logged on every layout, including passes made before the background is set.
        Log.d(TAG, "onLayout()");

        // Runs after BaseSimpleHUD's onLayout has set the interface button's margins, so both
        // buttons are placed in the same pass.
        if (background != null && backgroundImage != null) {
            // Buttons
            float screenWidth = backgroundImage.getWidth();
            float screenHeight = background.getIntrinsicHeight() * scaleX;
            float top = getHeight() - screenHeight;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chancebutton.getLayoutParams();
            // Centres the button on the fractional point; e.g. 0.25 of a 400 px image with an 80
            // px button gives 60. The margins apply from the layout pass that setMargins asks for.
            setMargins(lp, (int) (chanceButtonLeft * screenWidth - chancebutton.getWidth() / 2),
                          (int) (chanceButtonTop * screenHeight + top - chancebutton.getHeight() / 2));
        }
    }
}
