package com.lanbetor.defisgpto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A picture that the player drags with one finger and pinches with two once zoomed, or that a layer
 * of colour covers until the finger scratches it off.
 */
public class ManipulableImageView extends ImageView {

	/**
	 * Told how much of the picture is scratched off.
	 */
	public interface ScratchListener {
		/**
		 * @param previousPercent
		 *            the share scratched off before, from 0 to 100
		 * @param newPercent
		 *            the share scratched off now
		 */
		void onScratchProgress(ManipulableImageView view, float previousPercent, float newPercent);
	}

	private final Paint clearPaint = new Paint();
	private ScratchListener scratchListener;
	private ScratchMatrix scratchMatrix;
	private Region cleanRegion = new Region();
	private boolean scratchEnabled = false;
	private int scratchColor;
	private int brushSize;
	/** The covering layer, made again from the clean region when needed */
	private Bitmap cover;
	private float scaleFactor = 1;
	/** Where the fingers were last: their centre and their spread */
	private float lastX, lastY, lastSpan;

	public ManipulableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Shows the picture, or none with null. The scratch state stays as it is.
	 */
	public void setDrawable(Drawable drawable) {
		setImageDrawable(drawable);
		if (scaleFactor != 1) {
			setScaleFactor(scaleFactor);
		}
	}

	/**
	 * Zooms the picture, fitted in the view, by this factor around the view's centre.
	 */
	public void setScaleFactor(float factor) {
		scaleFactor = factor;
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
			return;
		}
		float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		Matrix matrix = new Matrix();
		matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth()) / 2f,
				(getHeight() - drawable.getIntrinsicHeight()) / 2f);
		matrix.postScale(fit * factor, fit * factor, getWidth() / 2f, getHeight() / 2f);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	/**
	 * Covers the picture with a layer of the colour, which a finger scratches off in squares of the
	 * given size in pixels.
	 */
	public void initScratch(int color, int size) {
		scratchEnabled = true;
		scratchColor = color;
		brushSize = size;
		if (scratchMatrix == null) {
			scratchMatrix = new ScratchMatrix();
		}
		cover = null;
		invalidate();
	}

	public void setScratchListener(ScratchListener listener) {
		scratchListener = listener;
	}

	/**
	 * @return how much is scratched off
	 */
	public ScratchMatrix getScratchMatrix() {
		return scratchMatrix;
	}

	/**
	 * Takes over how much is scratched off, nothing with null; the listener is not told.
	 */
	public void setScratchMatrix(ScratchMatrix matrix) {
		scratchMatrix = matrix != null ? matrix : new ScratchMatrix();
	}

	/**
	 * @return the area scratched off, in the view's pixels
	 */
	public Region getCleanRegion() {
		return cleanRegion;
	}

	/**
	 * Takes over the area scratched off, nothing with null.
	 */
	public void setCleanRegion(Region region) {
		cleanRegion = region != null ? region : new Region();
		cover = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (scratchEnabled && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			scratch((int) event.getX(), (int) event.getY());
			return true;
		}
		if (scratchEnabled || getScaleType() != ScaleType.MATRIX) {
			return super.onTouchEvent(event);
		}
		// The fingers that stay on the picture: their centre drags it, their spread zooms it
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int fingers = 0;
		float x = 0, y = 0, span = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				x += event.getX(i);
				y += event.getY(i);
				fingers++;
			}
		}
		x /= fingers;
		y /= fingers;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				span += Math.hypot(event.getX(i) - x, event.getY(i) - y) / fingers;
			}
		}
		if (action == MotionEvent.ACTION_MOVE) {
			Matrix matrix = new Matrix(getImageMatrix());
			matrix.postTranslate(x - lastX, y - lastY);
			if (fingers > 1 && lastSpan > 0) {
				matrix.postScale(span / lastSpan, span / lastSpan, x, y);
			}
			setImageMatrix(matrix);
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		return true;
	}

	private void scratch(int x, int y) {
		Rect square = new Rect(x - brushSize / 2, y - brushSize / 2, x + brushSize / 2, y + brushSize / 2);
		cleanRegion.op(square, Region.Op.UNION);
		if (cover != null) {
			new Canvas(cover).drawRect(square, clearPaint);
		}
		float previousPercent = scratchMatrix.getPercent();
		for (int column = 0; column < ScratchMatrix.COLUMNS; column++) {
			for (int row = 0; row < ScratchMatrix.ROWS; row++) {
				if (cleanRegion.contains((2 * column + 1) * getWidth() / (2 * ScratchMatrix.COLUMNS),
						(2 * row + 1) * getHeight() / (2 * ScratchMatrix.ROWS))) {
					scratchMatrix.clean(column, row);
				}
			}
		}
		float newPercent = scratchMatrix.getPercent();
		if (scratchListener != null && newPercent != previousPercent) {
			scratchListener.onScratchProgress(this, previousPercent, newPercent);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (scratchEnabled && getWidth() > 0 && getHeight() > 0) {
			if (cover == null) {
				cover = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas coverCanvas = new Canvas(cover);
				coverCanvas.drawColor(scratchColor);
				coverCanvas.drawPath(cleanRegion.getBoundaryPath(), clearPaint);
			}
			canvas.drawBitmap(cover, 0, 0, null);
		}
	}
}
