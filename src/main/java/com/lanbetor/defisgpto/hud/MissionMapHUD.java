/*
 * Adds a chance button to the map HUD and places it in each layout pass. The button's centre goes
 * to a point given as fractions of the background image width and the scaled background height,
 * measured from the top of the background band at the bottom of the view. The button comes from
 * the inflated layout when present; otherwise a hidden one is created, so getChanceButton returns
 * a button after inflation.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanbetor.defisgpto.R;

public class MissionMapHUD extends BaseMapHUD {

    protected static final String TAG = MissionMapHUD.class.getSimpleName();

    
    private Button chancebutton;
    private float chanceButtonLeft = 0.0f;
    private float chanceButtonTop  = 0.0f;

    

    public MissionMapHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MissionMapHUD(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        chancebutton = (Button)findViewById(R.id.hud_btn_chance);
        // The fallback is added as GONE, so callers can hold and configure it while it neither
        // shows nor takes up space.
        if (chancebutton == null) {
            chancebutton = new Button(getContext());
            chancebutton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            chancebutton.setVisibility(GONE);
            addView(chancebutton);
        }
        
        // Called after the button is in place, so the button is already a child when the base
        // class finishes inflation.
        super.onFinishInflate();

    }
    
    
    public void setChanceButtonMargin(float l, float t) {
        chanceButtonLeft = l;
        chanceButtonTop = t;
        // requestLayout makes onLayout recompute the margins from the new fractions.
        requestLayout();
        postInvalidate();
    }
    
    public Button getChanceButton() {
        return chancebutton;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (background != null && backgroundImage != null) {
            Log.d(TAG, "onLayout()");

            // Buttons
            float screenWidth = backgroundImage.getWidth();
            float screenHeight = background.getIntrinsicHeight() * scaleX;
            float top = getHeight() - screenHeight;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chancebutton.getLayoutParams();
            // Centres the button on the fractional point. The width and height come from the
            // previous layout and are 0 before the first one. The margins apply from the layout
            // pass that setMargins asks for.
            setMargins(lp, (int) (chanceButtonLeft * screenWidth - chancebutton.getWidth() / 2), (int) (chanceButtonTop * screenHeight + top
                    - chancebutton.getHeight() / 2));

        }
    }
}
