/*
 * Places six text views, three values and their three labels, over points of a background image so
 * they track the artwork as it scales to the layout's width. onFinishInflate first looks up all
 * seven children by id, then adds a hidden view for each one the XML lacks. Callers set the
 * background and give each text's centre as fractions of the image; each setter asks for a layout,
 * and onLayout converts every fraction into top-left margins. The getters hand out the text views
 * so callers can set their text.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;

public class ScoreHUD extends RelativeLayout {

	// Included views
	private ImageView backgroundImage;
	protected TextView scoreText;
	protected TextView clockText;
	protected TextView locationCounterText;
	protected TextView scoreLabelText;
	protected TextView clockLabelText;
	protected TextView locationCounterLabelText;
	
	// Configurable attributes
	private Drawable background;
	/**
	 * Each Left/Top pair places a text's centre: Left times the scaled background width, Top times
	 * its scaled height, counted from this layout's top edge. All start at 0, so an unset text is
	 * centred on the top-left corner once a background exists.
	 */
	protected float scoreTextLeft = 0.0f;
	protected float scoreTextTop = 0.0f;
	protected float clockTextLeft = 0.0f;
	protected float clockTextTop = 0.0f;
	protected float locationCounterTextLeft = 0.0f;
	protected float locationCounterTextTop = 0.0f;
	protected float scoreLabelTextLeft = 0.0f;
	protected float scoreLabelTextTop = 0.0f;
	protected float clockLabelTextLeft = 0.0f;
	protected float clockLabelTextTop = 0.0f;
	protected float locationCounterLabelTextLeft = 0.0f;
	protected float locationCounterLabelTextTop = 0.0f;
	
	// Computed stuff
	private float scaleX = 1.0f; // ratio from the resources coordinate computed during onLayout
	
	/**
	 * Built in code, this view gets no onFinishInflate call from an inflater, so its child fields
	 * remain null and setBackground does nothing.
	 */
	public ScoreHUD(Context context) {
		super(context);
	}

	public ScoreHUD(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Included views
		backgroundImage = (ImageView) findViewById(R.id.hud_background);
		// A view with one of these ids that is not a TextView makes the cast throw.
		scoreText = (TextView) findViewById(R.id.hud_score);
		clockText = (TextView) findViewById(R.id.hud_clock);
		locationCounterText = (TextView) findViewById(R.id.hud_location_counter);
		scoreLabelText = (TextView) findViewById(R.id.hud_score_label);
		clockLabelText = (TextView) findViewById(R.id.hud_clock_label);
		locationCounterLabelText = (TextView) findViewById(R.id.hud_location_counter_label);
		
		// Default backgroundImage if none found
		if(backgroundImage == null) {
			backgroundImage = new ImageView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			backgroundImage.setLayoutParams(params);
			backgroundImage.setAdjustViewBounds(true); // no distortion
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY); // image will scale to fit the bounds of the view
			backgroundImage.setVisibility(View.GONE);
			addView(backgroundImage);
		}
				
		// Each missing text gets a hidden wrap_content view, so onLayout can read its layout
		// params without a null check.
		if(scoreText == null) {
			scoreText = new TextView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			scoreText.setLayoutParams(params);
			scoreText.setVisibility(View.GONE);
			addView(scoreText);
		}
		
		if(clockText == null) {
			clockText = new TextView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			clockText.setLayoutParams(params);
			clockText.setVisibility(View.GONE);
			addView(clockText);
		}
		
		if(locationCounterText == null) {
			locationCounterText = new TextView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			locationCounterText.setLayoutParams(params);
			locationCounterText.setVisibility(View.GONE);
			addView(locationCounterText);
		}
		
		if(scoreLabelText == null) {
			scoreLabelText = new TextView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			scoreLabelText.setLayoutParams(params);
			scoreLabelText.setVisibility(View.GONE);
			addView(scoreLabelText);
		}
		
		if(clockLabelText == null) {
			clockLabelText = new TextView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			clockLabelText.setLayoutParams(params);
			clockLabelText.setVisibility(View.GONE);
			addView(clockLabelText);
		}
		
		if(locationCounterLabelText == null) {
			locationCounterLabelText = new TextView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			locationCounterLabelText.setLayoutParams(params);
			locationCounterLabelText.setVisibility(View.GONE);
			addView(locationCounterLabelText);
		}
	}

	public void setBackground(int r)
	{
		// Does nothing before inflation has bound backgroundImage; after that the drawable is kept
		// for the ratio math in onLayout.
		if(backgroundImage != null)
		{
			background = getResources().getDrawable(r);
			backgroundImage.setImageDrawable(background);
			requestLayout();
			postInvalidate();
		}
	}
	
	/**
	 * Stores the fractions as given, with no range check; requestLayout makes onLayout reposition
	 * the text, but only once a background is set.
	 */
	public void setScoreTextMargin(float left, float top)
	{
		scoreTextLeft = left;
		scoreTextTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public void setClockTextMargin(float left, float top)
	{
		clockTextLeft = left;
		clockTextTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public void setLocationCounterTextMargin(float left, float top)
	{
		locationCounterTextLeft = left;
		locationCounterTextTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public void setScoreLabelTextMargin(float left, float top)
	{
		scoreLabelTextLeft = left;
		scoreLabelTextTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public void setClockLabelTextMargin(float left, float top)
	{
		clockLabelTextLeft = left;
		clockLabelTextTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public void setLocationCounterLabelTextMargin(float left, float top)
	{
		locationCounterLabelTextLeft = left;
		locationCounterLabelTextTop = top;
		requestLayout();
		postInvalidate();
	}
	
	/**
	 * Returns whichever view onFinishInflate bound, or null before it has run.
	 */
	public TextView getScoreTextView() {
		return scoreText;
	}
	
	public TextView getClockTextView() {
		return clockText;
	}
	
	public TextView getLocationCounterTextView() {
		return locationCounterText;
	}
	
	public TextView getScoreLabelTextView() {
		return scoreLabelText;
	}
	
	public TextView getClockLabelTextView() {
		return clockLabelText;
	}
	
	public TextView getLocationCounterLabelTextView() {
		return locationCounterLabelText;
	}
	
	@Override
	protected void onLayout(boolean layoutChanged, int l, int t, int w, int h)
	{
		// Children are laid out first, so the widths and heights read below are this pass's sizes,
		// and the margins set below are applied by a later layout pass.
		super.onLayout(layoutChanged, l, t, w, h);

		// Only positions the texts once a background is set
		if(background != null && backgroundImage != null)
		{
			// We compute a height ratio according to this basic image rule : w/h = W/H
			float scaledBackgroundWidth = backgroundImage.getWidth(); // image width (pixels)
			// Example: a 400x100 resource displayed 800 wide gives scaleX 2 and a scaled height of
			// 200. Intrinsic sizes must be positive for this to scale.
			scaleX = scaledBackgroundWidth/background.getIntrinsicWidth(); // width ratio (scaledImageWidth/resourceImageWidth)
			float scaledBackgroundHeight = background.getIntrinsicHeight()*scaleX; // image height (pixels)

			// Positions the score text
			RelativeLayout.LayoutParams scoreTextMarginParams = (RelativeLayout.LayoutParams) scoreText.getLayoutParams();
			// Unlike the bottom bars, no (getHeight()-scaledBackgroundHeight) offset is added, so
			// Top is measured from the layout's top edge. With left 0.25, top 0.5 and a 100x40
			// text: 0.25*800-50 = 150 and 0.5*200-20 = 80.
			scoreTextMarginParams.setMargins((int)(scoreTextLeft*scaledBackgroundWidth-scoreText.getWidth()/2),
					(int)(scoreTextTop*scaledBackgroundHeight-scoreText.getHeight()/2), 0, 0);
			
			// Positions the clock text
			RelativeLayout.LayoutParams clockTextMarginParams = (RelativeLayout.LayoutParams) clockText.getLayoutParams();
			// A text's width changes with its content, so the left margin shifts to keep the
			// centre fixed; getWidth()/2 is integer division, so a 61-pixel text uses 30.
			clockTextMarginParams.setMargins((int)(clockTextLeft*scaledBackgroundWidth-clockText.getWidth()/2),
					(int)(clockTextTop*scaledBackgroundHeight-clockText.getHeight()/2), 0, 0);
			
			// Positions the location counter text
			RelativeLayout.LayoutParams locationCounterTextMarginParams = (RelativeLayout.LayoutParams) locationCounterText.getLayoutParams();
			locationCounterTextMarginParams.setMargins((int)(locationCounterTextLeft*scaledBackgroundWidth-locationCounterText.getWidth()/2),
					(int)(locationCounterTextTop*scaledBackgroundHeight-locationCounterText.getHeight()/2), 0, 0);
			
			// Positions the score label text
			RelativeLayout.LayoutParams scoreLabelTextMarginParams = (RelativeLayout.LayoutParams) scoreLabelText.getLayoutParams();
			scoreLabelTextMarginParams.setMargins((int)(scoreLabelTextLeft*scaledBackgroundWidth-scoreLabelText.getWidth()/2),
					(int)(scoreLabelTextTop*scaledBackgroundHeight-scoreLabelText.getHeight()/2), 0, 0);
			
			// Positions the clock label text
			RelativeLayout.LayoutParams clockLabelTextMarginParams = (RelativeLayout.LayoutParams) clockLabelText.getLayoutParams();
			clockLabelTextMarginParams.setMargins((int)(clockLabelTextLeft*scaledBackgroundWidth-clockLabelText.getWidth()/2),
					(int)(clockLabelTextTop*scaledBackgroundHeight-clockLabelText.getHeight()/2), 0, 0);
			
			// Positions the location counter label text
			RelativeLayout.LayoutParams locationCounterLabelTextMarginParams = (RelativeLayout.LayoutParams) locationCounterLabelText.getLayoutParams();
			// Labels use the same rule as values, so each label sits on its own point independent
			// of its value's position.
			locationCounterLabelTextMarginParams.setMargins((int)(locationCounterLabelTextLeft*scaledBackgroundWidth-locationCounterLabelText.getWidth()/2),
					(int)(locationCounterLabelTextTop*scaledBackgroundHeight-locationCounterLabelText.getHeight()/2), 0, 0);
		}
	}
}
