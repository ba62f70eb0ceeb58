package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanbetor.defisgpto.R;

/**
 * Draws a ball inside a round arena over the background. It reuses background, backgroundImage and
 * scaleX from BaseSimpleHUD.
 */
public class WaitingGameSimpleHUD extends BaseSimpleHUD {

	// Included views
	private ImageView gpsStatusImage;
	
	// Configurable attributes
	protected Drawable ball;
	private float gpsStatusImageLeft = 0.0f;
	private float gpsStatusImageTop = 0.0f;
	protected float ballLeft = 0.0f;
	protected float ballTop = 0.0f;
	/**
	 * Arena centre is in fractions of the scaled background. arenaRadius is a fraction of its
	 * width on both axes.
	 */
	protected float arenaCenterLeft = 0.0f;
	protected float arenaCenterTop = 0.0f;
	protected float arenaRadius = 0.0f;
	
	public WaitingGameSimpleHUD(Context context) {
		super(context);
	}

	public WaitingGameSimpleHUD(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setBall(int d)
	{
		ball = getResources().getDrawable(d);
		// Bounds start at intrinsic size. onLayout, asked for here, rescales them by scaleX.
		ball.setBounds(0, 0, ball.getIntrinsicWidth(), ball.getIntrinsicHeight());
		requestLayout();
		postInvalidate();
	}
	
	/**
	 * Offsets in arena radii, -1 to 1 on each axis. Does not redraw; the ball moves on the next
	 * draw.
	 */
	public void setBallPosition(float left, float top) {
		ballLeft = left;
		ballTop = top;
	}
	
	public void setArena(float left, float top, float radius)
	{
		arenaCenterLeft = left;
		arenaCenterTop = top;
		arenaRadius = radius;
		postInvalidate();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the ball paints over them.
		super.dispatchDraw(canvas);
		
		// Draws the ball
		canvas.save();
		drawBall(canvas);
		canvas.restore();
	}
	
	private void drawBall(Canvas canvas) {
		if(ball == null || arenaRadius <= 0.0f)
		{
			return;
		}
		
		float scaledBackgroundHeight = background.getIntrinsicHeight()*scaleX; // image height (pixels)
		float scaledBackgroundWidth = backgroundImage.getWidth();
		// Leaves room for half the ball, so offset 1 keeps it inside. Example: width 720, radius
		// 0.2 gives 144. A 32 px ball gives 128, so its edge lands at 144.
		float realArenaRadius = arenaRadius*scaledBackgroundWidth-ball.getBounds().width()/2;

		// Moves to the arena center, then offsets the ball within the arena radius
		canvas.save();
		canvas.translate(arenaCenterLeft*scaledBackgroundWidth, arenaCenterTop*scaledBackgroundHeight+(getHeight()-scaledBackgroundHeight));
		canvas.translate(ballLeft*realArenaRadius-ball.getBounds().width()/2, ballTop*realArenaRadius-ball.getBounds().height()/2);
		ball.draw(canvas);
		canvas.restore();
	}
	
	@Override
	protected void onFinishInflate() {
		
		
		// Gps status image
		gpsStatusImage = (ImageView) findViewById(R.id.hud_gps_status);
		if(gpsStatusImage == null) {
			gpsStatusImage = new ImageView(getContext());
			gpsStatusImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			gpsStatusImage.setVisibility(View.GONE);
			addView(gpsStatusImage);
		}
		
		// The gps image is looked up and added before the superclass inflation step runs.
		super.onFinishInflate();
	}
	
	public void setGpsStatusImageMargin(float left, float top)
	{
		gpsStatusImageLeft = left;
		gpsStatusImageTop = top;
		requestLayout();
		postInvalidate();
	}
	
	public ImageView getGpsStatusImage() {
		return gpsStatusImage;
	}
	
	@Override
	protected void onLayout(boolean layoutChanged, int l, int t, int w, int h)
	{
		super.onLayout(layoutChanged, l, t, w, h);

		// We compute a height ratio according to this basic image rule : w/h = W/H
		float scaledBackgroundWidth = backgroundImage.getWidth(); // image width (pixels)
		float scaledBackgroundHeight = background.getIntrinsicHeight()*scaleX; // image height (pixels)
		
		// Positions the gps status image
		RelativeLayout.LayoutParams gpsStatusImageMarginParams = (RelativeLayout.LayoutParams) gpsStatusImage.getLayoutParams();
		setMargins(gpsStatusImageMarginParams, (int)(gpsStatusImageLeft*scaledBackgroundWidth-gpsStatusImage.getWidth()/2),
				(int)(gpsStatusImageTop*scaledBackgroundHeight+(getHeight()-scaledBackgroundHeight)-gpsStatusImage.getHeight()/2));
		
		// Resizes the ball and keeps its ratio, once setBall has given one
		if (ball != null) {
			ball.setBounds(0, 0, (int) (ball.getIntrinsicWidth()*scaleX), (int) (ball.getIntrinsicHeight()*scaleX));
		}
	}
}
