/*
 * Shows the screen reached once a photo hunt location has been found. onCreate reads a
 * ParcelGameLocation from the launching intent, shows its "description" parameter and wires the
 * share, back and picture buttons to onClick. If the intent has no location, the activity returns
 * RESULT_OK and closes at once, and the listeners are never set, so onClick only runs with a
 * location. When the current user's theme names an existing directory, the default images are
 * swapped for PNG files read from it. The picture button passes the location's "picture" parameter
 * to PhotoHuntPictureActivity, which decodes that string as a file path.
 */
package com.lanbetor.defisgpto.games;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetor.defisgpto.BaseActivity;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.ShareDialogBuilder;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.util.DrawableUtils;

import java.io.File;

/**
 * Activity displayed when specific location has been found.
 */
public class PhotoHuntFoundActivity extends BaseActivity implements View.OnClickListener{
	protected static final String TAG = PhotoHuntFoundActivity.class.getSimpleName();
	
	/**
	 * Set only when the intent supplies it, and read by onClick for the share text and the picture
	 * parameter.
	 */
	private ParcelGameLocation location;
	
	private TextView tvBubble;
	private TextView tvDescription;
	
	private Typeface customFont = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photohunt_found);
		
		// preferences comes from BaseActivity and is loaded here if still null, so
		// forceForegroundEnabled can read the full-screen setting.
		if(preferences == null) {
			preferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		}

		// Check if we need to force full screen
		if(forceForegroundEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		Intent data = getIntent();

		customFont = Typeface.createFromAsset(getAssets(),"fonts/badabb.ttf");
		tvBubble = (TextView) findViewById(R.id.tvBubble);
		tvBubble.setTypeface(customFont);
		
		if(data != null && data.getParcelableExtra("extra_location") != null) {
			location = (ParcelGameLocation)data.getParcelableExtra("extra_location");
			// Kept when no parameter has the key "description". The break means the first match
			// wins: for params [title, description=A, description=B] the text is A.
			String description = getString(R.string.unknown);
	        for(ParcelGameLocationParam p: location.getParams()) {
		    	if(p.getKey().equals("description")) {
		    		description = p.getValue();
		    		break;
		    	}
		    }
	        tvDescription = (TextView) findViewById(R.id.tvDescription);
	        tvDescription.setText(description);
	        findViewById(R.id.btn_share).setOnClickListener(this);
	        findViewById(R.id.btn_back).setOnClickListener(this);
	        findViewById(R.id.btn_picture).setOnClickListener(this);

	        // Custom theme support
			if(currentUser != null) {
				// Theming applies only when the theme path is non-empty and exists on disk;
				// otherwise the layout's own drawables stay.
				if(!currentUser.getTheme().equals("") && new File(currentUser.getTheme()).exists()) {
					// Remove first the current drawables
					findViewById(R.id.found_interface).setBackgroundDrawable(null);
					((ImageView)findViewById(R.id.background)).setImageDrawable(null);
					// Defaults are cleared before the themed images are decoded, so two sets of
					// images are not held in memory at the same time.
					findViewById(R.id.tvBubble).setBackgroundDrawable(null);
					((ImageView)findViewById(R.id.iv_character)).setImageDrawable(null);
					
					// Then force GC call to keep memory usage down
					System.gc();
					
					// Every themed image is resolved by fixed file name inside the theme
					// directory. Drawable.createFromPath returns null for a file it cannot decode,
					// so that view is left with no image.
					File interfaceBackground = new File(currentUser.getTheme(), "photohunt_game_bg.png");
					File background = new File(currentUser.getTheme(), "photohunt_found_interface_hud.png");
					File leftBubble = new File(currentUser.getTheme(), "bubble_left.png");
					File rightAdventurer = new File(currentUser.getTheme(), "game_adventurer_right.png");
					
					File shareNormal = new File(currentUser.getTheme(), "btn_photohunt_share_green.png");
					File sharePressed = new File(currentUser.getTheme(), "btn_photohunt_share_red.png");
					File pictureNormal = new File(currentUser.getTheme(), "btn_picture_green.png");
					File picturePressed = new File(currentUser.getTheme(), "btn_picture_red.png");
					File continueNormal = new File(currentUser.getTheme(), "btn_photohunt_continue_green.png");
					File continuePressed = new File(currentUser.getTheme(), "btn_photohunt_continue_red.png");
					
					findViewById(R.id.found_interface).setBackgroundDrawable(Drawable.createFromPath(interfaceBackground.getAbsolutePath()));
					((ImageView)findViewById(R.id.background)).setImageDrawable(Drawable.createFromPath(background.getAbsolutePath()));
					
					// Each button gets its normal and pressed image paths from the theme
					// directory.
					DrawableUtils.setStates(findViewById(R.id.btn_share), shareNormal.getAbsolutePath(), sharePressed.getAbsolutePath());
					DrawableUtils.setStates(findViewById(R.id.btn_picture), pictureNormal.getAbsolutePath(), picturePressed.getAbsolutePath());
					DrawableUtils.setStates(findViewById(R.id.btn_back), continueNormal.getAbsolutePath(), continuePressed.getAbsolutePath());
					findViewById(R.id.tvBubble).setBackgroundDrawable(Drawable.createFromPath(leftBubble.getAbsolutePath()));
					((ImageView)findViewById(R.id.iv_character)).setImageDrawable(Drawable.createFromPath(rightAdventurer.getAbsolutePath()));
				}
			}
	        
		} else {
			Log.d(TAG, "onCreate(): No location provided");
			// A missing location also ends with RESULT_OK, so the caller cannot tell this case
			// apart from a normal return.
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
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_share:
			ShareDialogBuilder builder = new ShareDialogBuilder(this);
			// The share text fills the template with the location's name and the app name.
			builder.showShareDialog(getString(R.string.app_name), getString(R.string.share_photohunt_found_location_template, location.getName(), getString(R.string.app_name)));
			break;
		case R.id.btn_picture:
			Intent intent = new Intent(PhotoHuntFoundActivity.this, PhotoHuntPictureActivity.class);
			// Stays null if no parameter has the key "picture". PhotoHuntPictureActivity then
			// finds no string extra and finishes at once with RESULT_OK.
			String picture = null;
	        for(ParcelGameLocationParam param: location.getParams()) {
		    	if(param.getKey().equals("picture")) {
		    		picture = param.getValue();
		    		break;
		    	}
		    }
	        intent.putExtra("extra_location", picture);
			// Request code 6 tags the result that comes back from the picture screen.
			startActivityForResult(intent, 6);
			break;
		}
	}
	
	/**
	 * Helper method to check if we should force the activity in full screen
	 * @return true if full screen is forced
	 */
	public boolean forceForegroundEnabled() {
		// Returns false when preferences is null or the key has never been stored.
		return (preferences != null) ? preferences.getBoolean(getString(R.string.key_force_foreground), false) : false;
	}
}
