/*
 * Parses score replies from the server into ParcelGameScore objects. parseScores turns each score
 * child of a scores root into a list entry, while parsePlayerScore reads a single score from
 * attributes on the scores root itself; parseError reads the message from an error root. Missing
 * or non-numeric number attributes are logged and left unset, but XML failures in the two score
 * methods reach the caller, whereas parseError ignores them.
 */
package com.lanbetor.defisgpto.content;

import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SaxScoreParser {

	private static final String TAG = SaxScoreParser.class.getSimpleName();
	
	// Error
	private static final String MESSAGE = "message";
	private static final String ERROR = "error";
	// Scores
	private static final String GAME_ID = "game_id";
	private static final String SCORE_ID = "score_id";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String SCORE = "score";
	private static final String TIME_ELAPSED = "time_elapsed";
	private static final String SCORES = "scores";
	private static final String LOCATIONS = "locations";
	private static final String RANK = "rank";
	private static final String TIME = "time";

	private final Context context;
	
	private String message;
	private ParcelGameScore score;
	private List<ParcelGameScore> scores;
	
	public SaxScoreParser(Context context) {
		this.context = context;
	}
	
	public String parseError(InputStream input) throws Exception {
		RootElement root = new RootElement(ERROR);
		// Returned as is if parsing fails before the root starts; a root without a message
		// attribute yields null.
		message = "";
		root.setStartElementListener(new StartElementListener() {
		            public void start(Attributes attributes) {
				message = attributes.getValue("",MESSAGE);				
            		}
        	});
		// Parse failures are ignored, so the caller gets whatever message was read first.
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { }
		return message;
	}
	
	public List<ParcelGameScore> parseScores(InputStream input) throws Exception {
		// A new list each call, so results never accumulate across calls; with no score elements
		// the empty list is returned.
		scores = new ArrayList<ParcelGameScore>();
        RootElement root = new RootElement(SCORES);
		// Only direct children of the scores root are matched.
		Element element = root.getChild("score");
		element.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// A local object per element, so each entry is built independently of the
					// others.
					ParcelGameScore currentScore = new ParcelGameScore();
					try { currentScore.setId(Integer.parseInt(attributes.getValue("",ID))); }						
					catch (Exception e) { Log.e(TAG, "Error parsing score id", e); }
					try { currentScore.setGameId(Integer.parseInt(attributes.getValue("",GAME_ID))); }
					catch (Exception e) { Log.e(TAG, "Error parsing game id", e); }
					currentScore.setName(attributes.getValue("",NAME));
					try { currentScore.setScore(Integer.parseInt(attributes.getValue("",SCORE))); }
					catch (Exception e) { Log.e(TAG, "Error parsing score", e); }
					try { currentScore.setTimeElapsed(Integer.parseInt(attributes.getValue("",TIME_ELAPSED))); }
					catch (Exception e) { Log.e(TAG, "Error parsing time elapsed", e); }
					try { currentScore.setLocations(Integer.parseInt(attributes.getValue("",LOCATIONS))); }
					catch (Exception e) { Log.e(TAG, "Error parsing locations", e); }
					try { currentScore.setRank(Integer.parseInt(attributes.getValue("",RANK))); }
					catch (Exception e) { Log.e(TAG, "Error parsing rank", e); }
					scores.add(currentScore.clone());
				}
			});
		// Errors are rethrown unchanged, so no partial list is returned on failure.
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { throw e; }
		return scores;
	}

	/**
	 * Reads the root's own attributes, using score_id rather than id; name, time_elapsed and
	 * locations are not read.
	 */
	public ParcelGameScore parsePlayerScore(InputStream input) throws Exception {
        RootElement root = new RootElement(SCORES);
		root.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					score = new ParcelGameScore();
					try { score.setId(Integer.parseInt(attributes.getValue("",SCORE_ID))); }						
					catch (Exception e) { Log.e(TAG, "Error parsing score id", e); }
					try { score.setGameId(Integer.parseInt(attributes.getValue("",GAME_ID))); }
					catch (Exception e) { Log.e(TAG, "Error parsing game id", e); }
					try { score.setScore(Integer.parseInt(attributes.getValue("",SCORE))); }
					catch (Exception e) { Log.e(TAG, "Error parsing score", e); }
					try { score.setRank(Integer.parseInt(attributes.getValue("",RANK))); }
					catch (Exception e) { Log.e(TAG, "Error parsing rank", e); }
				}
			});
		// A root other than scores or malformed XML throws here.
		try { Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler()); }
		catch (Exception e) { throw e; }
		return score;
	}
}
