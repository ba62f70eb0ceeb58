/*
 * Draws a small compass radar. The radar has a text line with the compass point and the
 * whole-degree heading, a translucent disc, a field-of-view wedge centred on straight up and a
 * white border. It adds a red line toward the target heading and, when enabled, a red dot toward
 * the destination heading. Callers push headings through the setters, and setHeading only accepts
 * changes of more than one degree. Each onDraw first reads the display rotation; drawRadar then
 * moves the canvas origin to the disc centre, and drawTarget and drawDestination plot from that
 * origin, so they must run after it.
 */
package com.lanbetor.defisgpto.hud;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

public class CompassHUD extends View {

    /**
     * Fallback values for the radius, the field-of-view wedge angle in degrees and the heading
     * text size, used when the styled attributes leave them unset; the single-argument constructor
     * always uses them.
     */
    public static final float DEFAULT_FOV = 45f;
    public static final float DEFAULT_RADIUS = 45f;
    public static final float DEFAULT_TEXT_SIZE = 12f;

    // Display management
    protected boolean displayDestination = false;
    /**
     * Display rotation read at the start of each onDraw; drawTarget and drawDestination subtract
     * 90 degrees for each step of it (1, 2 or 3) so the markers stay aligned when the screen is
     * turned.
     */
    protected int rotation;

    // Model stuff
    protected float destinationHeading = 0.0f;
    protected float targetHeading      = 0.0f;
    /**
     * Last accepted device heading; drawRadar prints it and every marker angle is measured
     * relative to it.
     */
    protected float lastHeading        = 0.0f;

    // Graphics parameters
    protected float radius = DEFAULT_RADIUS;
    /**
     * Only copied into the paints by setColor; until then the echo and field-of-view paints keep
     * the blue resource colour with alpha 100.
     */
    protected int color    = Color.argb(100, 0, 0, 200);
    protected float fov  = DEFAULT_FOV;
    protected float textSize = DEFAULT_TEXT_SIZE;

    private final Paint targetPaint;
    private final Paint objectPaint;
    private final Paint echoPaint;
    private final Paint fovPaint;
    private final Paint borderPaint;
    private final Paint textPaint;

    public CompassHUD(Context context) {
        super(context);

        radius = DEFAULT_RADIUS;
        fov = DEFAULT_FOV;
        textSize = DEFAULT_TEXT_SIZE;

        Resources r = getResources();

        // Painting stuff
        // Red
        objectPaint = new Paint();
        objectPaint.setColor(r.getColor(R.color.red));
        objectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        objectPaint.setStrokeWidth(4f);
        objectPaint.setAntiAlias(true);

        // Red
        targetPaint = new Paint();
        targetPaint.setColor(r.getColor(R.color.red));
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(4f);
        targetPaint.setAntiAlias(true);

        // Blue
        fovPaint = new Paint();
        echoPaint = new Paint();

        echoPaint.setColor(r.getColor(R.color.blue));
        echoPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        echoPaint.setStrokeWidth(2f);
        echoPaint.setAlpha(100);
        echoPaint.setAntiAlias(true);

        fovPaint.setColor(r.getColor(R.color.blue));
        fovPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fovPaint.setStrokeWidth(2f);
        fovPaint.setAlpha(100);
        fovPaint.setAntiAlias(true);

        // White
        borderPaint = new Paint();
        borderPaint.setColor(r.getColor(R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);
        borderPaint.setAntiAlias(true);

        // White text
        textPaint = new Paint();
        textPaint.setColor(r.getColor(R.color.white));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(4f);
        textPaint.setAntiAlias(true);
        // drawRadar replaces this size with textSize before every text draw.
        textPaint.setTextSize(16f);
        textPaint.setShadowLayer(1, 0, 0, 0xFF000000);
    }

    public CompassHUD(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompassHUD);
        // Attributes are read by index from the CompassHUD styleable, falling back to the
        // defaults; getDimension returns pixels after converting the declared unit.
        radius = a.getDimension(1, DEFAULT_RADIUS);
        fov = a.getFloat(2, DEFAULT_FOV);
        textSize = a.getDimension(0, DEFAULT_TEXT_SIZE);
        // Recycling returns the TypedArray to the pool, so it must not be read after this.
        a.recycle();

        Resources r = getResources();

        // Painting stuff
        // Red
        objectPaint = new Paint();
        objectPaint.setColor(r.getColor(R.color.red));
        objectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        objectPaint.setStrokeWidth(4f);
        objectPaint.setAntiAlias(true);

        // Red
        targetPaint = new Paint();
        targetPaint.setColor(r.getColor(R.color.red));
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(4f);
        targetPaint.setAntiAlias(true);

        // Blue
        fovPaint = new Paint();
        echoPaint = new Paint();

        echoPaint.setColor(r.getColor(R.color.blue));
        echoPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        echoPaint.setStrokeWidth(2f);
        echoPaint.setAlpha(100);
        echoPaint.setAntiAlias(true);
        
        fovPaint.setColor(r.getColor(R.color.blue));
        fovPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fovPaint.setStrokeWidth(2f);
        fovPaint.setAlpha(100);
        fovPaint.setAntiAlias(true);

        // White
        borderPaint = new Paint();
        borderPaint.setColor(r.getColor(R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);
        borderPaint.setAntiAlias(true);

        // White text
        textPaint = new Paint();
        textPaint.setColor(r.getColor(R.color.white));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(4f);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(16f);
        textPaint.setShadowLayer(1, 0, 0, 0xFF000000);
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
        // The remainder alone can exceed half a turn, so it is folded to the shorter arc: going
        // from 359 to 1 gives a remainder of 358, folded to 2, which passes the one-degree
        // threshold.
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
        // No redraw is requested here, so the new value shows on the next invalidation.
        targetHeading = heading;
    }
    
    /**
     * Sets the new destination heading.
     * 
     * @param   heading
     */
    public void setDestinationHeading(float heading) {
        destinationHeading = heading;
    }
    
    /**
     * Sets the display of destination heading
     * 
     * @param   display
     */
    public void setDisplayDestination(boolean display) {
        displayDestination = display;
    }
    
    /**
     * @return  if destination is currently displayed on the mini-map
     */
    public boolean getDisplayDestination() {
        return displayDestination;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Smart device orientation
        canvas.save();
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        rotation = -1;
        // Querying the rotation on every draw keeps the markers correct after the screen turns
        // without any listener; getRotation is used where the API level supports it and the older
        // getOrientation otherwise.
        if (ApiFeatures.getInstance().getApiLevel() >= Build.VERSION_CODES.FROYO)
            rotation = display.getRotation();
        else
            rotation = display.getOrientation();

        // Order matters: drawRadar leaves the canvas translated to the disc centre, which the
        // marker methods use as their origin, and the save and restore around them undo that
        // translation.
        drawRadar(canvas);
        drawTarget(canvas);

        if (displayDestination) {
          drawDestination(canvas);
        }

        canvas.restore();
    }

    private void drawRadar(Canvas canvas) {
        int heading = (int)lastHeading;
        // Adding 360 brings headings between -360 and 0 into the positive range before the modulo,
        // e.g. -30 becomes 330.
        heading = Math.abs(heading + 360) % 360;

        String infoAngle = "";
        // Sectors are 22.5 degrees wide and run 0..15. For example, 45 gives sector 2 (NE), 330
        // gives 14 (NW) and 359 gives 15 (N).
        int sector = (int) (heading / (360f / 16));
        
        // Display a text information about the current orientation
        if (sector < 1)
            infoAngle = infoAngle + "N - ";
        else if (sector < 3)
            infoAngle = infoAngle + "NE - ";
        else if (sector < 5)
            infoAngle = infoAngle + "E - ";
        else if (sector < 7)
            infoAngle = infoAngle + "SE - ";
        else if (sector < 9)
            infoAngle = infoAngle + "S - ";
        else if (sector < 11)
            infoAngle = infoAngle + "SW - ";
        else if (sector < 13)
            infoAngle = infoAngle + "W - ";
        else if (sector < 15)
            infoAngle = infoAngle + "NW - ";
        else if (sector >= 15)
            infoAngle = infoAngle + "N - ";
        
        // The number shown is the raw heading cut to an integer, not the normalised value used to
        // pick the sector.
        infoAngle = infoAngle + (int) lastHeading + "°";
        
        canvas.translate(0, 0);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text is centred at x = radius with its baseline at y = textSize, which puts it above
        // the disc and close to the disc's centre line, since the disc sits a further 5 px to the
        // right.
        canvas.drawText(infoAngle, radius, textSize, textPaint);
        
        // Moves below the text line with a 5 px margin, then on to the disc centre; with radius 45
        // and text size 12 the centre ends at (50, 62).
        canvas.translate(5, 5 + textSize);
        canvas.translate(radius, radius);
                
        // Draw the radar (background, scan area, borders, vision cone)
        canvas.drawCircle(0, 0, radius, echoPaint);
        
        RectF oval = new RectF(-radius, -radius, radius, radius);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 is straight up; with fov 45
        // the wedge runs from -112.5 to -67.5 degrees.
        canvas.drawArc(oval, -90 - (fov/2), fov, true, fovPaint);
        // A full sweep drawn with the stroke-only white paint outlines the disc.
        canvas.drawArc(oval, -90, 360, true, borderPaint);
    }

    private void drawTarget(Canvas canvas) {
        // Manage orientation
        float angle = (targetHeading - lastHeading) % 360;
        // The angle is relative to the current heading, so a target straight ahead points up, and
        // each rotation step takes off a quarter turn; Java's % keeps the sign, so the angle can
        // be negative, which sin and cos accept.
        if (rotation == 1) {
            angle = angle - 90;
        } else if (rotation == 2) {
            angle = angle - 180;
        } else if (rotation == 3) {
            angle = angle - 270;
        }
        
        float angleR = (float) Math.toRadians(angle);
        // Converts to screen coordinates where y grows downward: 0 degrees gives (0, -radius) at
        // the top and 90 gives (radius, 0) on the right.
        float x = (float) (Math.sin(angleR) * radius);
        float y = (float) (-Math.cos(angleR) * radius);
        
        canvas.drawLine(0, 0, x, y, targetPaint);
    }
    
    private void drawDestination(Canvas canvas) {
        // Manage orientation
        float angle = (destinationHeading - lastHeading) % 360;
        // Same rotation compensation as drawTarget; the destination is drawn as a 3 px dot on the
        // rim instead of a line.
        if (rotation == 1) {
            angle = angle - 90;
        } else if (rotation == 2) {
            angle = angle - 180;
        } else if (rotation == 3) {
            angle = angle - 270;
        }
        
        float angleR = (float) Math.toRadians(angle);
        float x = (float) (Math.sin(angleR) * radius);
        float y = (float) (-Math.cos(angleR) * radius);

        canvas.drawCircle(x, y, 3.0f, targetPaint);
    }
    
    private void drawElement(Canvas canvas, Drawable element, Point pt, int realWidth, int realHeight) {
        canvas.save();
        canvas.translate((float)(pt.x + realWidth), (float)(pt.y + realHeight));
        element.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // Radar diameter plus margins, with the heading text above it
        int width = getPaddingLeft();
        int height = getPaddingTop();

        // The width is the disc diameter plus 5 px on each side, and the height also holds the
        // heading text and a 5 px gap; with radius 45, text size 12 and no padding the view asks
        // for 100 by 117.
        width += 2 * (radius + 5);
        height += textSize + 5 + 2 * (radius + 5);

        // resolveSize keeps this size unless the parent's spec is exact or caps it lower.
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        // Sets the final measured dimension for this view
        setMeasuredDimension(width, height);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        // No relayout or redraw is requested, so a new radius shows only once the view is next
        // measured and drawn.
        this.radius = radius;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // The radar's field of view and echoes take the colour
        fovPaint.setColor(color);
        echoPaint.setColor(color);
    }

    public float getFOV() {
        return fov;
    }

    public void setFOV(float fov) {
        // drawRadar reads this on the next draw, and nothing is invalidated here.
        this.fov = fov;
    }
}
