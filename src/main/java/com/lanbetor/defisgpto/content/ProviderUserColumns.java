package com.lanbetor.defisgpto.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URI, MIME types and column names for User records.
 *
 */
public interface ProviderUserColumns extends BaseColumns {
	// global identity
	Uri	CONTENT_URI	= Uri.parse("content://com.lanbetor.defisgpto/users");
	/**
	 * Follows the same URI and MIME pattern as the game contracts, under the users path.
	 */
	String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.isp.defisgpto.user";
	String	CONTENT_ITEMTYPE		= "vnd.android.cursor.item/vnd.isp.defisgpto.user";
	String	DEFAULT_SORT_ORDER		= "_id";	// sort by id by default
	// paramaters
	String	THEME					= "theme";
    // splash screen
    String	SPLASHSCREEN					= "splashscreen";

    // name
    String	FIRSTNAME				= "firstname";
    String	LASTNAME   					= "lastname";
    String	COMPANY					= "company";


}
