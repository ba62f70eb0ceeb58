package com.lanbetor.defisgpto.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;

/**
 * Deletes the stored games and clients once the player confirms, then runs the given task on the
 * main thread.
 */
public class DeleteAllGames extends Handler {

	private final Context context;
	private final Runnable done;

	/**
	 * @param done
	 *            run once everything is deleted
	 */
	public DeleteAllGames(Context context, Runnable done) {
		super(Looper.getMainLooper());
		this.context = context;
		this.done = done;
	}

	/**
	 * Asks the player to confirm; no leaves everything as it is.
	 */
	@Override
	public void handleMessage(Message msg) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.gamelist_reset)
				.setMessage(R.string.games_data_will_be_reseted)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LocalProviderUtils.Factory.get(context).deleteAllUsers();
						post(done);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}
}
