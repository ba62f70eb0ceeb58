/*
 * Parses the server's reply to a game check: parseGame builds a ParcelGame holding only the id
 * from the game root's attributes and stores the root's time attribute in the SettingsActivity
 * preferences, and parseError reads the message from an error root. Both methods ignore XML parse
 * failures and return what was read before them.
 */
package com.lanbetor.defisgpto.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class SaxVerificationParser {

	private static final String TAG = SaxVerificationParser.class.getSimpleName();

	// Error
	private static final String MESSAGE = "message";
	private static final String ERROR = "error";
	// Game
	private static final String GAME = "game";
	private static final String ID = "id";
	// Time
	private static final String TIME = "time";
	
	private final Context context;
	private SharedPreferences preferences;
	
	private String message;
	private ParcelGame currentGame = null;
	    	
	public SaxVerificationParser(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
	}
	
	public String parseError(InputStream input) throws Exception {
		RootElement root = new RootElement(ERROR);
		message = "";
		root.setStartElementListener(new StartElementListener() {
		            public void start(Attributes attributes) {
					message = attributes.getValue("",MESSAGE);				
            		}
        	});
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { }
		return message;
	}
		
	public ParcelGame parseGame(InputStream input) throws Exception {
        RootElement root = new RootElement(GAME);
		// Reset so a reply whose root is not game, or that fails before the root starts, returns
		// null rather than the previous call's game.
		currentGame = null;
		root.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentGame = new ParcelGame();
				try { currentGame.setId(Integer.parseInt(attributes.getValue("",ID))); } 
				catch (Exception e) { Log.e(TAG, "Error parsing game id", e); }
				// Stored at once, so the time is kept even if parsing fails later.
				try { setServerTime(Long.parseLong(attributes.getValue("", TIME))); }						
				catch (Exception e) { Log.e(TAG, "Error parsing server time", e); }
			}
		});
		// A failure after the root start still returns the game built up to that point.
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { }
		return currentGame;
	}
	
	/**
	 * Writes time under the key_server_time resource key through the platform adapter.
	 */
	private void setServerTime(long time) {
		if (preferences!= null)
			ApiFeatures.getInstance().getApiPlatformAdapter()
					.applyPreferenceChanges(
							preferences.edit().putLong(context.getString(R.string.key_server_time), time)
					);
	}	
}
