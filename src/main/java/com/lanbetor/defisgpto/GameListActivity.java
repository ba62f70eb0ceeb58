/*
 * Shows the current user's games in a list, lets the user pick one to play or open its scores or
 * help, and keeps the local game data in step with a server. On each resume, the client id stored
 * in the "SettingsActivity" preferences decides whether the screen stays open. If the stored user
 * has a splashscreen file, a three-second timer shows it first; the code then either starts a
 * background refresh or loads the list straight from the local provider. The refresh worker holds
 * a wake lock while getUserData posts a request and parses the reply, downloads any changed
 * splashscreen, theme archive and game pictures into internal folders, and rewrites the stored
 * users, games, locations and params. The worker reaches the UI only through the handler's message
 * codes, which swap or close the one shared progress dialog and show alerts, and through
 * runOnUiThread, which rebuilds the list adapter.
 */
package com.lanbetor.defisgpto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanbetor.defisgpto.content.DeleteAllGames;
import com.lanbetor.defisgpto.content.SaxGameParser;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.games.HelpActivity;
import com.lanbetor.defisgpto.games.IntroActivity;
import com.lanbetor.defisgpto.games.RankingActivity;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;
import com.lanbetor.defisgpto.util.DrawableUtils;
import com.lanbetor.defisgpto.util.FileUtils;
import com.lanbetor.defisgpto.util.HttpUtils;
import com.lanbetor.defisgpto.util.SystemUtils;
import com.lanbetor.defisgpto.util.ZipUtils;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Activity that lists all games
 */
public class GameListActivity extends ListActivity implements View.OnClickListener {

	private static final String TAG = GameListActivity.class.getSimpleName();

	/**
	 * Holds the current client id, the last refresh time and the fullscreen and offline flags;
	 * onDestroy nulls it, so every getter below then falls back to its default.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Local store for users and games. onDestroy nulls it, and the refresh worker checks for null
	 * before reloading the user and the list.
	 */
	private LocalProviderUtils providerUtils;

	/**
	 * Created lazily in onResume, so the download helpers can rely on it only after a resume has
	 * started the refresh.
	 */
	private FileUtils fileUtils;

	/* Cursor for current game location */
	private Cursor gameCursor = null;

	/* Selected game id */
	private int contextPosition = -1;
	/**
	 * Row id saved when a row is clicked or long-pressed; onMenuItemSelected reloads the game from
	 * this id rather than reusing currentGame.
	 */
	private long gameId = -1;
	private ParcelGame currentGame;
	/**
	 * Game picked by a plain click; Play starts only this game, and onResume clears it so every
	 * resume needs a fresh pick.
	 */
	private ParcelGame selectedGame;

	/* Games listview */
	private ListView listView = null;

	/* Custom font */
	private Typeface customFont = null;

	/* Splashscreen timer */
	private ImageView splashscreen;
	/**
	 * Delays the list while the splashscreen shows; each resume cancels and rebuilds it, and
	 * onDestroy cancels it.
	 */
	private CountDownTimer splashscreenTimer;

	/**
	 * User whose theme folder styles the rows and buttons; getUserData replaces it, and the worker
	 * reloads it from the store after each refresh.
	 */
	private ParcelUser currentUser;

	private ImageButton btnReset;
	private Button btnGo;

	/**
	 * Set once a new theme archive has been unpacked; getUserData then posts a dialog that
	 * restarts from HomeActivity, because theme images are applied only in onCreate.
	 */
	private boolean restartNeeded = false;

	/**
	 * Builds the views once. Theme images are read here and in the row code only, so a theme
	 * change shows fully only after the activity is recreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamelist);

		// Load custom font
		customFont = Typeface.createFromAsset(getAssets(),
				"fonts/adamwarrenpro-bold.ttf");

		// Init list view
		listView = getListView();
		// A long press opens the play, scores and help menu built by contextMenuListener.
		listView.setOnCreateContextMenuListener(contextMenuListener);
		listView.setItemsCanFocus(true);
		// A transparent cache hint keeps the list from painting a solid colour over the themed
		// background while scrolling.
		listView.setCacheColorHint(0);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		splashscreen = (ImageView) findViewById(R.id.splashscreen);

		btnReset = (ImageButton) findViewById(R.id.btn_reset);
		btnGo = (Button) findViewById(R.id.btn_play);
		btnGo.setTypeface(customFont);
		
		btnReset.setOnClickListener(this);
		btnGo.setOnClickListener(this);

		// Read by getCurrentUser, getRefreshTime and the flag getters; if no value is stored they
		// return -1 or false.
		preferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
		providerUtils = LocalProviderUtils.Factory.get(this);

		currentUser = providerUtils.getUser(getCurrentUser());
		// The theme applies only when the user's theme path is non-empty and exists on disk;
		// otherwise the layout's own drawables stay.
		if (currentUser != null && !currentUser.getTheme().equals("")
				&& new File(currentUser.getTheme()).exists()) {
			((LinearLayout) findViewById(R.id.background)).setBackgroundDrawable(null);
			((ImageView) findViewById(R.id.bottom_background)).setImageBitmap(null);
			((ImageView) findViewById(R.id.title)).setImageBitmap(null);
			// The default images are dropped and a collection is requested before the theme
			// bitmaps are decoded, so both sets need not sit in memory at once.
			System.gc();
			// set all interface
			File background 			= new File(currentUser.getTheme(), "menu_background.png");
			File title 					= new File(currentUser.getTheme(), "app_title.png");
			File bottomBackground 	= new File(currentUser.getTheme(), "game_list_footer.png");
			File playNormal 			= new File(currentUser.getTheme(), "btn_green.png");
			File playPressed 			= new File(currentUser.getTheme(), "btn_red.png");
			File playDisabled 		= new File(currentUser.getTheme(), "btn_gray.png");
			File flashNormal 			= new File(currentUser.getTheme(), "btn_flash_green.png");
			File flashPressed 		= new File(currentUser.getTheme(), "btn_flash_red.png");
			
			((LinearLayout) findViewById(R.id.background)).setBackgroundDrawable(Drawable.createFromPath(background.getAbsolutePath()));
			((ImageView) findViewById(R.id.bottom_background)).setImageBitmap(BitmapFactory.decodeFile(bottomBackground.getAbsolutePath()));
			((ImageView) findViewById(R.id.title)).setImageBitmap(BitmapFactory.decodeFile(title.getAbsolutePath()));
			
			// Play gets normal, pressed and disabled images; the reset button gets only normal and
			// pressed.
			DrawableUtils.setStates(btnGo, playNormal.getAbsolutePath(), playPressed.getAbsolutePath(), playDisabled.getAbsolutePath());
			DrawableUtils.setStates(btnReset, flashNormal.getAbsolutePath(), flashPressed.getAbsolutePath());
		}
	}

	/**
	 * Each resume restarts the flow: it clears the pick, rebuilds helpers that are missing, then
	 * either shows the splashscreen or goes straight to the refresh-or-list choice.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		selectedGame = null;
		
		
		// Rebuilt here as well as in onCreate, since onDestroy nulls these fields.
		if(preferences == null){
			preferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
		}
				
		// The fullscreen flag is only ever set in this class, never cleared.
		if (forceForegroundEnabled()) {
			// set the 'Force on foreground' preference
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (providerUtils == null) {
			providerUtils = LocalProviderUtils.Factory.get(this);
		}
		if (fileUtils == null) {
			fileUtils = new FileUtils();
		}

		// recreate a timer to set the game list adapter once splashscreen timer
		// had finished
		if (splashscreenTimer != null) {
			// Cancelling the old timer stops two timers from both loading the list after quick
			// pause and resume cycles.
			splashscreenTimer.cancel();
			splashscreenTimer = null;
		}

		// -1 means no client is stored, and the screen then finishes at once.
		long clientId = getCurrentUser();
		if (clientId > -1) {
			ParcelUser user = providerUtils.getUser(clientId);
			// The splashscreen shows only when the stored path is non-empty and the file exists.
			if (user != null && !user.getSplashscreen().equals("")
					&& new File(user.getSplashscreen()).exists()) {
				splashscreen.setVisibility(View.VISIBLE);
				// A decode failure is only logged; the timer still runs, so the list still loads.
				try {
					Bitmap bm = BitmapFactory.decodeFile(user.getSplashscreen());
					splashscreen.setImageBitmap(bm);
				} catch (Exception e) {
					Log.e(TAG, "error occurs decoding splashscreen file", e);
				}
				// instantiate splashscreen timer
				splashscreenTimer = new CountDownTimer(3000, 3000) {

					// Count and interval are both 3000 ms, so all the work happens in the single
					// onFinish call after three seconds.
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						splashscreen.setVisibility(View.GONE);
						long refreshTime = getRefreshTime();
						// A refresh runs when the stored time is more than 60000 ms away from now
						// in either direction and offline mode is off. Refreshed 30 s ago gives
						// 30000, so the list loads from the store; 2 min ago gives 120000, so a
						// refresh runs. With no stored time, -1 minus now is far above the limit,
						// so the first online resume always refreshes.
						if (Math.abs(refreshTime - System.currentTimeMillis()) > 60000
								&& !offlineModeEnabled()) {
							// refresh datas
							refreshData();
						} else {
							// refresh game list
							gameCursor = providerUtils.getGamesCursor(null);
							// startManagingCursor ties the cursor to the activity lifecycle; each
							// reload hands over a new cursor.
							startManagingCursor(gameCursor);
							setListAdapter();
						}
					}
				};
				splashscreenTimer.start();
			} else {
				splashscreen.setVisibility(View.GONE);
				// check if is necessary to refresh datas
				long refreshTime = getRefreshTime();
				if (Math.abs(refreshTime - System.currentTimeMillis()) > 60000
						&& !offlineModeEnabled()) {
					// refresh datas
					refreshData();
				} else {
					// refresh game list
					gameCursor = providerUtils.getGamesCursor(null);
					startManagingCursor(gameCursor);
					setListAdapter();
				}
			}
		} else {
			// With no client to show, this screen closes instead of showing an empty list.
			finish();
		}
		super.onResume();
	}

	/**
	 * Stops the timer and closes the dialog so neither outlives the window, interrupts any live
	 * refresh worker, and nulls the shared helpers the worker checks.
	 */
	@Override
	protected void onDestroy() {
		if (splashscreenTimer != null) {
			splashscreenTimer.cancel();
			splashscreenTimer = null;
		}
		// Dismissing is wrapped because the window may already be going away.
		if (progression != null && progression.isShowing()) {
			// Fermer la popup
			try {
				progression.dismiss();
			} catch (Exception e) {
				Log.d(TAG, "progression view dismiss error : " + e);
			}
		}
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				try {
					refreshThread.interrupt();
				} catch (Exception e) {
				}
			}
			refreshThread = null;
		}

		// With these nulled, the preference getters return their defaults and the worker skips
		// reloading the user and the list.
		preferences = null;
		providerUtils = null;

		super.onDestroy();
	}

	/**
	 * Reset hands over to DeleteAllGames; Play opens IntroActivity for the clicked game.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reset:
			// handleMessage(null) is called directly on the UI thread. The runnable it receives
			// stores -1 as the client id, so any later resume of this screen finishes at once.
			new DeleteAllGames(this, new Runnable() {
				public void run() {
					setCurrentClient(-1);
					setResult(RESULT_OK);
					finish();
				}
			}).handleMessage(null);
			break;
		case R.id.btn_play:
			// With no game picked, the user gets a plain notice instead of a game.
			if(selectedGame != null){
				// start game intro activity
				Intent intentGame = new Intent(this, IntroActivity.class);
				intentGame.putExtra("extra_gameid", selectedGame.getId());
				startActivity(intentGame);
			} else {
				Message msg = handler.obtainMessage(DISMISS_PROGRESSION, "Vous devez d'abord s\u00e9lectionner un jeu !");
				handler.sendMessage(msg);
			}
			break;
		}
	}
	
	
	/** Adaptation du curseur agregeant les donnees a afficher */
	private void setListAdapter() {
		// Binds the managed gameCursor to row views. The "name" column is mapped twice, so both
		// the name text and the row layout pass through the binder; rows use the themed red image
		// when a theme folder exists.
		Drawable enabled = getResources().getDrawable(R.drawable.game_list_item_red);

		if (currentUser != null && !currentUser.getTheme().equals("")
				&& new File(currentUser.getTheme()).exists()) {
			enabled = Drawable.createFromPath(new File(currentUser.getTheme(), "game_list_item_red.png").getAbsolutePath());
		}
		final Drawable enabledItem = enabled;
		
		// Rows are rebuilt red with nothing highlighted, so the old highlight id is dropped and
		// Play is disabled until a row is clicked.
		lastSelection = -1;
		btnGo.setEnabled(false);
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this, 
				R.layout.gamelist_item, 
				gameCursor,
				new String[] { "name", "name" },
				new int[] { R.id.gamedetails_item_name, R.id.gamedetails_item_layout });
		
		
		// Returns true for every view, so SimpleCursorAdapter never applies its own binding. Each
		// bind paints the row red again, so a green highlight lasts only until that row is bound
		// again.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
	        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	        {
	        	if(view.getId() == R.id.gamedetails_item_layout)
	        	{
	        		LinearLayout layout = (LinearLayout)view;
	        		layout.setBackgroundDrawable(enabledItem);
	        	}
	        	else if(view.getId() == R.id.gamedetails_item_name)
	            {
	        			TextView textView = (TextView) view;
	                    textView.setTypeface(customFont);
	                    textView.setText(cursor.getString(columnIndex));
	            }
	            return true;
	        }
	    });
		setListAdapter(adapter);
	}

	/**
	 * Message codes for handler; every one of them first dismisses any open progress dialog.
	 */
	private static final int GET_USER_DATAS = 1;
	private static final int IO_DATAS = 2;
	private static final int REQUEST_GAME = 3;
	private static final int ERROR_MESSAGE = 4;
	private static final int DISMISS_PROGRESSION = 5;
	
	/**
	 * Handler used to show or dismiss the progress dialogs and to display
	 * error and information messages on the UI thread
	 */
	private Handler handler = new Handler() {
		// Created while the activity is built on the main thread, so these cases run there; the
		// worker posts here instead of touching views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_USER_DATAS:
				if (progression != null) {
					// Fermer la popup
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}
				// A fresh non-cancelable dialog replaces the old one and stays up until the worker
				// sends IO_DATAS or an error closes it.
				progression = new ProgressDialog(GameListActivity.this);
				progression.setTitle(R.string.refreshing_data);
				progression.setMessage(getString(R.string.refreshing_game_data));
				progression.setCancelable(false);
				progression.setIndeterminate(true);
				// show can fail if the activity window is gone by the time the message arrives.
				try {
					progression.show();
				} catch (Exception e) {
					Log.d(TAG, "handler error : " + e);
				}
				break;
			// Sent by the worker after every refresh, whether it succeeded or failed, so the
			// refresh dialog never stays up.
			case IO_DATAS:
				if (progression != null) {
					// Fermer la popup
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}
				break;
			case REQUEST_GAME:
				if (progression != null) {
					// Fermer la popup
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}
				progression = new ProgressDialog(GameListActivity.this);
				progression.setTitle(R.string.verification);
				progression.setMessage(getString(R.string.online_verification));
				progression.setCancelable(false);
				progression.setIndeterminate(true);
				try {
					progression.show();
				} catch (Exception e) {
					Log.d(TAG, "handler error : " + e);
				}
				break;
			// Titled and not cancelable, so only OK closes it; obj carries the text, and an empty
			// text falls back to the generic error.
			case ERROR_MESSAGE:
				if (progression != null) {
					// Fermer la popup
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							GameListActivity.this);
					builder.setCancelable(false);
					builder.setTitle(R.string.error);
					if (!String.valueOf(msg.obj).equals("")) {
						builder.setMessage(String.valueOf(msg.obj));
					} else {
						// Generic message
						builder.setMessage(R.string.error_generic);
					}
					// OK only closes the dialog and has no other effect.
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				} catch (Exception e) {
					Log.d(TAG, "handler error : " + e);
				}
				break;
			// Besides closing the progress dialog, this shows msg.obj in an untitled dialog that
			// can be cancelled. It is also used for plain notices.
			case DISMISS_PROGRESSION:
				if (progression != null) {
					// Fermer la popup
					try {
						progression.dismiss();
					} catch (Exception e) {
						Log.d(TAG, "handler error : " + e);
					}
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							GameListActivity.this);
					if (!String.valueOf(msg.obj).equals("")) {
						builder.setMessage(String.valueOf(msg.obj));
					} else {
						// Generic message
						builder.setMessage(R.string.error_generic);
					}
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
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

	/**
	 * At most one refresh worker: refreshData returns early while it is alive, and onDestroy
	 * interrupts it and drops it.
	 */
	private Thread refreshThread = null;

	/**
	 * Starts the background refresh unless one is already running. Several resumes in a row
	 * therefore share one request.
	 */
	private void refreshData() {
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				// a thread is requesting data
				return;
			}
			refreshThread = null;
		}
		refreshThread = new Thread(null, new Runnable() {
			public void run() {
				try {
					// Order: take the wake lock, show the dialog, fetch. The dialog is then closed
					// and the lock released even if the fetch threw an Exception.
					aquireLocks();
					handler.sendEmptyMessage(GET_USER_DATAS);
					getUserData(getCurrentUser());
				} catch (Exception e) {
					Log.e(TAG, "Error occurs refreshing data", e);
				}
				handler.sendEmptyMessage(IO_DATAS);
				releaseLocks();

				// Reloads the stored user so theme and splashscreen hold the local paths written
				// during the refresh, unless onDestroy has nulled providerUtils meanwhile.
				final LocalProviderUtils utils = providerUtils;
				if (utils != null) {
					currentUser = utils.getUser(getCurrentUser());
				}

				// Cursor and views must be touched on the UI thread; providerUtils is checked
				// again there because onDestroy may run between the two steps.
				runOnUiThread(new Runnable() {
					public void run() {
						if (providerUtils != null) {
							gameCursor = providerUtils.getGamesCursor(null);
							startManagingCursor(gameCursor);
							setListAdapter();
						}
					}
				});
			}
		});
		refreshThread.start();
	}

	/**
	 * Saves the long-pressed position and id, and loads the game only to title the menu; when the
	 * game is missing or unnamed, a generic title is used.
	 */
	private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			contextPosition = info.position;
			// For a cursor adapter the item id is the row's _id column, the same id
			// onListItemClick receives.
			gameId = listView.getAdapter().getItemId(contextPosition);
			currentGame = providerUtils.getGame(gameId);
			// set menu header
			if (currentGame != null && !currentGame.getName().equals("")) {
				menu.setHeaderTitle(currentGame.getName());
			} else {
				menu.setHeaderTitle(R.string.gamelist_this_game);
			}
			// The ids are 3, 5 and 4, but items appear in the order they are added here: play,
			// scores, help.
			menu.add(0, CTX_MENU_PLAY_GAME, 0, R.string.gamelist_play_game);
			menu.add(0, CTX_MENU_PLAY_CHALLENGE_MODE, 0,
					R.string.gamelist_show_scores);
			menu.add(0, CTX_MENU_PLAY_GAME_INTRO, 0, R.string.gamelist_show_help);
		}
	};

	/**
	 * Context menu id for playing game
	 */
	private static final int CTX_MENU_PLAY_GAME = 0x03;

	/**
	 * Context menu id for reading scores
	 */
	private static final int CTX_MENU_PLAY_CHALLENGE_MODE = 0x05;

	/**
	 * Context menu id for game introduction
	 */
	private static final int CTX_MENU_PLAY_GAME_INTRO = 0x04;
	
	
	
	/** Called when a context item is selected */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The game is reloaded from the id saved when the menu opened, so a game deleted since
		// then gives the not-found notice instead of an activity.
		currentGame = providerUtils.getGame(gameId);
		if (currentGame == null) {
			Message msg = handler.obtainMessage(DISMISS_PROGRESSION, getString(R.string.status_not_found_game));
			handler.sendMessage(msg);
		} else {
			switch (item.getItemId()) {
			case CTX_MENU_PLAY_GAME:
				if (currentGame != null) {
					// start game intro activity
					Intent intentGame = new Intent(this, IntroActivity.class);
					intentGame.putExtra("extra_gameid", currentGame.getId());
					startActivity(intentGame);
				} else {
					Message msg = handler.obtainMessage(DISMISS_PROGRESSION, "Jeu inexistant !");
					handler.sendMessage(msg);
				}
				break;
			case CTX_MENU_PLAY_CHALLENGE_MODE:
				if (currentGame != null) {
					// start scores list activity
					Intent scoresIntent = new Intent(this, RankingActivity.class);
					scoresIntent.putExtra("extra_gameid", currentGame.getId());
					startActivity(scoresIntent);
				}
				break;
			case CTX_MENU_PLAY_GAME_INTRO:
				if (currentGame != null) {
					// start game help activity
					Intent intentGameIntro = new Intent(this, HelpActivity.class);
					intentGameIntro.putExtra("extra_gameid", gameId);
					startActivity(intentGameIntro);
				}
				break;
			default:
				Log.d(TAG, "onMenuItemSelected() : Unhandled item id : " + item.getItemId());
				break;
			}
		}
		// Returns true for every item, including unhandled ids, so the base class never handles a
		// menu selection.
		return true;
	}
	/**
	 * Row id currently painted green, or -1 when none; setListAdapter clears it whenever rows are
	 * rebuilt.
	 */
	private long lastSelection = -1;

	/**
	 * Paints the clicked row green and the previously highlighted row red again. Play is enabled
	 * only when the clicked id still exists in the store.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		gameId = id;
		selectedGame = providerUtils.getGame(gameId);
		
		// Disabled first, so a failed lookup leaves Play off.
		btnGo.setEnabled(false);
		
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.gamedetails_item_layout);
		if (lastSelection > -1) {
			// Converts adapter positions into child indexes. For example, with first visible
			// position 5 and no headers, a previous pick at position 7 is child 2; off-screen
			// positions give no child, so only visible rows are repainted.
			int firstPosition = l.getFirstVisiblePosition() - l.getHeaderViewsCount();
			// Scans every position for the old id, so the work grows with the list length.
			for (int i = 0; i < l.getCount(); i++) {
				if (l.getItemIdAtPosition(i) == lastSelection) {
					View view = null;
					// Reset the background color of the previous selected layout
					try {
						view = listView.getChildAt(i - firstPosition);
					} catch (Exception e) {
						// Do nothing
					}
					if (view != null) {
						if (currentUser != null && !currentUser.getTheme().equals("")
								&& new File(currentUser.getTheme()).exists()) {
							Drawable enabledItem = 
									Drawable.createFromPath(new File(currentUser.getTheme(), "game_list_item_red.png").getAbsolutePath());

							view.setBackgroundDrawable(enabledItem);
						} else {
							view.setBackgroundResource(R.drawable.game_list_item_red);
						}
					}
				}
			}
		}
		// Cleared before the lookup result is known, so a missing game leaves no row counted as
		// highlighted.
		lastSelection = -1;
		if (selectedGame != null) {
			if (currentUser != null && !currentUser.getTheme().equals("")
					&& new File(currentUser.getTheme()).exists()) {
				Drawable enabledItem = 
						Drawable.createFromPath(new File(currentUser.getTheme(), "game_list_item_green.png").getAbsolutePath());

				layout.setBackgroundDrawable(enabledItem);
			} else {
				layout.setBackgroundResource(R.drawable.game_list_item_green);
			}
			// The row id is remembered so the next click can find this row and paint it red again.
			lastSelection = id;
			btnGo.setEnabled(true);
		} else {
			Message msg = handler.obtainMessage(DISMISS_PROGRESSION, "Jeu inexistant !");
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the refresh worker. On HTTP 200 it parses the body, downloads changed files and
	 * rewrites the stored data; any other status or network failure posts an ERROR_MESSAGE and
	 * returns.
	 */
	private void getUserData(long userId) {
		// While this runs, UI code that reads currentUser sees null and falls back to the default
		// drawables.
		currentUser = null;

		try {
			// Create a new HttpClient and Post Header
			HttpPost httppost = new HttpPost("https://games-server.example/games/user");
			HttpClient httpclient = HttpUtils.getNewHttpClient();

			// Add your data
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);

			// Form fields: the user id, the reply format and a token.
			params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
			params.add(new BasicNameValuePair("output", "xml"));
			params.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
			httppost.setEntity(new UrlEncodedFormEntity(params));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// The whole body is buffered before the status check, so the same bytes can be parsed
			// twice.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			response.getEntity().writeTo(content);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					SaxGameParser parser = new SaxGameParser(this);
					InputStream tempContent = new ByteArrayInputStream(content.toByteArray());
					// The body is parsed for errors and then for the user, each time from a fresh
					// stream over the same bytes, because a stream can be read only once.
					parser.parseError(tempContent);

					tempContent = new ByteArrayInputStream(content.toByteArray());
					currentUser = parser.parseUser(tempContent);
				} catch (Exception e) {
					Log.e(TAG, "error parsing user info", e);
				}

				// Check user data
				if (currentUser == null) {
					// SENDBACK
					Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.invalid_data_issue));
					// If no user could be parsed, the stored data are left as they are and the
					// stored user is reloaded, so the screen keeps its current data.
					handler.sendMessage(msg);

					currentUser = providerUtils.getUser(getCurrentUser());
					return;
				} else {
					// Register new data
					try {
						providerUtils.getAllGames();
						// The saved user is read before the users are deleted, so its splashscreen
						// and theme paths can be compared with the new ones.
						final ParcelUser savedUser = providerUtils.getUser(currentUser.getId());

						boolean updateNeeded = false;
						String folder = null;
						// Collects the local path of every picture still in use, so the ressources
						// folder can be pruned at the end.
						List<String> ressources = new ArrayList<String>();

						// Start registering user, game, location & prefs
						providerUtils.deleteAllUsers();


						// get splashscreen
						if (currentUser.getSplashscreen() != null
								&& !currentUser.getSplashscreen().equals("")) {

							// compare ressource name to see if a new one has
							// been published
							updateNeeded = false;
							// Compares the stored file name with the last segment of the published
							// link. A saved ".../splashscreen/a.png" and a link ending "/a.png"
							// both give "a.png", so the stored path is kept and nothing is
							// downloaded.
							if (savedUser != null && !savedUser.getSplashscreen().equals("")) {
								String savedSplashscreen = new File(savedUser.getSplashscreen())
								.getName();
								String currentSplashscreen = Uri.parse(
										currentUser.getSplashscreen()).getLastPathSegment();

								// compare the saved splashscreen file name
								// with the published one
								if (savedSplashscreen.equals(currentSplashscreen)) {
									// same splashscreen update not needed,
									// retrieve the saved one
									currentUser.setSplashscreen(savedUser.getSplashscreen());
								} else {
									updateNeeded = true;
								}
							} else {
								updateNeeded = true;
							}

							if (updateNeeded) {
								// Update user splashscreen
								final String splashscreen = getUserSplashscreen(currentUser
										.getSplashscreen());
								// getUserSplashscreen returns the new local path, or null on
								// failure, and that value is stored as is.
								currentUser.setSplashscreen(splashscreen);
							}
						} else {
							// delete splashscreen folder and its content
							folder = fileUtils.buildInternalDirectoryPath(this, "splashscreen");
							fileUtils.delete(folder);
						}

						// get theme
						if (currentUser.getTheme() != null && !currentUser.getTheme().equals("")) {

							// compare ressource name to see if a new one has
							// been published
							updateNeeded = false;
							// Unlike the splashscreen check, this looks for a file named after the
							// link's last segment in the "theme" folder where archives are saved.
							// If it is there, the saved theme path, which points at the unpacked
							// "interface" folder, is kept.
							if (savedUser != null && !savedUser.getTheme().equals("")) {
								folder = fileUtils.buildInternalDirectoryPath(this, "theme");
								String currentTheme = Uri.parse(currentUser.getTheme())
								.getLastPathSegment();

								// check current theme folder regarding saved
								// theme reference
								if (new File(folder, currentTheme).exists()) {
									// same theme, update not needed, retrieve
									// the saved one
									currentUser.setTheme(savedUser.getTheme());
								} else {
									updateNeeded = true;
								}
							} else {
								updateNeeded = true;
							}

							if (updateNeeded) {
								// delete interface folder and its content
								folder = fileUtils.buildInternalDirectoryPath(this, "interface");
								fileUtils.delete(folder);
								// get a new theme
								String theme = getUserTheme(currentUser.getTheme());
								if (theme != null) {
									ZipUtils.unzip(new File(theme), new File(folder));
									currentUser.setTheme(folder);
									restartNeeded = true;
								} else {
									// The download failed and has said so: the user is stored
									// without a theme, and the next refresh asks for it again.
									currentUser.setTheme("");
								}
							}
						} else {
							// delete interface folder and its content
							folder = fileUtils.buildInternalDirectoryPath(this, "interface");
							// The server sent no theme, so the unpacked theme folder is removed
							// and the default drawables apply.
							fileUtils.delete(folder);
						}

						// Insert data
						providerUtils.insertUser(currentUser);

						// For each game, the code inserts the game, then each location with its
						// params, then the game params. A "picture" param's link is swapped for
						// its local file path before the insert.
						for (ParcelGame game : currentUser.getGames()) {
							// Insert current game
							providerUtils.insertGame(game);
							// Insert associated game locations & locations prefs
							for (ParcelGameLocation loc : game.getLocations()) {
								providerUtils.insertGameLocation(loc);
								// Insert associated game location preference
								for (ParcelGameLocationParam param : loc.getParams()) {
									if (param.getKey().equals("picture")) {
										String ressource = getGameRessource(param.getValue());
										ressources.add(ressource);
										param.setValue(ressource);
									}

									providerUtils.insertGameLocationParam(param);

								}
							}
							// Insert associated game preferences
							for (ParcelGameParam param : game.getParams()) {
								providerUtils.insertGameParam(param);
							}
						}
						// Clean ressource folder
						File ressourceFolder = new File(fileUtils.buildInternalDirectoryPath(
								this, "ressources"));
						// Deletes each file in ressources whose path is not in the in-use list. A
						// file is kept only if listFiles gives the same path string that
						// buildInternalDirectoryPath built for it.
						if (ressourceFolder.exists() && ressourceFolder.isDirectory()) {
							for (File file : ressourceFolder.listFiles()) {
								if (!ressources.contains(file.getPath())) {
									fileUtils.delete(file);
								}
							}
						}

						// Update last refresh time !
						setRefreshTime(System.currentTimeMillis());
					} catch (Exception e) {
						// Reached before setRefreshTime, so the old time stays. Since that time
						// was already over a minute off when this refresh began, the next online
						// resume tries again.
						Log.e(TAG, "Error registering user info", e);
						// SENDBACK
						Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.data_storage_issue,
								e.getMessage()));
						handler.sendMessage(msg);
					}
				}
			} else {
				// 403 maps to the authentication message, 404 to not found, and any other status
				// to a message that includes the code.
				int code = response.getStatusLine().getStatusCode();
				switch (code) {
				case HttpStatus.SC_FORBIDDEN:
					// SENDBACK
					Log.d(TAG, "access forbiden");
					Message msg = handler
							.obtainMessage(ERROR_MESSAGE, getString(R.string.authentication_issue));
					handler.sendMessage(msg);
					break;
				case HttpStatus.SC_NOT_FOUND:
					// SENDBACK
					Log.d(TAG, "user not found");
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.data_not_found_issue));
					handler.sendMessage(msg);
					break;
				default:
					// SENDBACK
					Log.d(TAG, "strange code " + code);
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.detailed_server_connection_issue, code));
					handler.sendMessage(msg);
				}
				return;
			}
		} catch (UnknownHostException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			// Unknown host, refused connection and connect timeout all show the same connection
			// message here; the download helpers give timeouts their own message.
			handler.sendMessage(msg);
			return;
		} catch (HttpHostConnectException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
			return;
		} catch (ConnectTimeoutException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
			return;
		} catch (Exception e) {
			Log.e(TAG, "error receiving user info", e);
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.detailed_data_request_issue, e.getMessage()));
			handler.sendMessage(msg);
			return;
		}
		// Reached only after a 200 reply with a parsed user, since every other branch returns.
		// Posting with no delay runs the dialog on the UI thread.
		if (restartNeeded) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(GameListActivity.this);
					builder.setCancelable(false);
					builder.setTitle(R.string.restart_title);
					builder.setMessage(R.string.restart_necessary_message);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// CLEAR_TOP with NEW_TASK clears any activities above an existing
							// HomeActivity, so the screens are rebuilt with the new theme.
							Intent intent = new Intent(GameListActivity.this, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					});
					builder.show();
				}
			}, 0);
		}
	}

	/**
	 * Downloads the theme archive into a freshly emptied "theme" folder, named after the link's
	 * last segment, and returns its path. It returns null for an empty link, any failure or a name
	 * that leaves the folder. Failures after a 200 are only logged; other statuses and network
	 * errors also post a dialog.
	 */
	private String getUserTheme(String url) {
		if (url.equals("")) {
			return null;
		}
		try {
			// Create a new HttpClient
			HttpPost httppost = new HttpPost(url);
			HttpClient httpclient = HttpUtils.getNewHttpClient();

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			response.getEntity().writeTo(content);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					// Emptying the folder first keeps only the newest archive, which is what the
					// theme check in getUserData relies on.
					fileUtils.delete(fileUtils.buildInternalDirectoryPath(this, "theme"));

					fileUtils.ensureDirectoryExists(new File(fileUtils.buildInternalDirectoryPath(
							this, "theme")));

					// For example, a link ending in "/themes/blue.zip" gives the file name
					// "blue.zip".
					String filename = Uri.parse(url).getLastPathSegment();
					String path = fileUtils.buildInternalDirectoryPath(this, "theme", filename);
					// A segment such as ".." would resolve outside "theme", so the download is
					// refused.
					if (!isInFolder(fileUtils.buildInternalDirectoryPath(this, "theme"), path)) {
						Log.e(TAG, "invalid theme file name : " + filename);
						return null;
					}

					// The stream is closed in the finally block on both the success and failure
					// paths.
					FileOutputStream output = new FileOutputStream(path);
					try {
						output.write(content.toByteArray());
					} catch (Exception e) {
						Log.e(TAG, "error getting user theme", e);
						// A partly written file is no download, and would be taken for one later.
						new File(path).delete();
						return null;
					} finally {
						output.close();
					}
					return path;
				} catch (Exception e) {
					Log.e(TAG, "error getting user theme", e);
				}
			} else {
				// SENDBACK
				int code = response.getStatusLine().getStatusCode();
				switch (code) {
				case HttpStatus.SC_FORBIDDEN:
					// SENDBACK
					Log.d(TAG, "access forbiden");
					Message msg = handler
							.obtainMessage(ERROR_MESSAGE, getString(R.string.authentication_issue));
					handler.sendMessage(msg);
					break;
				case HttpStatus.SC_NOT_FOUND:
					// SENDBACK
					Log.d(TAG, "user not found");
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.data_not_found_issue));
					handler.sendMessage(msg);
					break;
				default:
					// SENDBACK
					Log.d(TAG, "strange code " + code);
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(
							R.string.detailed_server_connection_issue, code));
					handler.sendMessage(msg);
				}
				return null;
			}
		} catch (UnknownHostException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		} catch (HttpHostConnectException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_timeout_issue));
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e(TAG, "error getting user splashscreen", e);
			// SENDBACK
			Message msg = handler
					.obtainMessage(ERROR_MESSAGE, getString(R.string.data_request_issue, e.getMessage()));
			handler.sendMessage(msg);
		}
		return null;
	}

	/**
	 * Get the user splashscreen and return the corresponding file name
	 * 
	 * @param url
	 *            : ressource link
	 * @return the file name
	 */
	private String getUserSplashscreen(String url) {
		// Follows the same steps as getUserTheme in the "splashscreen" folder and returns the full
		// local path, not only the file name. Emptying the folder keeps a single file, whose name
		// getUserData compares on the next refresh.
		if (url.equals("")) {
			return null;
		}
		try {
			// Create a new HttpClient
			HttpPost httppost = new HttpPost(url);
			HttpClient httpclient = HttpUtils.getNewHttpClient();

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			response.getEntity().writeTo(content);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					fileUtils.delete(fileUtils.buildInternalDirectoryPath(this, "splashscreen"));

					fileUtils.ensureDirectoryExists(new File(fileUtils.buildInternalDirectoryPath(
							this, "splashscreen")));

					String filename = Uri.parse(url).getLastPathSegment();
					String path = fileUtils.buildInternalDirectoryPath(this, "splashscreen",
							filename);
					if (!isInFolder(fileUtils.buildInternalDirectoryPath(this, "splashscreen"), path)) {
						Log.e(TAG, "invalid splashscreen file name : " + filename);
						return null;
					}

					FileOutputStream output = new FileOutputStream(path);
					try {
						output.write(content.toByteArray());
					} catch (Exception e) {
						Log.e(TAG, "error getting user splashscreen", e);
						// A partly written file is no download, and would be taken for one later.
						new File(path).delete();
						return null;
					} finally {
						output.close();
					}

					return path;
				} catch (Exception e) {
					Log.e(TAG, "error getting user splashscreen", e);
				}
			} else {
				// SENDBACK
				int code = response.getStatusLine().getStatusCode();
				switch (code) {
				case HttpStatus.SC_FORBIDDEN:
					// SENDBACK
					Log.d(TAG, "access forbiden");
					Message msg = handler
							.obtainMessage(ERROR_MESSAGE, getString(R.string.authentication_issue));
					handler.sendMessage(msg);
					break;
				case HttpStatus.SC_NOT_FOUND:
					// SENDBACK
					Log.d(TAG, "user not found");
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.data_not_found_issue));
					handler.sendMessage(msg);
					break;
				default:
					// SENDBACK
					Log.d(TAG, "strange code " + code);
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(
							R.string.detailed_server_connection_issue, code));
					handler.sendMessage(msg);
				}
				return null;
			}
		} catch (UnknownHostException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		} catch (HttpHostConnectException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_timeout_issue));
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e(TAG, "error getting user splashscreen", e);
			// SENDBACK
			Message msg = handler
					.obtainMessage(ERROR_MESSAGE, getString(R.string.data_request_issue, e.getMessage()));
			handler.sendMessage(msg);
		}
		return null;
	}

	/**
	 * Get game ressources and return the corresponding link for locations usage
	 * 
	 * @param url
	 *            : ressource link
	 * @return the link
	 */
	private String getGameRessource(String url) {
		// Pictures share one folder that is never emptied here, so a file already named after the
		// link's last segment is returned without a request. Two links with the same last segment
		// map to the same file, and the second reuses the first. getUserData prunes files no
		// longer in use.
		if (url.equals("")) {
			return null;
		}
		String folder = fileUtils.buildInternalDirectoryPath(this, "ressources");
		if (new File(folder).exists()) {
			String filename = Uri.parse(url).getLastPathSegment();
			String path = fileUtils.buildInternalDirectoryPath(this, "ressources", filename);
			if (isInFolder(folder, path) && new File(path).exists()) {
				// ressource already registered
				return path;
			}
		}

		try {
			// Create a new HttpClient
			HttpPost httppost = new HttpPost(url);
			HttpClient httpclient = HttpUtils.getNewHttpClient();

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			response.getEntity().writeTo(content);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					// The folder may not exist yet on the first picture download, which is why the
					// earlier lookup skipped it.
					fileUtils.ensureDirectoryExists(new File(folder));

					String filename = Uri.parse(url).getLastPathSegment();
					String path = fileUtils.buildInternalDirectoryPath(this, "ressources", filename);
					if (!isInFolder(folder, path)) {
						Log.e(TAG, "invalid game ressource file name : " + filename);
						return null;
					}

					FileOutputStream output = new FileOutputStream(path);
					try {
						output.write(content.toByteArray());
					} catch (Exception e) {
						Log.e(TAG, "error getting game ressource", e);
						// A partly written file is no download, and would be taken for one later.
						new File(path).delete();
						return null;
					} finally {
						output.close();
					}

					return path;
				} catch (Exception e) {
					Log.e(TAG, "error getting game ressource", e);
				}
			} else {
				// SENDBACK
				int code = response.getStatusLine().getStatusCode();
				switch (code) {
				case HttpStatus.SC_FORBIDDEN:
					// SENDBACK
					Log.d(TAG, "access forbiden");
					Message msg = handler
							.obtainMessage(ERROR_MESSAGE, getString(R.string.authentication_issue));
					handler.sendMessage(msg);
					break;
				case HttpStatus.SC_NOT_FOUND:
					// SENDBACK
					Log.d(TAG, "user not found");
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.data_not_found_issue));
					handler.sendMessage(msg);
					break;
				default:
					// SENDBACK
					Log.d(TAG, "strange code " + code);
					msg = handler.obtainMessage(ERROR_MESSAGE, getString(
							R.string.detailed_server_connection_issue, code));
					handler.sendMessage(msg);
				}
				return null;
			}
		} catch (UnknownHostException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		} catch (HttpHostConnectException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_connection_issue));
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			// SENDBACK
			Message msg = handler.obtainMessage(ERROR_MESSAGE, getString(R.string.server_timeout_issue));
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e(TAG, "error getting game ressource", e);
			// SENDBACK
			Message msg = handler
					.obtainMessage(ERROR_MESSAGE, getString(R.string.data_request_issue, e.getMessage()));
			handler.sendMessage(msg);
		}
		return null;
	}
	
	/**
	 * Check that a file path is located inside the given folder
	 * 
	 * @param folder
	 *            : the folder
	 * @param path
	 *            : the file path
	 * @return true if the file is inside the folder
	 */
	private boolean isInFolder(String folder, String path) {
		// Both paths are resolved to canonical form, so ".." and links are followed before
		// comparing. Any IOException counts as outside the folder.
		try {
			String base = new File(folder).getCanonicalPath();
			// The separator is appended, so a sibling such as "ressources2/x" fails for
			// "ressources", and the folder itself does not count as inside.
			return new File(path).getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the current user id
	 */
	private long getCurrentUser() {
		// Returns -1 when no client is stored or when onDestroy has nulled the preferences.
		return preferences != null ? preferences.getLong(
				getString(R.string.key_current_client), -1) : -1;
	}

	/**
	 * Set the current user id
	 * 
	 * @param id
	 *            the user id
	 */
	private void setCurrentClient(long id) {
		// The edit is handed to the platform adapter to be saved; it is skipped once the
		// preferences are gone.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit().putLong(
					getString(R.string.key_current_client), id);
			ApiFeatures.getInstance().getApiPlatformAdapter()
					.applyPreferenceChanges(editor);
		}
	}

	/**
	 * @return the last known server time
	 */
	private long getServerTime() {
		return preferences != null ? preferences.getLong(
				getString(R.string.key_server_time), -1) : -1;
	}

	/**
	 * @return the last refresh time
	 */
	private long getRefreshTime() {
		return preferences != null ? preferences.getLong(
				getString(R.string.key_last_refresh_time), -1) : -1;
	}

	/**
	 * Set the last refresh time
	 * 
	 * @param time
	 *            the refresh time in milliseconds
	 */
	private void setRefreshTime(long time) {
		// Called from the refresh worker, only after all the data have been stored.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit().putLong(
					getString(R.string.key_last_refresh_time), time);
			ApiFeatures.getInstance().getApiPlatformAdapter()
					.applyPreferenceChanges(editor);
		}
	}

	/**
	 * @return the 'Force on foreground' preference
	 */
	public boolean forceForegroundEnabled() {
		// Read in onResume to decide whether the window goes fullscreen.
		return preferences != null ? preferences.getBoolean(
				getString(R.string.key_force_foreground), false) : false;
	}

	/**
	 * The one progress dialog; handler creates, replaces and dismisses it on the UI thread, and
	 * onDestroy dismisses it.
	 */
	private ProgressDialog progression;

	/**
	 * Wake lock held while the user data are refreshed.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Acquire a wake lock.
	 */
	private void aquireLocks() {
		// The previous lock object is passed in and the returned one is kept for releaseLocks.
		wakeLock = SystemUtils.acquireWakeLock(this, wakeLock);
	}

	/**
	 * Release the wake lock if held.
	 */
	private void releaseLocks() {
		// Release the wake lock
		if (wakeLock != null && wakeLock.isHeld()) {
			// The isHeld check keeps a lock that was never taken, or was already released, from
			// being released again.
			wakeLock.release();
			Log.i(TAG, "Releasing wake lock.");
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false means the search key starts no search from this screen.
		return false;
	}

	/**
	 * @return the 'Offline mode' preference
	 */
	private boolean offlineModeEnabled() {
		// Checked before each refresh; when it is on, the list always loads from the local store.
		return preferences != null ? preferences.getBoolean(
				getString(R.string.key_offline_mode), false) : false;
	}
}
