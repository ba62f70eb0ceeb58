/*
 * Pins a back button and a refresh button to chosen points on a background image, so they stay
 * over the same spots of the artwork at any width. onFinishInflate binds the three children from
 * the inflated XML or adds hidden views in their place. Callers then set a background resource and
 * give each button's point as fractions of the image; the setters request a layout, and onLayout
 * turns the fractions into top-left margins from the image's displayed size.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanbetor.defisgpto.R;

public class RankingBottomBarHUD extends RelativeLayout {

	// Included views
	private ImageView backgroundImage;
	protected ImageButton backButton;
	protected ImageButton refreshButton;
	
	// Configurable attributes
	private Drawable background;
	/**
	 * Button centre as fractions of the scaled background: left of its width, top of its height
	 * measured from the image's top edge; the default 0 puts the centre on that top-left corner.
	 */
	protected float backButtonLeft = 0.0f;
	protected float backButtonTop = 0.0f;
	protected float refreshButtonLeft = 0.0f;
	protected float refreshButtonTop = 0.0f;
	
	// Computed stuff
	private float scaleX = 1.0f; // ratio from the resources coordinate computed during onLayout
	
	public RankingBottomBarHUD(Context context) {
		super(context);
	}

	public RankingBottomBarHUD(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Background
		backgroundImage = (ImageView) findViewById(R.id.hud_background);
		
		// Default implementation if none found
		if(backgroundImage == null) {
			// Hidden view added so the field is not null after inflation while nothing extra shows
			// on screen.
			backgroundImage = new ImageView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			backgroundImage.setLayoutParams(params);
			backgroundImage.setAdjustViewBounds(true); // no distortion
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY); // image will scale to fit the bounds of the view
			backgroundImage.setVisibility(View.GONE);
			addView(backgroundImage);
		}
		
		// Back button
		backButton = (ImageButton) findViewById(R.id.hud_btn_back);
		if(backButton == null) {
			backButton = new ImageButton(getContext());
			backButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			backButton.setVisibility(View.GONE);
			addView(backButton);
		}
		
		// Refresh button
		refreshButton = (ImageButton) findViewById(R.id.hud_btn_refresh);
		if(refreshButton == null) {
			refreshButton = new ImageButton(getContext());
			refreshButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			refreshButton.setVisibility(View.GONE);
			addView(refreshButton);
		}
	}

	public void setBackground(int r)
	{
		// Before onFinishInflate runs the image is null, so the call is dropped and background
		// stays unset.
		if(backgroundImage != null)
		{
			background = getResources().getDrawable(r);
			backgroundImage.setImageDrawable(background);
			requestLayout();
			postInvalidate();
		}
	}
	
	/**
	 * No range check; the values only matter once a background is set, and requestLayout makes
	 * onLayout apply them.
	 */
	public void setBackButtonMargin(float left, float top)
	{
		backButtonLeft = left;
		backButtonTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public ImageButton getBackButton() {
		return backButton;
	}
	
	public void setRefreshButtonMargin(float left, float top)
	{
		refreshButtonLeft = left;
		refreshButtonTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public ImageButton getRefreshButton() {
		return refreshButton;
	}
	
	@Override
	protected void onLayout(boolean layoutChanged, int l, int t, int w, int h)
	{
		super.onLayout(layoutChanged, l, t, w, h);

		// Only positions the buttons once a background is set
		if(background != null && backgroundImage != null)
		{
			// We compute a height ratio according to this basic image rule : w/h = W/H
			float scaledBackgroundWidth = backgroundImage.getWidth(); // image width (pixels)
			// A 480x120 resource shown 720 wide gives scaleX 1.5 and scaled height 180, keeping
			// the aspect ratio.
			scaleX = scaledBackgroundWidth/background.getIntrinsicWidth(); // width ratio (scaledImageWidth/resourceImageWidth)
			float scaledBackgroundHeight = background.getIntrinsicHeight()*scaleX; // image height (pixels)

			// Positions the refresh button
			RelativeLayout.LayoutParams refreshButtonMargin = (RelativeLayout.LayoutParams) refreshButton.getLayoutParams();
			// Centres the button on its point, taking the image's bottom edge as the layout's
			// bottom edge: layout 800 high, left 0.9, top 0.5 and a 60x60 button give 0.9*720-30 =
			// 618 and 0.5*180+(800-180)-30 = 680. These margins are read by a later layout pass,
			// not the one just run.
			refreshButtonMargin.setMargins((int)(refreshButtonLeft*scaledBackgroundWidth-refreshButton.getWidth()/2),
					(int)(refreshButtonTop*scaledBackgroundHeight+(getHeight()-scaledBackgroundHeight)-refreshButton.getHeight()/2), 0, 0);
			
			// Positions the back button
			RelativeLayout.LayoutParams backButtonMargin = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
			backButtonMargin.setMargins((int)(backButtonLeft*scaledBackgroundWidth-backButton.getWidth()/2),
					(int)(backButtonTop*scaledBackgroundHeight+(getHeight()-scaledBackgroundHeight)-backButton.getHeight()/2), 0, 0);
		}
	}
}
