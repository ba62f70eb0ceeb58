/*
 * Turns the server's XML replies into model objects: parseError pulls the message attribute from
 * an error root, and parseUser walks a user, games, game tree with locations and params below each
 * game. parseUser registers one android.sax listener per element path, and these listeners share
 * the current objects and lists held in instance fields. A start callback creates an object and
 * fresh child lists, children append through the parent's current field, and end callbacks attach
 * the lists. The time attribute on the user element is saved to preferences as a side effect.
 * Since listener state lives in fields, two parses on one instance must not overlap.
 */
package com.lanbetor.defisgpto.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SaxGameParser {

	private static final String TAG = SaxGameParser.class.getSimpleName();
	
	// Error
	private static final String MESSAGE = "message";
	private static final String ERROR = "error";
	// User
	private static final String ID = "id";
	private static final String FIRSTNAME = "firstname";
	private static final String LASTNAME = "lastname";
	private static final String COMPANY = "company";
	private static final String SPLASHSCREEN = "splashscreen";
	private static final String THEME = "interface";
	private static final String USER = "user";
	// Game
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String GAMES = "games";
	private static final String GAME = "game";
	// Location
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String RADIUS = "radius";
	private static final String LOCATIONS = "locations";
	private static final String LOCATION = "location";
	// Game param
	private static final String VALUE = "value";
	private static final String KEY = "key";
	private static final String PARAMS = "params";
	private static final String PARAM = "param";
	// Time
	private static final String TIME = "time";

	private final Context context;
	/**
	 * Private preferences file named SettingsActivity, where setServerTime writes the server time.
	 */
	private SharedPreferences preferences;

	private String message;
	/**
	 * Parse state shared by the parseUser listeners; each start callback replaces its current
	 * object, so only the most recently opened element of each kind is tracked.
	 */
	private ParcelUser user = null;
	private ParcelGame currentGame = null;
	private ParcelGameLocation currentLocation = null;
	private ParcelGameParam currentParam = null;
	private ParcelGameLocationParam currentLocationParam = null;
	/**
	 * Each list is replaced when its parent element starts, so children collected for one game or
	 * location never leak into the next.
	 */
	private ArrayList<ParcelGame> games = null;
	private ArrayList<ParcelGameLocation> locations = null;	
	private ArrayList<ParcelGameParam> params = null;
	private ArrayList<ParcelGameLocationParam> locationparams = null;	
	
	public SaxGameParser(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
	}
	
	public String parseError(InputStream input) throws Exception {
		RootElement root = new RootElement(ERROR);
		// Reset before parsing: if parsing fails before the root starts, "" is returned; if the
		// error element lacks a message attribute, getValue gives null.
		message = "";
		root.setStartElementListener(new StartElementListener() {
		            public void start(Attributes attributes) {
				message = attributes.getValue("",MESSAGE);				
            		}
        	});
		// Any parse failure is swallowed, including a root other than error, and whatever message
		// was read is still returned.
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { }
		return message;
	}
	
	public ParcelUser parseUser(InputStream input) throws Exception {
        	RootElement root = new RootElement(USER);
		root.setElementListener(new ElementListener() {
					public void start(Attributes attributes) {
						user = new ParcelUser();
		   				// The games list is attached only in end(), so the user holds it only once
		   				// the closing user tag is reached.
		   				games = new ArrayList<ParcelGame>();
						// Integer.parseInt throws on a missing (null) or non-numeric id; the error
						// is logged, the id keeps its default and parsing continues.
						try { user.setId(Integer.parseInt(attributes.getValue("",ID))); }						
						catch (Exception e) { Log.e(TAG, "Error parsing user id", e); }
						user.setFirstName(attributes.getValue("",FIRSTNAME));
						user.setLastName(attributes.getValue("",LASTNAME));
						user.setCompany(attributes.getValue("",COMPANY));
						user.setSplashscreen(attributes.getValue("",SPLASHSCREEN));
						user.setTheme(attributes.getValue("",THEME));					
						// The time is written to preferences immediately, so it stays saved even
						// if parseUser later fails and returns null.
						try { setServerTime(Long.parseLong(attributes.getValue("", TIME))); }						
						catch (Exception e) { Log.e(TAG, "Error parsing server time", e); }
					}
                    public void end() {
						user.setGames(games);
					}
        		});
       		// Paths are relative to the root, so only user/games/game fires these listeners.
       		Element game = root.getChild(GAMES).getChild(GAME);
		game.setElementListener(new ElementListener() {
					public void start(Attributes attributes) {
						currentGame = new ParcelGame();
						// These lists are attached by the end listeners of the locations and
						// params elements, which fire before the game's own end.
						locations = new ArrayList<ParcelGameLocation>();
						params = new ArrayList<ParcelGameParam>();
						try { currentGame.setId(Integer.parseInt(attributes.getValue("",ID))); }						
						catch (Exception e) { Log.e(TAG, "Error parsing game id", e); }
                		        // user is set because the root start always runs before any nested
                		        // game.
                		        currentGame.setUserId(user.getId());
						currentGame.setName(attributes.getValue("",NAME));
						try { currentGame.setType(Integer.parseInt(attributes.getValue("",TYPE))); }						
						catch (Exception e) { Log.e(TAG, "Error parsing game type", e); }
					}
					public void end() {
						// A clone is stored because currentGame is replaced by the next game's
						// start.
						games.add(currentGame.clone());
					}
				});		
		Element location = game.getChild(LOCATIONS).getChild(LOCATION);
		location.setElementListener(new ElementListener() {
				    	public void start(Attributes attributes) {
						currentLocation = new ParcelGameLocation();
						try { currentLocation.setId(Integer.parseInt(attributes.getValue("",ID))); }						
						catch (Exception e) { Log.e(TAG, "Error parsing location id", e); }
	                    	currentLocation.setGameId(currentGame.getId());
						currentLocation.setName(attributes.getValue("",NAME));
						// Must be created before any param child of this location starts appending
						// to it.
						locationparams = new ArrayList<ParcelGameLocationParam>();					
       					
						// A missing coordinate is left at the Location default and a non-numeric
						// one is logged and skipped; for example latitude="48.85" with no
						// longitude gives latitude 48.85 and the default longitude.
						Location mLocation = new Location("gps");
						try { if(attributes.getValue("",LATITUDE) != null) mLocation.setLatitude(Float.parseFloat(attributes.getValue("",LATITUDE))); }       						
						catch (Exception e) { Log.e(TAG, "Error parsing location latitude", e); }
						try { if(attributes.getValue("",LONGITUDE) != null) mLocation.setLongitude(Float.parseFloat(attributes.getValue("",LONGITUDE))); }       						
						catch (Exception e) { Log.e(TAG, "Error parsing location longitude", e); }
						currentLocation.setLocation(mLocation);
						try { currentLocation.setRadius(Integer.parseInt(attributes.getValue("",RADIUS))); }       						
						catch (Exception e) { Log.e(TAG, "Error parsing location radius", e); }
					}
                    	public void end() {
						// The params end listener has already set locationparams on
						// currentLocation, so the clone carries them.
						locations.add(currentLocation.clone());
					}
                });
		// location/params/param is a different path from game/params/param, so the two param kinds
		// never mix even though their tag names match.
		Element locationparam = location.getChild(PARAMS).getChild(PARAM);
		locationparam.setStartElementListener(new StartElementListener() {
                    	public void start(Attributes attributes) {
						currentLocationParam = new ParcelGameLocationParam();
						try { currentLocationParam.setId(Integer.parseInt(attributes.getValue("",ID))); }
						catch (Exception e) { Log.e(TAG, "Error parsing param id", e); }
						currentLocationParam.setGameLocationId(currentLocation.getId());
						currentLocationParam.setKey(attributes.getValue("",KEY));
						currentLocationParam.setValue(attributes.getValue("",VALUE));
						// Only a start listener is needed: the param is complete from its
						// attributes, so it is cloned and added at once.
						locationparams.add(currentLocationParam.clone());
					}
                 });
		// Fires at the end of params inside a location, before the location's end; a location
		// without a params element keeps whatever params ParcelGameLocation starts with.
		location.getChild(PARAMS).setEndElementListener(new EndElementListener() {
					public void end() {
						currentLocation.setParams(locationparams);
					}
				});		
		// Likewise, a game without a locations element never has setLocations called.
		game.getChild(LOCATIONS).setEndElementListener(new EndElementListener() {
					public void end() {
						currentGame.setLocations(locations);
					}
				});		

		Element param = game.getChild(PARAMS).getChild(PARAM);
		// Each game param is tagged with the current game's id, read when the game started.
		param.setStartElementListener(new StartElementListener() {
                    	public void start(Attributes attributes) {
						currentParam = new ParcelGameParam();
						try { currentParam.setId(Integer.parseInt(attributes.getValue("",ID))); }
						catch (Exception e) { Log.e(TAG, "Error parsing param id", e); }
	                    	currentParam.setGameId(currentGame.getId());
						currentParam.setKey(attributes.getValue("",KEY));
						currentParam.setValue(attributes.getValue("",VALUE));
						params.add(currentParam.clone());
					}
                });
		game.getChild(PARAMS).setEndElementListener(new EndElementListener() {
					public void end() {
						currentGame.setParams(params);
					}
				});		
		// A document that fails to parse gives no user, not the part built before the failure.
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { Log.e(TAG, "Error parsing user", e); return null; }
		// A successful parse always passes through the root start, so the user returned here is
		// non-null.
		return user;
	}
	
	/**
	 * Saves time under the key_server_time string resource and hands the editor to the platform
	 * adapter to apply.
	 */
	private void setServerTime(long time) {
		if (preferences!= null)
			ApiFeatures.getInstance().getApiPlatformAdapter()
					.applyPreferenceChanges(
							preferences.edit().putLong(context.getString(R.string.key_server_time), time)
					);
	}	
	
}
