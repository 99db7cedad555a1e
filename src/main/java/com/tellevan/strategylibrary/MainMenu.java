package com.tellevan.strategylibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/**
 * Hosts MainMenuFragment, giving it the intent's extras as arguments (e.g. "isnetworkmode" from the
 * "your turn" notification). Shows the errors the game data loaders collected, and gates the play
 * buttons on the server's ban status.
 */
public class MainMenu extends com.tellevan.strategylibrary.core.FragmentActivityLocalized {
	/** The screen on/off receiver of the process (ReceiverScreenONOFF.initReceiver registers it once). */
	static android.content.BroadcastReceiver screenReceiver;
	MainMenuFragment fragment;

	static ThrowedExceptions[] loadExceptions() {
		return new ThrowedExceptions[]{GameForm.throwResourceLoadException, LoadMaps.throwLoadMapsException, LoadMaps.throwLoadUserMaps,
				LoadEffectDefs.throwLoadEffectDefinitionException, LoadConsts.throwLoadConstException, LoadGraphics.throwLoadGraphicsException,
				LoadGraphics.throwLoadTextureImagesException, LoadInitialSetup.throwLoadInitialSetupException, LoadBuildables.throwLoadBuildListException,
				LoadSounds.throwLoadSoundsException, LoadTransformTypes.throwLoadTransformTypesException, LoadShopItems.throwLoadShopItemsException};
	}

	/** True when a game data loader collected an error at the start. */
	public static boolean hasLoadExceptionToThrow() {
		for (ThrowedExceptions e : loadExceptions()) if (e.isSet()) return true;
		return false;
	}

	/**
	 * True when the server marked the player as banned from the game (Application.hasBStatus); a
	 * notice is then shown and the caller must not open the screen.
	 */
	public static boolean handleAndAskBStatus(Activity activity) {
		if (!Application.hasBStatus()) return false;
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
		dialog.txtTitle.setText(R.string.ZTS_Warning);
		dialog.txtMsg.setText("Your account is banned from the game. Contact " + Defines.EMAIL_ZTS + " if you think this is a mistake.");
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_container);
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
			fragment = new MainMenuFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		} else {
			fragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
		if (hasLoadExceptionToThrow()) showLoadExceptions();
		screenReceiver = ReceiverScreenONOFF.initReceiver(getApplicationContext(), screenReceiver);
		// push registration for the "your turn" messages, where the game has a GCM sender and the device Play services
		if (Defines.needGoogleCloudMessaging() && Google.checkPlayServices(this) && Google.getRegistrationId(this).isEmpty())
			Google.registerInBackground(getApplicationContext());
	}

	void showLoadExceptions() {
		StringBuilder sb = new StringBuilder();
		for (ThrowedExceptions e : loadExceptions()) if (e.isSet()) sb.append(e.print()).append("\n");
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
		dialog.txtTitle.setText(R.string.ZTS_Warning);
		dialog.txtMsg.setText(sb.toString());
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && fragment != null && fragment.mode != MainMenuFragment.EMenuMode.DEFAULT) {
			fragment.setMenuMode(MainMenuFragment.EMenuMode.DEFAULT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MusicManager.start(this, 0);
	}
}
