/*
 * Builds the map editor's in-game menu dialog and hosts the trigger editor screen. getMenuDialog
 * inflates the menu layout, wires each button through an addMenuButton helper, and returns the
 * dialog without showing it. The buttons act on the GameForm and Game passed in, and several of
 * them are disabled for FIX map types. The trigger editor button stores the GameForm in a static
 * field through setMf before starting this activity, so code running in it can read the form
 * through getMf. onCreate adds a MapEditTriggersFragment only on first creation and forwards the
 * "parampass" intent extra to it.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.Permissions;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;

public class MapEditActivity extends FragmentActivityLocalized {

	/**
	 * Shared by every instance of this activity and null until setMf runs; the trigger editor
	 * button sets it just before the activity starts.
	 */
	private static GameForm mf;
	
	/**
	 * The help dialog uses the transparent light theme and the help/news layout for the map editor
	 * help page.
	 */
	private static void addMenuButtonHelp(final GameForm mf, View viewMenu) {
		viewMenu.findViewById(R.id.btHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showHelpDialog(mf, 0, Defines.MAPEDITOR_HELP, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
			}
		});
	}

	/**
	 * The load button is hidden and gets no listener, so it has no effect in the editor menu.
	 */
	private static void addMenuButtonLoad(View viewMenu) {
		viewMenu.findViewById(R.id.btLoad).setVisibility(View.GONE);
	}

	/**
	 * Opens a dialog whose text field is prefilled with the current nice name; OK renames the map
	 * only when the entered text is non-empty.
	 */
	private static void addMenuButtonRename(final GameForm mf, final Game game, View viewMenu) {
		Button bt = (Button) viewMenu.findViewById(R.id.btRename);

		bt.setOnClickListener(new OnClickListener() {

			private EditText injectEdit(GameForm mf, Game game, VisualPack.ArtDialog dlg) {
				final EditText ed = new EditText(mf);
				dlg.llInject.addView(ed);
				ed.setText(game.modifiedMapIdent.niceName);
				return ed;
			}
			
			@Override
			public void onClick(View v) {
				final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(mf);
				dlg.txtTitle.setText(R.string.ZTS_Confirmation);
				dlg.txtMsg.setText(R.string.mapedit_rename_map_texting);
				final EditText ed = injectEdit(mf, game, dlg); 
				dlg.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String strNewName = ed.getText().toString();
						// An empty entry keeps the old name, but the dialog closes in either case.
						if (strNewName != null && strNewName.length() > 0) {
							game.modifiedMapIdent.niceName = strNewName;
						}
						dlg.cancel();
					}
				});
				dlg.show();
			}
		});
	}

	/**
	 * Saves with the SAVE option and then shows a confirmation toast, both on the UI thread.
	 */
	private static void addMenuButtonSave(final GameForm mf, final Game game, View viewMenu) {
		viewMenu.findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalSaveManager.saveGameSyncedWithOptions(mf, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
				Toast.makeText(mf, R.string.game_game_saved, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sends the draft by email with its files attached, which first needs write-storage permission
	 * and a map that passes checkMapBeforeSendingToDev.
	 */
	private static void addMenuButtonSend(final Game game, final GameForm mf, View viewMenu) {
		Button bt = (Button) viewMenu.findViewById(R.id.btSend);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of short-circuiting, the map check runs only once permission is granted;
				// if permission still has to be asked for, this click sends nothing.
				if (Permissions.checkAndAskForWriteSDPermission(mf) && checkMapBeforeSendingToDev(mf, mf.game)) {
					mf.gameUtils.sendGameEmailMapEditDraftWithFiles();
				}
			}
		});
		// btSend and btSend2 split by API level: on API 30, for example, btSend is disabled and
		// btSend2 follows isSendMapEnabled, while below 29 the reverse holds.
		boolean validateMapSendEnabled = isSendMapEnabled(game);
		if(Build.VERSION.SDK_INT >= 29)
			validateMapSendEnabled = false;
		bt.setEnabled(validateMapSendEnabled);
	}

	/**
	 * Email variant without attached files, so it skips the storage permission check.
	 */
	private static void addMenuButtonSend2(final Game game, final GameForm mf, View viewMenu) {
		Button bt = (Button) viewMenu.findViewById(R.id.btSend2);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkMapBeforeSendingToDev(mf, mf.game)) {
					mf.gameUtils.sendGameEmailMapEditDraftWithoutFiles();
				}
			}
		});
		boolean validateMapSendEnabled = isSendMapEnabled(game);
		if(Build.VERSION.SDK_INT < 29)
			validateMapSendEnabled = false;
		bt.setEnabled(validateMapSendEnabled);
	}

	private static void addMenuButtonMapSetup(final GameForm mf, final Game game, View viewMenu, final Dialog dialog) {
		Button bt = (Button) viewMenu.findViewById(R.id.btMapSetup);
		
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starter players are rebuilt from the game's current players so the setup
				// fragment starts from the live roster.
				game.modifiedMapIdent.starterPlayer = GameSetupFragment.convertGamePlayersToStarterPlayers(game);
				// The map ident and game reach the setup fragment through its static fields, not
				// through fragment arguments, so they must be set before show().
				MapEditMapSetupFragment.initialMapIdent = game.modifiedMapIdent;
				MapEditMapSetupFragment.initialGame = game;
				MapEditMapSetupFragment mapSetup = new MapEditMapSetupFragment();
				mapSetup.setRetainInstance(true);
				mapSetup.show(mf.getFragmentManager(), "tag");
				dialog.dismiss();
			}
		});
		
		// The listener is still attached, but a disabled button never fires it, so FIX maps cannot
		// open map setup.
		if( game.modifiedMapIdent.mapType  == Maps.EMapTypes.FIX ) {
			bt.setEnabled(false);
		}
	}

	private static void addMenuButtonTriggerEditor(final Game game, final GameForm mf, View viewMenu, final Dialog dialog) {
		Button bt = (Button) viewMenu.findViewById(R.id.btTriggerEditor);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setMf must come before startActivity so the new activity finds this form through
				// getMf.
				MapEditActivity.setMf(mf);
				Intent i = new Intent(mf, MapEditActivity.class);
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	mf.startActivity(i);
				dialog.cancel();
			}
		});
		if( game.modifiedMapIdent.mapType  == Maps.EMapTypes.FIX ) {
			bt.setEnabled(false);
		}
	}

	private static void addMenuButtonQuit(final GameForm mf, View viewMenu) {
		viewMenu.findViewById(R.id.btQuit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mf.quitWithQuestions();
			}
		});
	}

	/**
	 * Asks for confirmation first; OK clears saveOnQuit before finish(), so the flag is already
	 * false while the form finishes.
	 */
	private static void addMenuButtonQuitNoSave(final GameForm mf, View viewMenu) {
		viewMenu.findViewById(R.id.btQuitNoSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(mf);
				dlg.txtTitle.setText(R.string.ZTS_Confirmation);
				dlg.txtMsg.setText(R.string.mapedit_game_menu_b_quit_nosave_ask);
				dlg.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mf.saveOnQuit = false;
						mf.finish();
						dlg.cancel();
					}
				});
				dlg.show();
			}
		});					
	}

	/**
	 * Returns true only when getMapSendEmailErrors yields an empty error string. Otherwise it
	 * posts a warning dialog with only an OK button to the UI thread and returns false at once,
	 * without waiting for the user.
	 */
	private static boolean checkMapBeforeSendingToDev(final Activity activity, Game game) {
		final String strErr = GameUtils.getMapSendEmailErrors(game);
		if (!(ZTSPacket.isStrEmpty(strErr))) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(activity);
					dlg.txtTitle.setText(R.string.ZTS_Warning);
					dlg.txtMsg.setText(strErr);
					dlg.btCancel.setVisibility(View.GONE);
					dlg.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.cancel();
						}
					});
					dlg.show();
				}
			});
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Equivalent to a plain OR: true if the map is FIX, the campaign-send flag is on, or the user
	 * is a tester or allowed to send maps. For example, a non-FIX map with the flag off and a user
	 * who is able to send still gives true.
	 */
	private static boolean isSendMapEnabled(Game game) {
		boolean ret = Defines.IS_MAPSEND_CAMPAIGN_ENABLED;
		if (game.modifiedMapIdent.mapType == Maps.EMapTypes.FIX
				|| (ret || (AccountFragment.isUserTester() || AccountFragment.isUserAbleToSendMapToDev()))) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	private static void addMenuButtonReSize(final GameForm mf, final Game game, View viewMenu) {
		Button bt = (Button) viewMenu.findViewById(R.id.btResize);
		// Only draft map designs can be resized; for others the button is disabled and never gets
		// a listener.
		if (!(game.isMapDesignDraft)) {
			bt.setEnabled(false);			
		} else {
			bt.setOnClickListener(new OnClickListener() {

				private EditText injectEdit(GameForm game, VisualPack.ArtDialog dlg) {
					EditText ed = new EditText(game);
					dlg.llInject.addView(ed);
					// The phone keypad allows characters such as '+' and '#', so parsing below can
					// still fail.
					ed.setInputType(InputType.TYPE_CLASS_PHONE);
					return ed;
				}
				
				@Override
				public void onClick(View v) {
					final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(mf);
					dlg.txtTitle.setText(R.string.mapedit_game_resize_title);
					dlg.txtMsg.setText(R.string.mapedit_game_resize_msg);
					final EditText edTop =  injectEdit(mf, dlg);edTop.setText(String.valueOf(0)); 
					final EditText edLeft = injectEdit(mf, dlg);edLeft.setText(String.valueOf(0));
					// The four fields default to the whole map, 0..rows-1 and 0..columns-1, as
					// inclusive cell bounds.
					final EditText edBottom = injectEdit(mf, dlg);edBottom.setText(String.valueOf(game.mWorldMap.mapSizeRows-1));
					final EditText edRight =  injectEdit(mf, dlg);edRight.setText(String.valueOf(game.mWorldMap.mapSizeColumns-1));
					
					dlg.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// validate & safer numbers
							int top = 0;
							int left = 0;
							int bottom = 10;
							int right = 10;
							int errStrRes = 0;
							
							try {
								top = Integer.valueOf(edTop.getText().toString());
								left = Integer.valueOf(edLeft.getText().toString());
								bottom = Integer.valueOf(edBottom.getText().toString());
								right = Integer.valueOf(edRight.getText().toString());
							} catch (NumberFormatException e) {
								errStrRes = R.string.mapedit_game_resize_err_format;
							}

							// Later checks overwrite errStrRes, so the last failing check picks
							// the message. For top=3 and bottom=2 the range error is replaced,
							// because deltaV=-1 also fails the size check.
							if (top>bottom || left>right) {
								errStrRes = R.string.mapedit_game_resize_err_range;
							}
							
							// The bounds are inclusive indices, so the row count is deltaV+1:
							// 0..49 gives deltaV 49, and the minimum delta of 5 means at least 6
							// rows.
							int deltaV = bottom-top;
							int deltaH = right-left;
							if (deltaV<5 || deltaH<5 || deltaV>Defines.getMaxMapSize() || deltaH>Defines.getMaxMapSize()) {
								errStrRes = R.string.mapedit_game_resize_err_size50;
							}
							
							
							// On any error the warning is shown and the resize dialog stays open
							// so the values can be corrected.
							if (errStrRes != 0) {
								final VisualPack.ArtDialog alertWarn = VisualPack.ArtDialog.makeArtDialog(mf);
								alertWarn.txtTitle.setText(R.string.ZTS_Warning);
								alertWarn.txtMsg.setText(errStrRes);
								alertWarn.btOK.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										alertWarn.cancel();
									}
								});
								alertWarn.show();
								return;
							}
							
							// Crops or extends the world map to the new bounds using the map
							// ident's terrain, then finishes the game form.
							game.mWorldMap.resizeMap(game.modifiedMapIdent.terrain, top, left, bottom, right);
							mf.finish();
						}
					});
					dlg.show();
				}
			});			
		}
				
	}

	private static void addMenuButtonOk(View viewMenu, final Dialog dialog) {
		Button bt = (Button) viewMenu.findViewById(R.id.btOk);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	private static void addMenuButtonSendToMarket(final GameForm mf, final Game game, View viewMenu) {
		Button bt = (Button) viewMenu.findViewById(R.id.btSendToMarket);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Null means the map can be posted; otherwise the value is the string resource of
				// the reason it cannot.
				final Integer errStrRes = Marketplace.checkMapMarketPostable(game);
				if( errStrRes == null ) {
					final VisualPack.ArtDialog alertQ = VisualPack.ArtDialog.makeArtDialog(mf);
					alertQ.txtTitle.setText(R.string.ZTS_Confirmation);
					alertQ.txtMsg.setText(R.string.mapedit_send_market_confirm);
					alertQ.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Marketplace.sendMap(game, mf, 2, null, 0);
							alertQ.cancel();
						}
					});
					alertQ.show();
				} else {
					final VisualPack.ArtDialog alertWarn = VisualPack.ArtDialog.makeArtDialog(mf);
					alertWarn.txtTitle.setText(R.string.ZTS_Warning);
					alertWarn.txtMsg.setText(errStrRes.intValue());
					alertWarn.btCancel.setVisibility(View.GONE);
					alertWarn.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alertWarn.cancel();
						}
					});
					alertWarn.show();
				}
				
			}
		});
		// Market posting is never allowed for FIX maps; for other maps it follows the global
		// market flag.
		if( game.modifiedMapIdent.mapType  == Maps.EMapTypes.FIX ) {
			bt.setEnabled(false);
		} else {
			bt.setEnabled(Defines.IS_MARKET_ENABLED);
		}
	}

	/**
	 * The dialog is created before the buttons are wired because setup, trigger editor and OK
	 * close it. The caller must show the returned dialog.
	 */
	public static Dialog getMenuDialog(final GameForm mf, final Game game) {

		LayoutInflater inflater = mf.getLayoutInflater();
	    View viewMenu = inflater.inflate(R.layout.dialog_mapedit_menu, null);
	    
	    final Dialog dialog = new Dialog(mf, R.style.Theme_Transparent_Light);

	    addMenuButtonHelp(mf, viewMenu);
	    addMenuButtonSave(mf, game, viewMenu);
	    addMenuButtonLoad(viewMenu);
	    addMenuButtonSendToMarket(mf, game, viewMenu);
	    addMenuButtonSend(game, mf, viewMenu);
	    addMenuButtonSend2(game, mf, viewMenu);
	    addMenuButtonMapSetup(mf, game, viewMenu, dialog);
	    addMenuButtonTriggerEditor(game, mf, viewMenu, dialog);
	    addMenuButtonRename(mf, game, viewMenu);
	    addMenuButtonReSize(mf, game, viewMenu);
	    addMenuButtonQuitNoSave(mf, viewMenu);
	    addMenuButtonQuit(mf, viewMenu);
	    addMenuButtonOk(viewMenu, dialog);
	    
	    dialog.setContentView(viewMenu);
	    
		return dialog;
	}

	/**
	 * Returns null if setMf has not been called in this process.
	 */
	public static GameForm getMf() {
		return mf;
	}

	public static void setMf(GameForm mf) {
		MapEditActivity.mf = mf;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_edit_container);
		// On recreation the fragment manager restores the existing fragment, so adding it only
		// here prevents a duplicate; the parampass value is null if the launching intent lacks
		// that extra.
		if (savedInstanceState == null) {

			Bundle params = new Bundle();
			params.putString("parampass", getIntent().getStringExtra("parampass"));
			MapEditTriggersFragment myFragment = new MapEditTriggersFragment();
			myFragment.setArguments(params);

			getSupportFragmentManager().beginTransaction().add(R.id.map_edit_container, myFragment).commit();
		}
	}

}
