/*
 * Constants for key/value parameter rows of a game: the content URI, the MIME types, the default
 * sort order and the game id, key and value columns.
 */
package com.lanbetor.defisgpto.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ProviderGameParamColumns extends BaseColumns {

	Uri CONTENT_URI = Uri.parse("content://com.lanbetor.defisgpto/gameparams");
	String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.isp.defisgpto.gameparam";
	String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.isp.defisgpto.gameparam";
	String DEFAULT_SORT_ORDER = "_id"; // sort by id by default
	String GAME_ID = "game_id";
	// KEY
	String KEY = "key";
	// VALUE
	String VALUE = "value";
}
