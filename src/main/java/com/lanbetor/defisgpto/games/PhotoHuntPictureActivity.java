package com.lanbetor.defisgpto.games;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.lanbetor.defisgpto.BaseActivity;
import com.lanbetor.defisgpto.ManipulableImageView;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.util.DrawableUtils;

import java.io.File;

/**
 * Activity used to display a picture of a location for the photo hunt game
 */
public class PhotoHuntPictureActivity extends BaseActivity {
	protected static final String TAG = PhotoHuntPictureActivity.class.getSimpleName();

	private final Handler handler = new Handler();

	private String picture;
	private ManipulableImageView ivPicture;
	private ImageButton btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photohunt_picture);

		// Check if we need to force full screen
		if(forceForegroundEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Intent data = getIntent();
		// In this activity "extra_location" carries an image file path string, not a
		// ParcelGameLocation.
		if(data != null && (data.getStringExtra("extra_location") != null)) {
			picture = data.getStringExtra("extra_location");
			ivPicture = (ManipulableImageView)findViewById(R.id.iv_picture);
			btnBack = (ImageButton)findViewById(R.id.btn_back);

			// decodeFile returns null for a missing or undecodable file; the view then stays
			// empty, but the delayed zoom below is still posted.
			Bitmap pic = BitmapFactory.decodeFile(picture);
			if(pic != null) {
				ivPicture.requestLayout();
				ivPicture.setDrawable(new BitmapDrawable(getResources(), pic));
			}

			// Zoom the picture in automatically after a short delay
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 500 ms after onCreate through the Handler, whether or not a bitmap was
					// set, and zooms to a fixed factor of 3.
					ivPicture.setScaleFactor(3.0f);
				}
			}, 500);

			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
			
			// Custom theme support
			System.gc();
			if(currentUser != null) {
				// Same theme directory rule as the found screen, but only the back button is
				// themed here.
				if(!currentUser.getTheme().equals("") && new File(currentUser.getTheme()).exists()) {
					File backNormal = new File(currentUser.getTheme(), "btn_intro_back_green.png");
					File backPressed = new File(currentUser.getTheme(), "btn_intro_back_red.png");
					
					DrawableUtils.setStates(btnBack, backNormal.getAbsolutePath(), backPressed.getAbsolutePath());
				}
			}
		} else {
			Log.d(TAG, "onCreate(): No picture provided");
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Overridden method to disable the activity search request
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Helper method to check if we should force the activity in full screen
	 * @return true if full screen is forced
	 */
	public boolean forceForegroundEnabled() {
		// This activity never loads preferences itself, so full screen is forced only if
		// BaseActivity has set them; otherwise this returns false.
		return (preferences != null) ? preferences.getBoolean(getString(R.string.key_force_foreground), false) : false;
	}
}
