/*
 * Shows a finished game's time, location count and score, takes an optional player name and email,
 * and posts the result to the game server as a form. A tap on send validates the email field,
 * copies name and email into the score, remembers them in preferences and starts a worker thread.
 * The worker holds a wake lock, asks the UI handler for a progress dialog, runs the HTTP request
 * and parses the reply three times from one buffered body. On a usable reply it opens
 * RankingActivity and closes this screen; on any failure it posts an error message that the
 * handler shows as a dialog. The handler is the only place dialogs are created or dismissed, and
 * the worker reaches the UI only through its numbered messages.
 */
package com.lanbetor.defisgpto.games;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetor.defisgpto.BaseActivity;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.SaxScoreParser;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.util.DrawableUtils;
import com.lanbetor.defisgpto.util.HttpUtils;
import com.lanbetor.defisgpto.util.SystemUtils;
import com.lanbetor.defisgpto.util.api.ApiFeatures;
import com.lanbetor.defisgpto.util.validation.SimpleEmailValidator;
import com.lanbetor.defisgpto.util.validation.ValidationResult;
import com.lanbetor.defisgpto.util.validation.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles its own two buttons as their click listener, so onClick tells them apart by view id.
 */
public class ScoreActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = ScoreActivity.class.getSimpleName();

	private TextView tvTime;
	private TextView tvLocations;
	private TextView tvScore;
	/**
	 * Holds at most one live progress dialog; each handler case dismisses the current one before
	 * replacing it or showing an alert, so dialogs never stack.
	 */
	private ProgressDialog progression;

	/**
	 * Worker thread for the current send, kept so a new send or onDestroy can interrupt it.
	 */
	private Thread refreshThread = null;
	/**
	 * Score received through the launching intent; onClick writes the chosen name and email into
	 * it before it is sent.
	 */
	private ParcelGameScore score;

	private EditText editName;
	private EditText editEmail;

	private List<Validator> validators;

	private Typeface customFont = null;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Runs on the thread that created the activity, so the worker posts codes here instead of
	 * touching views. 1 shows the refreshing dialog, 2 dismisses it, 3 shows the verification
	 * dialog, 4 shows a titled error that cannot be cancelled, 5 shows an untitled message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					if (progression != null && progression.isShowing()) {
						try {
							progression.dismiss();
						}
						catch (Exception e) {
							Log.d(TAG, "handler error : " + e);
						}
					}
					progression = new ProgressDialog(ScoreActivity.this);
					progression.setTitle(R.string.refreshing_data);
					progression.setMessage(getString(R.string.refreshing_game_data));
					progression.setCancelable(false);
					progression.setIndeterminate(true);
					try {
						progression.show();
					}
					catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
					break;
				case 2:
					if (progression != null && progression.isShowing()) {
						try {
							progression.dismiss();
						}
						catch (Exception e) {
							Log.d(TAG, "handler error : " + e);
						}
					}
					break;
				case 3:
					if (progression != null && progression.isShowing()) {
						try {
							progression.dismiss();
						}
						catch (Exception e) {
							Log.d(TAG, "handler error : " + e);
						}
					}
					progression = new ProgressDialog(ScoreActivity.this);
					progression.setTitle(R.string.verification);
					progression.setMessage(getString(R.string.online_verification));
					progression.setCancelable(false);
					progression.setIndeterminate(true);
					try {
						progression.show();
					}
					catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
					break;
				case 4:
					if (progression != null && progression.isShowing()) {
						try {
							progression.dismiss();
						}
						catch (Exception e) {
							Log.d(TAG, "handler error : " + e);
						}
					}
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(ScoreActivity.this);
						builder.setCancelable(false);
						builder.setTitle(R.string.error);
						// An empty text in msg.obj falls back to the generic error string.
						if (!String.valueOf(msg.obj).equals("")) {
							builder.setMessage(String.valueOf(msg.obj));
						}
						else {
							builder.setMessage(R.string.error_generic);
						}
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
					catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
					break;
				case 5:
					if (progression != null && progression.isShowing()) {
						try {
							progression.dismiss();
						}
						catch (Exception e) {
							Log.d(TAG, "handler error : " + e);
						}
					}
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(ScoreActivity.this);
						if (!String.valueOf(msg.obj).equals("")) {
							builder.setMessage(String.valueOf(msg.obj));
						}
						else {
							builder.setMessage(R.string.error_generic);
						}
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
					catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is visible; the wake lock only covers the time a
		// send is running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.score);
		
		if (forceForegroundEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		

		customFont = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");

		tvTime = (TextView) findViewById(R.id.clock);
		tvLocations = (TextView) findViewById(R.id.location_counter);
		tvScore = (TextView) findViewById(R.id.score);

		editName = (EditText) findViewById(R.id.editName);
		editEmail = (EditText) findViewById(R.id.editEmail);

		((TextView) findViewById(R.id.score_label)).setTypeface(customFont);
		((TextView) findViewById(R.id.location_counter_label)).setTypeface(customFont);
		((TextView) findViewById(R.id.clock_label)).setTypeface(customFont);
		((TextView) findViewById(R.id.btn_send)).setTypeface(customFont);

		tvScore.setTypeface(customFont);
		tvLocations.setTypeface(customFont);
		tvTime.setTypeface(customFont);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		Intent data = this.getIntent();
		// With no launching intent there is no score to show, so the activity closes without
		// filling any views.
		if (data == null) {
			Log.d(TAG, "onCreate(): No score provided");
			finish();
		}
		else {
			score = data.getParcelableExtra("extra_score");
			// Elapsed time is shown in seconds with an "s" suffix, for example 95 becomes "95s".
			tvTime.setText(String.format("%ds", score.getTimeElapsed()));
			tvLocations.setText(String.format("%d", score.getLocations()));
			tvScore.setText(String.format("%d", score.getScore()));

			// Prefills the fields with the last values saved by onClick, or leaves them empty when
			// none are stored.
			editName.setText(getLastPlayerName());
			editEmail.setText(getLastPlayerEmail());
			
			validators = new ArrayList<Validator>();
			// The email field is the only validated input; an empty name is accepted and replaced
			// later.
			validators.add(new SimpleEmailValidator(this.editEmail, false,
				getString(R.string.invalid_email_address), null));
			
			// update theme
			if (currentUser != null && !currentUser.getTheme().equals("")
					&& new File(currentUser.getTheme()).exists()) {
				// clean old one
				((ImageView) findViewById(R.id.background)).setImageDrawable(null);

				((ImageView) findViewById(R.id.bottombar)).setImageDrawable(null);

				// The layout's images are released and a collection is requested before the theme
				// bitmaps are decoded, so old and new images need not be held at the same time.
				System.gc();

				// Every themed image is looked up by a fixed file name inside the user's theme
				// directory; Drawable.createFromPath returns null for a file it cannot decode,
				// which leaves that view without an image.
				File background = new File(currentUser.getTheme(), "menu_background.png");
				File scoreInterface = new File(currentUser.getTheme(), "score_hud.png");
				File bottombar = new File(currentUser.getTheme(), "score_bottom_bar.png");
				File sendNormal = new File(currentUser.getTheme(), "btn_green.png");
				File sendPressed = new File(currentUser.getTheme(), "btn_red.png");
				File backNormal = new File(currentUser.getTheme(), "btn_intro_back_green.png");
				File backPressed = new File(currentUser.getTheme(), "btn_intro_back_red.png");

				// change theme
				((ImageView) findViewById(R.id.background)).setImageDrawable(Drawable
					.createFromPath(background.getAbsolutePath()));

				((ImageView) findViewById(R.id.score_interface)).setImageDrawable(Drawable
					.createFromPath(scoreInterface.getAbsolutePath()));

				DrawableUtils.setStates(findViewById(R.id.btn_send), sendNormal.getAbsolutePath(),
					sendPressed.getAbsolutePath());

				DrawableUtils.setStates(findViewById(R.id.btn_back), backNormal.getAbsolutePath(),
					backPressed.getAbsolutePath());

				((ImageView) findViewById(R.id.bottombar)).setImageDrawable(Drawable
					.createFromPath(bottombar.getAbsolutePath()));
			}
		}
	}
	
	

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity goes away would leak its window, so it is
		// dismissed first.
		if (progression != null && progression.isShowing()) {
			try {
				progression.dismiss();
			}
			catch (Exception e) {
				Log.d(TAG, "progression view dismiss error : " + e);
			}
		}

		// Stops any running send so it does not outlive the screen, then drops the reference.
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				try {
					refreshThread.interrupt();
				}
				catch (Exception e) {
				}
			}
			refreshThread = null;
		}

		super.onDestroy();
	}

	private void sendScoreAsynch(final ParcelGameScore score) {
		// Repeated taps on send drop any earlier worker before a new one starts, so only the
		// latest thread is tracked.
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				try {
					refreshThread.interrupt();
				}
				catch (Exception e) {
				}
			}
			refreshThread = null;
		}

		// Order matters: the lock is taken before the request and released last, and message 1 is
		// queued before any error message sendScore may post. On a 404, for example, the handler
		// gets 1 (progress shown), then 4 (progress dismissed, error shown), then 2 (nothing left
		// to dismiss).
		refreshThread = new Thread(null, new Runnable() {
			public void run() {

				aquireLocks();

				handler.sendEmptyMessage(1);

				try {
					sendScore(score);
				}
				catch (Exception e) {
					Log.e(TAG, "Error occurs sending scores", e);
				}

				handler.sendEmptyMessage(2);

				releaseLocks();
			}
		});

		refreshThread.start();
	}

	private void aquireLocks() {

		// The helper gets the current lock and its return value replaces the field; releaseLocks
		// later works on that same object.
		wakeLock = SystemUtils.acquireWakeLock(this, wakeLock);
	}

	private void releaseLocks() {
		// Releases only a lock that is actually held, so a call with no prior acquire does
		// nothing.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.i(TAG, "Releasing wake lock.");
		}
	}

	/**
	 * Runs on the worker thread and reports every outcome through the handler, except success,
	 * where it starts the ranking screen itself. Connection, host and timeout failures each get
	 * their own message; any other exception is shown with its message text.
	 */
	protected void sendScore(ParcelGameScore score) {

		try {
			HttpPost httppost = new HttpPost("https://game-server.example/games/sendscores");

			HttpClient httpclient = HttpUtils.getNewHttpClient();
			
			TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("game_id", String.valueOf(score.getGameId())));
			params.add(new BasicNameValuePair("token", "AbCd1234"));
			// Identifies the device with the telephony device id.
			params.add(new BasicNameValuePair("deviceid", tm.getDeviceId()));

			params.add(new BasicNameValuePair("name", score.getName()));
			
			// Email is sent only when present, so an empty address is left out of the form.
			if (score.getEmail() != null && !score.getEmail().equals("")) {
				params.add(new BasicNameValuePair("email", score.getEmail()));			
			}
			
			params.add(new BasicNameValuePair("score", String.valueOf(score.getScore())));
			params.add(new BasicNameValuePair("locations", String.valueOf(score.getLocations())));
			params.add(new BasicNameValuePair("time", String.valueOf(score.getTimeElapsed())));

			params.add(new BasicNameValuePair("limit", "50"));

			httppost.setEntity(new UrlEncodedFormEntity(params));

			// execute HTTP post request
			HttpResponse response = httpclient.execute(httppost);

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			
			// The whole body is buffered into memory before the status is checked, so it can be
			// reread for each parse below.
			response.getEntity().writeTo(content);
			
			// Only 200 goes on to parsing. Other codes post their error and end the request.
			switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					break;
				case HttpStatus.SC_FORBIDDEN:
					Log.d(TAG, "access forbiden");
					// close the progress dialog
					Message msg = handler.obtainMessage(4, getString(R.string.authentication_issue));
					handler.sendMessage(msg);
					break;
				case HttpStatus.SC_NOT_FOUND:
					Log.d(TAG, "user not found");
					// close the progress dialog
					msg = handler.obtainMessage(4, getString(R.string.data_not_found_issue));
					handler.sendMessage(msg);
					break;
				default: {
					int code = response.getStatusLine().getStatusCode();

					Log.d(TAG, "strange code " + code);
					// Unexpected codes are written into the message, for example a 500 appears in
					// the detailed connection-issue text.
					msg = handler.obtainMessage(4, getString(R.string.detailed_server_connection_issue, code));
					handler.sendMessage(msg);
					break;
				}
			}
			// Every non-200 branch above has already posted its error, so the request simply ends
			// here.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return;
			}
			
			List<ParcelGameScore> scores = new ArrayList<ParcelGameScore>();
			ParcelGameScore playerScore = null;
			String error = "";
			
			try {				
				SaxScoreParser parser = new SaxScoreParser(this);
				// Each parse consumes its stream, so a fresh stream over the same bytes is made
				// for the error, the score list and the player's own score.
				InputStream tempContent = new ByteArrayInputStream(content.toByteArray());
				error = parser.parseError(tempContent);
				
				tempContent = new ByteArrayInputStream(content.toByteArray());
				scores = parser.parseScores(tempContent);

				tempContent = new ByteArrayInputStream(content.toByteArray());
				playerScore = parser.parsePlayerScore(tempContent);				
			}
			catch (Exception e) {
				Log.e(TAG, "error parsing scores info", e);
			}

			// Ranking opens only when the reply includes both the player's score and a non-empty
			// list; anything else is treated as a failed request.
			if (playerScore != null && scores != null && scores.size() > 0) {
				Intent rankingIntent = new Intent(this, RankingActivity.class);
				rankingIntent.putExtra("extra_gameid", playerScore.getGameId());
				rankingIntent.putExtra("extra_score", playerScore);
				rankingIntent.putExtra("extra_scores", new ArrayList<ParcelGameScore>(scores));
				startActivity(rankingIntent);
				finish();
			}
			else {
				// The server's error text, when it parsed to something, is put into the detailed
				// message; otherwise the plain request-issue message is used.
				if (error.equals("")) {
					Message msg = handler.obtainMessage(4, getString(R.string.scores_request_issue));
					handler.sendMessage(msg);
				}
				else {
					Message msg = handler.obtainMessage(4, getString(R.string.detailed_scores_request_issue, error));
					handler.sendMessage(msg);
				}
			}
		}
		catch (UnknownHostException e) {
			Message msg = handler.obtainMessage(4, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		}
		catch (HttpHostConnectException e) {
			Message msg = handler.obtainMessage(4, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		}
		catch (ConnectTimeoutException e) {
			Message msg = handler.obtainMessage(4, getString(R.string.server_timeout_issue));
			handler.sendMessage(msg);
		}
		catch (Exception e) {
			Log.e(TAG, "error getting scores", e);
			Message msg = handler.obtainMessage(4, getString(R.string.detailed_scores_request_issue, e.getMessage()));
			handler.sendMessage(msg);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_send:
				if (validate()) {						
					// An empty name is sent as "Anonymous" and the stored name is cleared, so the
					// field starts empty next time.
					if (editName.getText().length() <= 0) {
						score.setName("Anonymous");
						setLastPlayerName(null);
					}
					else {
						score.setName(editName.getText().toString());
						setLastPlayerName(editName.getText().toString());
	    			
					}
					
					// An empty email clears the stored address but leaves the score's email as it
					// was.
					if (editEmail.getText().length() > 0) {
						score.setEmail(editEmail.getText().toString());
						setLastPlayerEmail(editEmail.getText().toString());
					}
					else {						
						setLastPlayerEmail(null);
					}
					
					sendScoreAsynch(score);
				}
				break;
		}
	}
	
	/**
	 * Passes only when validateAll returns null or an empty list.
	 */
	private boolean validate() {
        List<ValidationResult> validationResults = Validator.validateAll(validators);

        if (validationResults != null && validationResults.size() > 0) {
        	return false;
        }
        else {
        	return true;
        }
	}

	private String getLastPlayerName() {
		// Without a preferences object no name is restored; the setters below likewise store
		// nothing in that case.
		return preferences != null ? preferences.getString(getString(R.string.key_last_player_name), null) : null;
	}

	private void setLastPlayerName(String name) {
		if (preferences != null) {
			// Saving goes through the platform adapter, which takes the prepared editor; a null
			// name removes the value's effect on the next prefill.
			ApiFeatures.getInstance().getApiPlatformAdapter().applyPreferenceChanges (preferences.edit().putString(
				getString(R.string.key_last_player_name), name));			
		}
	}

	private String getLastPlayerEmail() {
		return preferences != null ? preferences.getString(getString(R.string.key_last_player_email), null) : null;
	}

	private void setLastPlayerEmail(String email) {
		if (preferences != null) {
			ApiFeatures.getInstance().getApiPlatformAdapter().applyPreferenceChanges (preferences.edit().putString(
				getString(R.string.key_last_player_email), email));			
		}
	}

	/**
	 * Returns whether or not the force foreground (fullscreen) preference is enabled.
	 */
	public boolean forceForegroundEnabled() {		
		// Defaults to false when the key is missing or preferences are unavailable.
		return preferences != null ? preferences.getBoolean(getString(R.string.key_force_foreground), false) : false;
	}
	
	/**
	 * Returning false stops the search key from opening a search on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
