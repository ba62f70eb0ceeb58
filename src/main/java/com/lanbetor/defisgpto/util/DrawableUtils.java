package com.lanbetor.defisgpto.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Builds drawables from image files, such as those of a client's theme.
 */
public class DrawableUtils {

	/**
	 * Shows the view with the first image, and the second while it is pressed.
	 */
	public static void setStates(View view, String normalPath, String pressedPath) {
		setStates(view, normalPath, pressedPath, normalPath);
	}

	/**
	 * Shows the view with the first image, the second while it is pressed and the third while it is
	 * disabled. An image view gets them as its image, any other view as its background.
	 */
	public static void setStates(View view, String normalPath, String pressedPath, String disabledPath) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_enabled }, Drawable.createFromPath(disabledPath));
		states.addState(new int[] { android.R.attr.state_pressed }, Drawable.createFromPath(pressedPath));
		states.addState(new int[] {}, Drawable.createFromPath(normalPath));
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(states);
		} else {
			view.setBackgroundDrawable(states);
		}
	}
}
