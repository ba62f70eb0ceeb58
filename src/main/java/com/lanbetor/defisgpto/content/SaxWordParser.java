/*
 * Loads a word list from an XML raw resource: each word child of the words root adds its value
 * attribute to the list, in document order. The stream is opened and closed here, and parse errors
 * reach the caller.
 */
package com.lanbetor.defisgpto.content;

import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SaxWordParser {

	private static final String TAG = SaxWordParser.class.getSimpleName();
	
	private static final String WORDS = "words";
	private static final String WORD = "word";
	private static final String VALUE = "value";

	private final Context context;
	
	private List<String> words = null;
	    	
	public SaxWordParser(Context context) {
		this.context = context;
	}
	
	public List<String> parse(int rawRessourceId) throws Exception {
	        RootElement root = new RootElement(WORDS);
		Element word = root.getChild(WORD);
		// A new list each call; a word element without a value attribute adds null.
		words = new ArrayList<String>();
		word.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					words.add(attributes.getValue("",VALUE));
				}
			});
		InputStream mInputStream = null;
		try { 
			// Closed in the finally block, so the resource is released whether parsing succeeds or
			// throws.
			mInputStream = context.getResources().openRawResource(rawRessourceId);
			Xml.parse(mInputStream, Xml.Encoding.UTF_8, root.getContentHandler()); 
		}
		catch (Exception e) { throw e; }
		finally { if (mInputStream != null) mInputStream.close(); }
		return words;
	}
}
