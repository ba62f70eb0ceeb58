package com.lanbetor.defisgpto.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.GameType;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;

public class HelpActivity extends Activity implements View.OnClickListener {

	/** TAG pour les logs **/
	protected final static String TAG = HelpActivity.class.getSimpleName();

	/** le jeu cours **/
	private ParcelGame game = null;
	
	/** Fournisseur de donnée local */
	protected LocalProviderUtils providerUtils;
	
	private WebView web = null;
	private Button btnReturn = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		// Récupère les informations de l'activité
		Intent data = getIntent();
		// Contrôle les paramètres
		if (data == null || data.getLongExtra("extra_gameid", -1L) == -1L) {
			// Sinon, on ferme l'activité
			Log.d(TAG, "onCreate(): No game id provided");
			// Without a game there is nothing to display, so the activity closes at once.
			finish();
		} else {
			// Chargement du jeu via le provider
			providerUtils = LocalProviderUtils.Factory.get(this);
			// Récupère le jeu associé
			game = providerUtils.getGame(data.getLongExtra("extra_gameid", -1L),true);
			if (game == null) {
				Log.d(TAG, "onCreate(): No game found");
				finish();
			} else {
				Log.d(TAG, String.format("onCreate(): game found : %1$s",game));

				// Récupère les composants de la fenêtre
				btnReturn = (Button) findViewById(R.id.btnReturn);

				// Récupère les actions de la fenêtre
				btnReturn.setOnClickListener(this);

				// On initialise la webview qui va contenir le texte d'intro du jeu
				web = (WebView) findViewById(R.id.intro_web);

				// Game types outside 1 to 6 fall back to the welcome page.
				String introUrl = "welcome.html";

				// On définit l'intro à afficher en fonction du type de jeu
				switch (game.getType()) {
				case GameType.MISSION:
					introUrl = "intro_mission.html";
					break;
				case GameType.PENDU:
					introUrl = "intro_pendu.html";
					break;
				case GameType.BALANCE:
					introUrl = "intro_balance.html";
					break;
				case GameType.COMPASS:
					introUrl = "intro_compass.html";
					break;
				case GameType.HOTCOLD:
					introUrl = "intro_hotcold.html";
					break;
				case GameType.ORIENTATION:
					introUrl = "intro_orientation.html";
					break;
				}
				introUrl = getLocalizedUrl("file:///android_asset/html",introUrl);
				web.loadUrl(introUrl);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnReturn:
			// Ferme l'activité
			finish();
			break;
		}
	}

	/**
	 * En fonction de la langue par défaut du téléphone retourne le chemin
	 * d'accès au fichier.
	 */
	private String getLocalizedUrl(String parent, String filename) {
		String locale = "";
		// Only French ("fra" in ISO 639-2) has its own folder; every other language uses the base
		// folder.
		final String language = getResources().getConfiguration().locale.getISO3Language().toLowerCase();
		if (language.equals("fra")) {
			locale = "fr";
		}
		if (locale.equals("")) {
			// Default URL
			return parent+"/"+filename;
		} else {
			return parent+"/"+locale+"/"+filename;
		}
	}

}
