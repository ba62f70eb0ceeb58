package com.lanbetor.defisgpto.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;

import java.util.ArrayList;

/**
 * Pendu Test activity class
 * <p>
 * Allows to test a word on the pendu game.
 * <p>
 * The player tries to unlock letters of the word.
 * 
 */
public class PenduProposalActivity extends Activity {
	protected static final String TAG = PenduProposalActivity.class.getSimpleName();

	//Application members
	private SharedPreferences preferences;
	private LocalProviderUtils providerUtils;
	private ParcelGame game;

	private String word;
	private long time;
	private String encryptedWord;
	private ArrayList<String> proposals;

	//View members
	private TextView tvWord, tvTime;
	private Button btnSubmit;
	private EditText editLetter;

	/**
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen stays on while a letter is being chosen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.pendu_proposal);

		if (preferences == null) {
			preferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		}

		// Full screen only when the force-foreground setting is on.
		if (forceForegroundEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		//Providers init
		providerUtils = LocalProviderUtils.Factory.get(this);

		//View initialization
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvWord = (TextView) findViewById(R.id.tv_word);
		editLetter = (EditText) findViewById(R.id.editLetter);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		
		// Keeps the field to at most one letter.
		editLetter.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
			
			public void afterTextChanged(Editable s) {
		        int position = s.length();
		        // Deleting here calls this method again with the shorter text. A trailing
		        // non-letter is removed.
		        if (position > 0 && !Character.isLetter(s.charAt(position - 1))) {
		        	//Delete the character entered if it is not a letter
		        	s.delete(position - 1, position);
		        } else if (position > 1) {
		        	//Only one character allowed
		        	s.delete(0, 1);
		        }
	        }
		});
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = editLetter.getText().length();
				String letter = editLetter.getText().toString();
				// The last character must be a letter. An empty field shows the invalid-character
				// dialog.
				if (position > 0 && Character.isLetter(letter.charAt(position - 1))) {
					submitLetter(letter);
				} else {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(PenduProposalActivity.this);
			    	builder.setCancelable(false);
					builder.setMessage("Caractère invalide !");
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			}
		});

		//Retrieves game data
		Intent data = getIntent();
		// -1 marks a missing game id.
		if (data != null && data.getLongExtra("extra_gameid", -1) != -1) {
			game = providerUtils.getGame(data.getLongExtra("extra_gameid", -1), true);
			if (game == null) {
				Log.d(TAG, "onCreate(): No game found");
				finish();
			} else {
				// Milliseconds. If absent, -1 / 1000 displays as 0.
				time = data.getLongExtra("extra_time", -1);
				word = data.getStringExtra("extra_word");
				proposals = new ArrayList<String>();
				// Proposals made so far in the game activity. Letters added here are returned in
				// the result.
				proposals = data.getStringArrayListExtra("extra_proposals");

				//Display time
				tvTime.setText(getString(R.string.remaining_time_template, time / 1000));
				
				//First check if the word has been found
				checkWord();
			}
		} else {
			Log.d(TAG, "onCreate(): No game id provided");
			finish();
		}
	}

	/**
	 * Private method to submit a letter proposal
	 * 
	 * @param letter the proposed letter, as a string (for toLowerCase() function)
	 */
	private void submitLetter(String letter) {
		// Lowercased because the game activity always passes a lowercase word.
		letter = letter.toLowerCase();
		// Repeating a letter only shows a message. The activity stays open and proposals are
		// unchanged.
		if (proposals.contains(letter)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage("Lettre déjà proposée !");
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		} else {
			// Recorded before checking, so both right and wrong letters count as proposed.
			proposals.add(letter);
			if (word.contains(letter)) {
				//Correct letter
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage("Lettre débloquée : " + letter.toUpperCase());
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A correct letter lets the player keep proposing. The activity returns
						// only once the word is complete.
						if (checkWord()) {
							Intent resultIntent = new Intent();
							resultIntent.putStringArrayListExtra("extra_proposals", proposals);
							setResult(Activity.RESULT_OK, resultIntent);
							finish();
						}
					}
				});
				builder.show();
			} else {
				//Wrong letter
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage("Dommage !");
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A wrong letter ends the turn and returns the proposals, including this
						// one.
						Intent resultIntent = new Intent();
						resultIntent.putStringArrayListExtra("extra_proposals", proposals);
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * Private method to check if the word is found
	 * 
	 * @return true if found, false otherwise
	 */
	private boolean checkWord() {
		//Show unlocked letters
		boolean wordCompleted = true;
		encryptedWord = "";
		for (int i=0 ; i<word.length() ; i++) {
			if (proposals.contains(word.substring(i, i+1))) {
				encryptedWord += word.charAt(i);
			} else {
				encryptedWord += "_";
				wordCompleted = false;
			}
		}
		tvWord.setText(addSpaces(encryptedWord).toUpperCase());
		
		return wordCompleted;
	}

	/**
	 * Private method to add spaces between letters
	 * 
	 * @param word the word (encrypted)
	 * @return the word with added spaces between letters
	 */
	private String addSpaces (String word) {
		String tempWord = "";

		for (int i=0 ; i<word.length() ; i++) {
			tempWord += word.charAt(i) + " ";
		}

		return tempWord;
	}

	/**
	 * @see Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		//Not allowed
		return false;
	}

	/**
	 * @see Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		//Not allowed
		return;
	}
	
	/**
	 * Private method to check if the forceForeground setting option is enable (prevent the application from going in background)
	 * 
	 * @return true if enabled, false otherwise
	 */
	public boolean forceForegroundEnabled() {
		// Without preferences the option counts as disabled.
		if (preferences != null) {
			return preferences.getBoolean(getString(R.string.key_force_foreground), false);
		}
		return false;
	}
}
