/*
 * Keeps a back button and a send button centred on fixed points of a background image that scales
 * with the screen width. After inflation the three children come from the XML or are added hidden,
 * so the fields are filled. Callers choose a background and give each button's centre as width and
 * height fractions of the image; the setters request a layout, and onLayout converts those
 * fractions into top-left margins using the image's displayed width and aspect ratio.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanbetor.defisgpto.R;

public class ScoreBottomBarHUD extends RelativeLayout {

	// Included views
	private ImageView backgroundImage;
	protected ImageButton backButton;
	protected Button sendButton;
	
	// Configurable attributes
	private Drawable background;
	/**
	 * Fractions of the scaled background where the centre goes; top counts from the image's top
	 * edge, not the layout's.
	 */
	protected float backButtonLeft = 0.0f;
	protected float backButtonTop = 0.0f;
	protected float sendButtonLeft = 0.0f;
	protected float sendButtonTop = 0.0f;
	
	// Computed stuff
	private float scaleX = 1.0f; // ratio from the resources coordinate computed during onLayout
	
	public ScoreBottomBarHUD(Context context) {
		super(context);
	}

	/**
	 * Inflation path: the framework calls onFinishInflate on views built from XML, so instances
	 * made with the one-argument constructor are not given their child fields.
	 */
	public ScoreBottomBarHUD(Context context, AttributeSet attrs)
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
		
		// Send button
		sendButton = (Button) findViewById(R.id.hud_btn_send);
		// sendButton is a plain Button, unlike the back button, so an XML view with this id must
		// be a Button or a subclass of it or the cast throws.
		if(sendButton == null) {
			sendButton = new Button(getContext());
			sendButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			sendButton.setVisibility(View.GONE);
			addView(sendButton);
		}
	}

	public void setBackground(int r)
	{
		// Ignored until onFinishInflate has set backgroundImage.
		if(backgroundImage != null)
		{
			background = getResources().getDrawable(r);
			backgroundImage.setImageDrawable(background);
			requestLayout();
			postInvalidate();
		}
	}
	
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
	
	public void setSendButtonMargin(float left, float top)
	{
		sendButtonLeft = left;
		sendButtonTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public Button getSendButton() {
		return sendButton;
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
			// The scale keeps the resource's aspect ratio: 320x80 shown 640 wide gives scaleX 2
			// and a height of 160.
			scaleX = scaledBackgroundWidth/background.getIntrinsicWidth(); // width ratio (scaledImageWidth/resourceImageWidth)
			float scaledBackgroundHeight = background.getIntrinsicHeight()*scaleX; // image height (pixels)

			// Positions the send button
			RelativeLayout.LayoutParams sendButtonMargin = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
			// Example, layout 500 high, send at left 0.5, top 0.25, button 120x48: left 0.5*640-60
			// = 260, top 0.25*160+(500-160)-24 = 356; the middle term moves the origin down to the
			// image's top, which the formula puts at the layout's bottom minus the scaled height.
			sendButtonMargin.setMargins((int)(sendButtonLeft*scaledBackgroundWidth-sendButton.getWidth()/2),
					(int)(sendButtonTop*scaledBackgroundHeight+(getHeight()-scaledBackgroundHeight)-sendButton.getHeight()/2), 0, 0);
			
			// Positions the back button
			RelativeLayout.LayoutParams backButtonMargin = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
			backButtonMargin.setMargins((int)(backButtonLeft*scaledBackgroundWidth-backButton.getWidth()/2),
					(int)(backButtonTop*scaledBackgroundHeight+(getHeight()-scaledBackgroundHeight)-backButton.getHeight()/2), 0, 0);
		}
	}
}
