package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;

/**
 * Default HUD for use with maps
 * 
 * It handles a background and some text for HUD values
 */
public class BaseMapHUD extends RelativeLayout 
{
	/** A tag for logging information */
	protected static final String TAG = BaseMapHUD.class.getSimpleName();
	
	// Static and general HUD elements
	protected ImageView backgroundImage;
	/**
	 * background stays null until setBackground is called. Until then onLayout skips positioning
	 * and scaleX stays 1.
	 */
	protected Drawable background;
	
	// HUD dynamic and general elements
	protected TextView distanceText;
	protected float distanceTextLeft = 0;
	protected float distanceTextTop = 0;
	
	protected TextView scoreText;
	protected float scoreTextLeft = 0;
	protected float scoreTextTop = 0;
	
	protected TextView clockText;
	protected float clockTextLeft = 0;
	protected float clockTextTop = 0;
	
	protected TextView locationCounterText;
	protected float locationCounterTextLeft = 0;
	protected float locationCounterTextTop = 0;
	
	// Scale factor of original size vs current size
	protected float scaleX = 1;
	
	public BaseMapHUD(Context context) 
	{
        super(context);
    }
    
    public BaseMapHUD(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() 
    {
        backgroundImage = (ImageView)findViewById(R.id.hud_background);
        distanceText = (TextView)findViewById(R.id.hud_distance);
        scoreText = (TextView)findViewById(R.id.hud_score);
        clockText = (TextView)findViewById(R.id.hud_clock);
        locationCounterText = (TextView)findViewById(R.id.hud_location_counter);
        
        // Views missing from the inflated layout are created hidden, so later code can use all
        // five fields without null checks.
        if (backgroundImage == null)
        {
        	backgroundImage = new ImageView(getContext());
        	// The background spans the width and sits at the bottom. With adjustViewBounds, its
        	// height follows the image's aspect ratio.
        	LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	backgroundImage.setLayoutParams(layoutParams);
        	backgroundImage.setAdjustViewBounds(true);
        	backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        	backgroundImage.setVisibility(GONE);
        	addView(backgroundImage);
        }
        
        if (distanceText == null)
        {
	        // Create a default TextView for distance (as we need it)
        	distanceText = new TextView(getContext());
	        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        distanceText.setLayoutParams(layoutParams);
	        distanceText.setVisibility(GONE);
	        addView(distanceText);
        }
        
        if (scoreText == null)
        {
	        // Create a default TextView for score (as we need it)
        	scoreText = new TextView(getContext());
	        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        scoreText.setLayoutParams(layoutParams);
	        scoreText.setVisibility(GONE);
	        addView(scoreText);
        }
        
        if (clockText == null)
        {
	        // Create a default TextView for clock (as we need it)
        	clockText = new TextView(getContext());
	        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        clockText.setLayoutParams(layoutParams);
	        clockText.setVisibility(GONE);
	        addView(clockText);
        }
        
        if (locationCounterText == null)
        {
	        // Create a default TextView for location counter (as we need it)
        	locationCounterText = new TextView(getContext());
	        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        locationCounterText.setLayoutParams(layoutParams);
	        locationCounterText.setVisibility(GONE);
	        addView(locationCounterText);
        }
        
        super.onFinishInflate();
    }
    
    public void setBackground(int resId)
    {
    	// This has effect only after onFinishInflate has set backgroundImage.
    	if (backgroundImage != null)
    	{
	        background = getResources().getDrawable(resId);
	        backgroundImage.setImageDrawable(background);
	        // A background created hidden in onFinishInflate shows once it has an image.
	        backgroundImage.setVisibility(VISIBLE);
	        requestLayout();
	        postInvalidate();
    	}
    }
    
    /**
     * Set the HUD distance text position relative to the image background.
     * 
     * @param left
     * 			horizontal position relative to background image in ratio form (background.width / 2 => margin = 0.5)
     * @param top
     * 			vertical position relative to background image in ratio form (background.height / 2 => margin = 0.5)
     */
    public void setDistanceTextMargin(float left, float top)
    {
    	// The ratios are stored here and applied in onLayout, hence requestLayout.
    	distanceTextLeft = left;
    	distanceTextTop = top;
    	requestLayout();
        postInvalidate();
    }
    
    /**
     * Set the HUD score text position relative to the image background.
     * 
     * @param left
     * 			horizontal position relative to background image in ratio form (background.width / 2 => margin = 0.5)
     * @param top
     * 			vertical position relative to background image in ratio form (background.height / 2 => margin = 0.5)
     */
    public void setScoreTextMargin(float left, float top)
    {
    	scoreTextLeft = left;
    	scoreTextTop = top;
    	requestLayout();
        postInvalidate();
    }
    
    /**
     * Set the HUD clock text position relative to the image background.
     * 
     * @param left
     * 			horizontal position relative to background image in ratio form (background.width / 2 => margin = 0.5)
     * @param top
     * 			vertical position relative to background image in ratio form (background.height / 2 => margin = 0.5)
     */
    public void setClockTextMargin(float left, float top)
    {
    	clockTextLeft = left;
    	clockTextTop = top;
    	requestLayout();
        postInvalidate();
    }
    
    /**
     * Set the HUD location counter text position relative to the image background.
     * 
     * @param left
     * 			horizontal position relative to background image in ratio form (background.width / 2 => margin = 0.5)
     * @param top
     * 			vertical position relative to background image in ratio form (background.height / 2 => margin = 0.5)
     */
    public void setLocationCounterTextMargin(float left, float top)
    {
    	locationCounterTextLeft = left;
    	locationCounterTextTop = top;
    	requestLayout();
        postInvalidate();
    }
    
    /**
     * Gets the TextView used for distance
     * 
     * @return
     * 		the TextView used for distance
     */
    public TextView getDistanceTextView()
    {
    	return distanceText;
    }
    
    /**
     * Gets the TextView used for score
     * 
     * @return
     * 		the TextView used for score
     */
    public TextView getScoreTextView()
    {
    	return scoreText;
    }
    
    /**
     * Gets the TextView used for clock
     * 
     * @return
     * 		the TextView used for clock
     */
    public TextView getClockTextView()
    {
    	return clockText;
    }
    
    /**
     * Gets the TextView used for location counter
     * 
     * @return
     * 		the TextView used for location counter
     */
    public TextView getLocationCounterTextView()
    {
    	return locationCounterText;
    }
    
    private final Runnable relayout = new Runnable()
    {
    	public void run()
    	{
    		requestLayout();
    	}
    };
    
    /**
     * Sets the left and top margins of a child from onLayout. The children are already placed by
     * then, so a change asks for a new layout pass, which places them with it. A layout asked for
     * from onLayout itself would be dropped, so it is asked for just after.
     */
    protected void setMargins(LayoutParams params, int left, int top)
    {
    	if (params.leftMargin != left || params.topMargin != top)
    	{
    		params.setMargins(left, top, 0, 0);
    		post(relayout);
    	}
    }
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	// Text margins depend on the background's laid-out width, so they are computed after the
    	// parent has laid out.
    	super.onLayout(changed, l, t, r, b);
    	
        if ((background != null) && (backgroundImage != null))
        {
	        // Update distance text layout margin
	        float backWidth = backgroundImage.getWidth();
	        // scaleX is the displayed width over the intrinsic width. A 480 px image shown at 720
	        // px gives 1.5, so an intrinsic height of 800 becomes 1200.
	        scaleX = backWidth / (float)background.getIntrinsicWidth();
	        float backHeight = background.getIntrinsicHeight() * scaleX;
	        LayoutParams layoutParamsDis = (LayoutParams)distanceText.getLayoutParams();
	        // Half the text's size is subtracted so the text is centered on the ratio point. The
	        // background is bottom-aligned, so the space above it (getHeight() - backHeight) is
	        // added to the vertical offset. Margins set here take effect on the layout pass that
	        // setMargins asks for, and text sizes are 0 before the first measure.
	        setMargins(layoutParamsDis, (int)(distanceTextLeft * backWidth - distanceText.getWidth() / 2),
						    		   (int)(distanceTextTop * backHeight + (getHeight() - backHeight) - distanceText.getHeight() / 2));
	        
	        // Update score text layout margin
	        LayoutParams layoutParamsScore = (LayoutParams)scoreText.getLayoutParams();
	        setMargins(layoutParamsScore, (int)(scoreTextLeft * backWidth - scoreText.getWidth() / 2),
				    		   			 (int)(scoreTextTop * backHeight + (getHeight() - backHeight) - scoreText.getHeight() / 2));
	        
	        // Update clock text layout margin
	        LayoutParams layoutParamsTime = (LayoutParams)clockText.getLayoutParams();
	        setMargins(layoutParamsTime, (int)(clockTextLeft * backWidth - clockText.getWidth() / 2),
				    		   			 (int)(clockTextTop * backHeight + (getHeight() - backHeight) - clockText.getHeight() / 2));
	        
	        // Update location counter text layout margin
	        LayoutParams layoutParamsLoc = (LayoutParams)locationCounterText.getLayoutParams();
	        setMargins(layoutParamsLoc, (int)(locationCounterTextLeft * backWidth - locationCounterText.getWidth() / 2),
				    		   			 (int)(locationCounterTextTop * backHeight + (getHeight() - backHeight) - locationCounterText.getHeight() / 2));
        }
    }
}
