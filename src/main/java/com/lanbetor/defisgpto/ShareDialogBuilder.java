package com.lanbetor.defisgpto;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a text through the apps of the device that send text.
 */
public class ShareDialogBuilder {

	private final Context context;

	public ShareDialogBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Lets the player choose the app that sends the text, with the title as its subject.
	 */
	public void showShareDialog(String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_picker_title)));
	}
}
