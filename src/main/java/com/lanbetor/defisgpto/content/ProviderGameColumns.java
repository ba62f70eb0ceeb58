/*
 * Constants for game records: the content URI, the directory and item MIME types, the default sort
 * order and the column names.
 */
package com.lanbetor.defisgpto.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ProviderGameColumns extends BaseColumns {

	Uri	CONTENT_URI				= Uri.parse("content://com.lanbetor.defisgpto/games");
	String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.isp.defisgpto.game";
	String	CONTENT_ITEMTYPE		= "vnd.android.cursor.item/vnd.isp.defisgpto.game";
	/**
	 * "_id" is the BaseColumns _ID column name, so rows are ordered by that column unless a caller
	 * passes another order.
	 */
	String	DEFAULT_SORT_ORDER		= "_id";	// sort by id by default
    // game format
    String	TYPE					= "type";
	// game identity
	String	NAME					= "name";
    String	USER_ID				= "user_id";

}
