/*
 * Draws a ball on top of the map HUD, inside a circular arena whose center and radius are given as
 * fractions of the background image's size. setBall and setArena set the drawable and arena,
 * setBallPosition moves the ball, and dispatchDraw paints the ball after the children so it covers
 * the background and texts.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class BalanceMapHUD extends BaseMapHUD 
{

	// Drawable
	protected Drawable ball;
	
	// HUD dynamic parameters
	protected float ballLeft = 0;
	protected float ballTop = 0;
	protected float arenaCenterLeft = 0;
	protected float arenaCenterTop = 0;
	protected float arenaRadius = 0;
	
    public BalanceMapHUD(Context context) 
    {
        super(context);
    }

    public BalanceMapHUD(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
	public void setBall(int resId)
	{
		ball = getResources().getDrawable(resId);
		ball.setBounds(0, 0, ball.getIntrinsicWidth(), ball.getIntrinsicHeight());
		postInvalidate();
	}
	
	/**
	 * Both values are fractions of the arena radius, from -1 to 1 up to the rim. Nothing is
	 * invalidated here, so the caller must invalidate to show the move.
	 */
	public void setBallPosition(float left, float top)
	{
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
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		// Draw ball
        canvas.save();
        drawBall(canvas);
        canvas.restore();        
	}
	
	private void drawBall(Canvas canvas)
	{
		if ((ball == null) || (arenaRadius <= 0))
		{
			return;
		}
		
		// Calc ball position
		float backHeight = background.getIntrinsicHeight() * scaleX;
		float backWidth = backgroundImage.getWidth();
		// For example, radius 0.261, width 1000 px and a ball 80 px wide give ballDist 221.
		// ballLeft 1 then shifts 181 px, so the ball's right edge lands on the rim at 261.
		float ballDist = arenaRadius * backWidth - ball.getBounds().width() / 2; // shift of 1/2 ball width for the origin at the ball center.
				
		canvas.save();

		// Translate to arena center
		canvas.translate(arenaCenterLeft * backWidth,
				  				   arenaCenterTop * backHeight + (getHeight() - backHeight));
		// Translate to ball position relative to arena center
		canvas.translate(ballLeft * ballDist - ball.getBounds().width() / 2,
						 		   ballTop * ballDist - ball.getBounds().height() / 2);
		
		ball.draw(canvas);
        
        canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// super.onLayout recomputes scaleX from the background's current width, so the ball is
		// resized with that new scale here.
		super.onLayout(changed, l, t, r, b);
		
		// Update ball size
		ball.setBounds(0, 0, (int)(ball.getIntrinsicWidth() * scaleX), (int)(ball.getIntrinsicHeight() * scaleX));
	}
}
