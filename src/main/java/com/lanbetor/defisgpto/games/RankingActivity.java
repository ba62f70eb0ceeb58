package com.lanbetor.defisgpto.games;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.SaxScoreParser;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;
import com.lanbetor.defisgpto.util.DrawableUtils;
import com.lanbetor.defisgpto.util.HttpUtils;
import com.lanbetor.defisgpto.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Description : Ranking activity of a game, handle score list display and refresh score list from server
 *
 */
public class RankingActivity extends ListActivity {
	protected static final String TAG = RankingActivity.class.getSimpleName();

	private List<ParcelGameScore> scores;
	private ParcelGameScore playerScore;
	private ParcelGame game;
	private PowerManager.WakeLock wakeLock;

	private TextView tvScore;
	private TextView tvRank;
	private ImageButton btnClose;
	private ImageButton btnRefresh;
	private ProgressDialog progression;

	// personal settings
	private SharedPreferences preferences;
	private ParcelUser currentUser;

	// database handler
	private LocalProviderUtils providerUtils;

	// Font type to use
	private Typeface customFont1 = null;
	private Typeface customFont2 = null;

	// the list view for score display
	private ListView listView = null;

	// the thread handling the server request
	private Thread refreshThread = null;

	/**
	 * the handler updating UI
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 1:
				// Show progression view
				if (progression != null && progression.isShowing()) {
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}

				// Create loading view
				progression = new ProgressDialog(RankingActivity.this);
				progression.setTitle(R.string.refreshing_data);
				progression.setMessage(getString(R.string.refreshing_scores_data));
				progression.setCancelable(false);
				progression.setIndeterminate(true);

				try {
					progression.show();
				} catch (Exception e) {
					Log.d(TAG, "Error : " + e);
				}
				break;

			case 2:
				// Hide progression view
				if (progression != null && progression.isShowing()) {
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "Error : " + e);
					}
				}
				break;

			// The progress dialog is dismissed first so the error dialog is not shown under it.
			case 4:
				// Hide loading view
				if (progression != null && progression.isShowing()) {
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}

				try {
					// Show message dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(RankingActivity.this);
					builder.setCancelable(false);
					builder.setTitle(R.string.error);
					// An empty text falls back to the generic error message.
					if (!String.valueOf(msg.obj).equals("")) {
						builder.setMessage(String.valueOf(msg.obj));
					} else {
						builder.setMessage(R.string.error_generic);
					}

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					builder.show();
				} catch (Exception e) {
					Log.d(TAG, "handler error : " + e);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set Xml View
		setContentView(R.layout.ranking);

		// Initialize settings database
		if (preferences == null) {
			preferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
		}

		// Set forceForeground if necessary
		if (forceForegroundEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Set Database access
		if (providerUtils == null) {
			providerUtils = LocalProviderUtils.Factory.get(this);
		}

		// Map font family
		customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");
		customFont2 = Typeface.createFromAsset(getAssets(), "fonts/adamwarrenpro-bold.ttf");
		((TextView) findViewById(R.id.tv_title)).setTypeface(customFont1);

		// Bind views
		tvScore = (TextView) findViewById(R.id.tv_score);
		tvRank = (TextView) findViewById(R.id.tv_rank);
		btnClose = (ImageButton) findViewById(R.id.btn_back);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);

		// Set custom theme if user has selected one
		currentUser = providerUtils.getUser(getCurrentUser());

		// A theme is applied only when its directory path is non-empty and exists; each image is
		// looked up by a fixed file name inside it.
		if (currentUser != null && !currentUser.getTheme().equals("")
				&& new File(currentUser.getTheme()).exists()) {

			((ImageView) findViewById(R.id.background)).setImageBitmap(null);
			findViewById(R.id.tv_title).setBackgroundDrawable(null);

			System.gc();

			File background = new File(currentUser.getTheme(), "score_bottom_bar.png");
			File title = new File(currentUser.getTheme(), "game_title_bg.png");
			File backNormal = new File(currentUser.getTheme(), "btn_intro_back_green.png");
			File backPressed = new File(currentUser.getTheme(), "btn_intro_back_red.png");
			File refreshNormal = new File(currentUser.getTheme(), "btn_ranking_refresh_green.png");
			File refreshPressed = new File(currentUser.getTheme(), "btn_ranking_refresh_red.png");

			((ImageView) findViewById(R.id.background)).setImageBitmap(BitmapFactory
					.decodeFile(background.getAbsolutePath()));
			findViewById(R.id.tv_title).setBackgroundDrawable(
					Drawable.createFromPath(title.getAbsolutePath()));
			DrawableUtils.setStates(btnClose, backNormal.getAbsolutePath(), backPressed.getAbsolutePath());
			DrawableUtils.setStates(btnRefresh, refreshNormal.getAbsolutePath(), refreshPressed.getAbsolutePath());
		}

		// Retreive extras given values
		Intent data = getIntent();
		// Without an intent there is nothing to show, so the activity closes immediately.
		if (data == null) {
			Log.d(TAG, "onCreate(): No data provided");
			finish();

		} else {
			playerScore = (ParcelGameScore) data.getParcelableExtra("extra_score");
			scores = data.getParcelableArrayListExtra("extra_scores");

			// A missing game id reads as -1; any negative id closes the activity before any view
			// is filled.
			if (data.getLongExtra("extra_gameid", -1) < 0) {
				Log.d(TAG, "onCreate(): No game id provided");
				finish();

			} else {
				// retreive game data from the local database
				game = providerUtils.getGame(data.getLongExtra("extra_gameid", -1));

				listView = getListView();

				if (playerScore != null) {
					findViewById(R.id.player_score_layout).setVisibility(View.VISIBLE);
					tvScore.setText(getString(R.string.score_template, playerScore.getScore()));
					tvRank.setText(getString(R.string.rank_template, playerScore.getRank()));
				} else {
					findViewById(R.id.player_score_layout).setVisibility(View.GONE);
				}

				// try to display scores
				if (scores == null) {
					refreshData();
				}

				// Set click listeners
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

				btnRefresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshData();
					}
				});

				// finally display scores list
				setListAdapter();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// dismiss progression if necessary
		if (progression != null && progression.isShowing()) {
			try {
				progression.dismiss();
			} catch (Exception e) {
				Log.d(TAG, "progression view dismiss error : " + e);
			}
		}

		// stop download if necessary
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				try {
					refreshThread.interrupt();
				} catch (Exception e) {
				}
			}
			refreshThread = null;
		}

		// release database access
		providerUtils = null;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reset adapter after changing orientation
		setListAdapter();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * set ListAdapter displaying scores in the listView
	 */
	private void setListAdapter() {
		// create the DataMap for the SimpleAdapter
		List<HashMap<String, String>> scoresMap = new ArrayList<HashMap<String, String>>();

		// fill the Datamap with scores awaited
		if (scores != null) {
			for (ParcelGameScore score : scores) {
				HashMap<String, String> scoreMap = new HashMap<String, String>();
				scoreMap.put("id", String.valueOf(score.getId()));
				scoreMap.put("game_id", String.valueOf(score.getGameId()));
				scoreMap.put("name", score.getName());
				// Integer.MAX_VALUE marks an unknown time and is shown as text instead of being
				// formatted as a number.
				if (score.getTimeElapsed() == Integer.MAX_VALUE) {
					scoreMap.put("time_elapsed", getString(R.string.unknown));
				} else {
					scoreMap.put("time_elapsed",
							getString(R.string.remaining_time_template, score.getTimeElapsed()));
				}
				scoreMap.put("score", String.valueOf(score.getScore()));
				scoreMap.put("locations", String.valueOf(score.getLocations()));
				scoreMap.put("rank", String.valueOf(score.getRank()));
				scoresMap.add(scoreMap);
			}
		}

		// create the SimpleAdapter
		SimpleAdapter adapter = new SimpleAdapter(this, scoresMap,
				R.layout.ranking_item,
				new String[] { "rank", "rank", "name", "score", "time_elapsed" },
				new int[] { R.id.ranking_item_layout, R.id.ranking_item_rank, R.id.ranking_item_name,
						R.id.ranking_item_score, R.id.ranking_item_time });

		// set the viewBinder for specific display
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view.getId() == R.id.ranking_item_layout) {
					// add the appropriate background color based on ranking
					int rank = -1;
					try {
						rank = Integer.parseInt(textRepresentation);
					} catch (Exception e) {
						Log.e(TAG, "Error parsing rank", e);
					}

					view.setBackgroundResource(R.drawable.ranking_list_item);

					// Only ranks 1 to 3 get a gold, silver or bronze background; any other value
					// keeps the default set just above.
					if (rank > 0 && rank <= 3) {
						if (rank == 1) {
							view.setBackgroundResource(R.drawable.ranking_list_item_gold);
						} else if (rank == 2) {
							view.setBackgroundResource(R.drawable.ranking_list_item_silver);
						} else if (rank == 3) {
							view.setBackgroundResource(R.drawable.ranking_list_item_bronze);
						}
					}
				} else if (view.getId() == R.id.ranking_item_rank) {
					// display and apply some styling
					TextView textView = (TextView) view;
					textView.setText(textRepresentation);
					textView.setTypeface(customFont2);
				} else if (view.getId() == R.id.ranking_item_name) {
					// display and apply some styling
					TextView textView = (TextView) view;
					textView.setText(textRepresentation);
					textView.setTypeface(customFont2);
				} else if (view.getId() == R.id.ranking_item_score) {
					// display and apply some styling
					int score = -1;
					try {
						score = Integer.parseInt(textRepresentation);
					} catch (Exception e) {
						Log.e(TAG, "Error parsing score", e);
					}

					TextView textView = (TextView) view;
					textView.setText(getString(R.string.point_counter_template, score));
					textView.setTypeface(customFont2);
				} else if (view.getId() == R.id.ranking_item_time) {
					// display time
					TextView textView = (TextView) view;
					textView.setText(textRepresentation);
					textView.setTypeface(customFont2);
				}

				return true;
			}
		});

		// Assign adapter to ListView
		setListAdapter(adapter);
	}

	/**
	 * launch new thread to load scores from the server
	 */
	private void refreshData() {
		// stop download if necessary
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				try {
					refreshThread.interrupt();
				} catch (Exception e1) {
				}
			}
			refreshThread = null;
		}

		// Order matters: lock, show progress, fetch, then hide progress and release the lock
		// before the list is rebuilt on the UI thread. Messages are queued in order, so an error
		// dialog from the fetch is handled before the hide message.
		refreshThread = new Thread(null, new Runnable() {
			@Override
			public void run() {
				aquireLocks();

				// Show progression dialog
				handler.sendEmptyMessage(1);

				if (game != null) {
					// then retreive new scores from web server using a thread
					try {
						// get the scores
						if (playerScore != null) {
							getScores(game.getId(), playerScore.getId());
						} else {
							getScores(game.getId());
						}

						// if no score found, display an error. No scores at all is an error that
						// getScores has already shown.
						if (scores != null && scores.size() == 0) {
							Message msg = handler.obtainMessage(4,
									getString(R.string.no_score_found));
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						Log.e(TAG, "Error occurs getting scores", e);
					}
				}

				// end refreshing
				handler.sendEmptyMessage(2);

				releaseLocks();
				// The adapter and player labels are touched only on the UI thread, after the fetch
				// has replaced scores and playerScore.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setListAdapter();
						if (playerScore != null) {
							tvScore.setText(getString(R.string.score_template, playerScore.getScore()));
							tvRank.setText(getString(R.string.rank_template, playerScore.getRank()));
						}
					}
				});
			}
		});
		refreshThread.start();
	}

	/**
	 * Acquire CPU lock for the time of data retrieval or error reporting
	 */
	private void aquireLocks() {
		wakeLock = SystemUtils.acquireWakeLock(this, wakeLock);
	}

	/**
	 * Release CPU lock when the data retrieval is finished
	 */
	private void releaseLocks() {
		// Releasing a wake lock that is not held throws, so the release is skipped when the lock
		// was never taken or is already released.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.i(TAG, "Releasing wake lock.");
		}
	}

	/**
	 * function to communicate with the server and retreive best score for the current game
	 * @param gameId the id of the current game
	 */
	protected void getScores(long gameId) {
		getScores(gameId, -1);
	}

	/**
	 * function to communicate with the server and retreive best score for the current game and player
	 * @param gameId the id of the current game
	 * @param playerScoreId id of the player's score
	 */
	protected void getScores(long gameId, long playerScoreId) {

		try {
			HttpPost httppost = new HttpPost("https://scores.example/games/scores");
			HttpClient httpclient = HttpUtils.getNewHttpClient();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));

			params.add(new BasicNameValuePair("output", "xml"));

			params.add(new BasicNameValuePair("game_id", String.valueOf(gameId)));

			// Any negative id, such as the -1 passed by getScores(long), omits score_id and
			// requests the plain ranking.
			if (playerScoreId > -1) {
				params.add(new BasicNameValuePair("score_id", String.valueOf(playerScoreId)));
			}

			params.add(new BasicNameValuePair("limit", "50"));

			// We'll get an HTTP response and parse it
			httppost.setEntity(new UrlEncodedFormEntity(params));

			HttpResponse response = httpclient.execute(httppost);

			// The body is buffered once so it can be read three times below; each parser call gets
			// its own stream over the same bytes.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			response.getEntity().writeTo(content);

			// search current status code and process result
			if (response.getStatusLine().getStatusCode() != 200) {
				int code = response.getStatusLine().getStatusCode();
				switch (code) {
				case 403:
					// access forbiden
					Log.d(TAG, "access forbiden");
					Message msg = handler.obtainMessage(4,
							getString(R.string.authentication_issue));
					handler.sendMessage(msg);
					break;

				case 404:
					// user not found
					Log.d(TAG, "user not found");
					msg = handler.obtainMessage(4,
							getString(R.string.data_not_found_issue));
					handler.sendMessage(msg);
					break;

				default:
					// strange error
					Log.d(TAG, "strange code " + code);
					msg = handler.obtainMessage(
							4,
							getString(R.string.detailed_server_connection_issue,
									code));
					handler.sendMessage(msg);
					break;
				}
				// The error is said once: no scores, and no parsing of the error's body
				scores = null;
				return;
			}

			// Cleared before parsing so that a failed or empty parse leaves null, which triggers
			// the error message below instead of showing stale scores.
			scores = null;

			// Stays empty if parseError throws; the generic request-issue message is then used.
			String error = "";
			try {
				SaxScoreParser parser = new SaxScoreParser(this);

				InputStream tempContent = new ByteArrayInputStream(content.toByteArray());
				error = parser.parseError(tempContent);

				InputStream tempContent1 = new ByteArrayInputStream(content.toByteArray());
				scores = parser.parseScores(tempContent1);

				// The player's score is re-read only when a score id was sent, since only then
				// does the request ask the server about it.
				if (playerScoreId > -1) {
					InputStream tempContent2 = new ByteArrayInputStream(content.toByteArray());
					playerScore = parser.parsePlayerScore(tempContent2);
				}

			} catch (Exception e) {
				Log.e(TAG, "error parsing scores", e);
			}

			if (scores == null) {
				// unable to parse scores
				if (error.equals("")) {
					Message msg = handler.obtainMessage(4,
							getString(R.string.scores_request_issue));
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(4,
							getString(R.string.detailed_scores_request_issue, error));
					handler.sendMessage(msg);
				}
			}

		} catch (UnknownHostException e) {
			Message msg = handler.obtainMessage(4,
					getString(R.string.server_connection_issue));
			handler.sendMessage(msg);

		} catch (HttpHostConnectException e) {
			Message msg = handler.obtainMessage(4,
					getString(R.string.server_connection_issue));
			handler.sendMessage(msg);

		} catch (ConnectTimeoutException e) {
			Message msg = handler.obtainMessage(4,
					getString(R.string.server_timeout_issue));
			handler.sendMessage(msg);

		} catch (Exception e) {
			Log.e(TAG, "error getting scores", e);
			Message msg = handler.obtainMessage(4,
					getString(R.string.detailed_scores_request_issue, e.getMessage()));
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean onSearchRequested() {

		// disable search
		return false;
	}

	/**
	 * Returns -1 when preferences are not loaded or no current user is stored.
	 */
	private long getCurrentUser() {
		return preferences != null ? preferences.getLong(getString(R.string.key_current_client), -1) : -1;
	}

	/**
	 * False when preferences are not loaded or the key is absent.
	 */
	public boolean forceForegroundEnabled() {
		return preferences != null ? preferences.getBoolean(getString(R.string.key_force_foreground),
				false) : false;
	}
}
