/*
 * Constants for key/value parameter rows of a game location: the content URI, the MIME types, the
 * default sort order and the key and value column names.
 */
package com.lanbetor.defisgpto.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ProviderGameLocationParamColumns extends BaseColumns {

	Uri CONTENT_URI = Uri.parse("content://com.lanbetor.defisgpto/gamelocationparams");
	/**
	 * Column name "location_id"; none of these constants says which table it refers to.
	 */
	String LOCATION_ID = "location_id";
	String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.isp.defisgpto.gamelocationparam";
	String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.isp.defisgpto.gamelocationparam";
	String DEFAULT_SORT_ORDER = "_id"; // sort by id by default

	// KEY
	String KEY = "key";
	// VALUE
	String VALUE = "value";
}
