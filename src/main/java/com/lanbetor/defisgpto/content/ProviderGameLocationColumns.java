/*
 * Constants for game location records: the content URI, the MIME types and the column names for a
 * name, latitude, longitude, radius and game id.
 */
package com.lanbetor.defisgpto.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ProviderGameLocationColumns extends BaseColumns {

	Uri CONTENT_URI = Uri.parse("content://com.lanbetor.defisgpto/gamelocations");
	String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.isp.defisgpto.gamelocation";
	String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.isp.defisgpto.gamelocation";
	String DEFAULT_SORT_ORDER = "_id"; // sort by id by default
	// identity
	// NOME
	String NAME = "name";
	// LATITUDE
	String LATITUDE = "latitude";
	// LONGITUDE
	String LONGITUDE = "longitude";
	String RADIUS = "radius";
	/**
	 * Uses the same column name, "game_id", as ProviderGameParamColumns.GAME_ID.
	 */
	String GAME_ID = "game_id";

}
