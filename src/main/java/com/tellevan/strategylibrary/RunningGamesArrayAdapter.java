/*
 * Turns a list of game IDs into list rows that show each saved game's title, status line, map
 * size, reliability badge, bet and intro image. getView binds a reused ViewHolder and reads the
 * game's list data from LocalSaveManager. It then hands a PassDataToDrawableManager pack to a
 * ZTSDrawableManager, whose action listener loads or generates the intro image and whose show
 * listener sets that image and refills the texts. fillVisiblesNoImage builds the texts and can set
 * the row's special button to fast-forward, which refreshes the download after confirmation, or to
 * XP collect.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.HashMap;
import java.util.List;

/**
 * Rows are keyed by position into gameIDList, and each ID is the key for both the LocalSaveManager
 * list data and the drawable manager.
 */
public class RunningGamesArrayAdapter extends ArrayAdapter<String> {

    Activity context;
    List<String> gameIDList;
    /**
     * Only the image action listener writes to this map, and it puts a null value under the game
     * ID after loading the full game.
     */
    HashMap<String,Game> gameList;
    ZTSDrawableManager dm;

    /**
     * Carries per-row state from getView to the drawable manager listeners: key is the game ID,
     * holder holds the row's views, and gd is the list data, which the action listener replaces
     * with a fresh read.
     */
    class PassDataToDrawableManager {
        LocalSaveManager.GameListData gd;
        String key;
        ViewHolder holder;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Every row reports itself clickable, even though areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public RunningGamesArrayAdapter(Activity context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        // The caller's list is stored without copying, so getView reads positions from that same
        // list.
        this.gameIDList = objects;
        gameList = new HashMap<>();

        dm = new ZTSDrawableManager();

        // Images are not cached, so a freshly generated intro image is always shown
        dm.doNotCacheImage = true;

        dm.setOnPerformActionListener(new ZTSDrawableManager.OnPerformActionListener() {

            // Loads the intro image; generates and saves it when the game list data has none
            @Override
            public Drawable onPerformAction(Context c, String param1, Object data) {

                Drawable dImg = null;

                // The data object is the pack built in getView, so assigning gd here hands the
                // fresh list data on to the show listener.
                PassDataToDrawableManager pack = (PassDataToDrawableManager)data;
                LocalSaveManager.GameListData gd = LocalSaveManager.getLs(c).getGameListData(param1);
                pack.gd = gd;

                // When no intro image is stored, the full game is loaded, its world map draws the
                // image, and the game is saved synchronously with the SAVE option; any exception
                // is printed and the listener returns null.
                if (gd.introImageB64PNG == null) {
                    try {
                        Game g = LocalSaveManager.getLs(c).loadGameFromPhone(param1, null);
                        gameList.put(param1, null);
                        dImg = g.mWorldMap.generateIntroImage(g);
                        //Save to phone for later
                        LocalSaveManager.saveGameSyncedWithOptions(c, LocalSaveManager.ESaveGameOptions.SAVE, null, g, null, false, 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dImg = gd.getIntroImageDrawable();
                }

                return dImg;
            }
        });

        dm.setOnShowImageListener(new ZTSDrawableManager.OnShowImageListener() {

            @Override
            public Drawable onShowImage(Context c, Drawable drawable, View imageView, Object data) {

                ImageView iView = (ImageView)imageView;
                // The drawable is set first, and for a network game that is still downloading the
                // sync icon then replaces it.
                iView.setImageDrawable(drawable);

                PassDataToDrawableManager pack = (PassDataToDrawableManager)data;
                LocalSaveManager.GameListData gd = pack.gd;

                if (gd.isNetworkGame && gd.isUnderDownload) {
                    pack.holder.img1.setImageResource(android.R.drawable.ic_popup_sync);
                }

                // Refills the texts from the list data read by the action listener; false leaves
                // the image that was just set untouched.
                fillVisiblesNoImage( pack, false);

                return null;
            }
        });


    }

    // Asks for confirmation, then downloads the given game again if the internet is reachable
    private void dialogNeedRefreshGame(final String globalID) {
        final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(context);
        ad.txtTitle.setText(R.string.ZTS_Confirmation);
        ad.txtMsg.setText(R.string.running_games_list_butt_ffw_confirm);
        ad.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Connectivity is checked when OK is clicked; when offline, a second dialog with
                // only a dismiss button explains the failure.
                if (ZTSPacket.isInternetConnected(false)) {
                    ServiceNetRefreshGames.downloadOneGame(globalID, null);
                } else {
                    VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(context);
                    ad.txtTitle.setText(R.string.ZTS_Confirmation);
                    ad.txtMsg.setText(R.string.account_fail_net_precheck_error);
                    ad.btOK.setVisibility(View.GONE);
                    ad.btCancel.setText(R.string.ZTS_Ok);
                    ad.show();
                }

                // This ad is the confirmation dialog, because the offline dialog is scoped to the
                // else block, so the confirmation closes in both cases.
                ad.cancel();
            }
        });
        ad.show();
    }

    /**
     * Caches a row's child views once per inflated row; getView stores it as the row's tag so that
     * recycled rows skip the lookups.
     */
    class ViewHolder {

        View convertView;
        TextView txt1;
        TextView txt2;
        TextView txt3;
        TextView txtBet;
        ImageView img1;
        ImageView imgBadge;
        Button btSpec;
        LinearLayout llBet;

        public ViewHolder(View convert) {
            convertView = convert;
            txt1 = (TextView)convertView.findViewById(R.id.text1);
            txt2 = (TextView)convertView.findViewById(R.id.text2);
            txt3 = (TextView)convertView.findViewById(R.id.text3);
            txtBet = (TextView)convertView.findViewById(R.id.txtBet);
            llBet = (LinearLayout)convertView.findViewById(R.id.llBet);
            img1 = (ImageView)convertView.findViewById(R.id.image1);
            imgBadge = (ImageView)convertView.findViewById(R.id.imgBadge);
            btSpec = (Button)convertView.findViewById(R.id.btSpec);
        }
    }

    /*
    Fills the texts, badge, bet and special button of a list item.
    The intro image is set only when setIntroImage is true.
     */
    private void fillVisiblesNoImage(PassDataToDrawableManager pack, boolean setIntroImage) {

        // Rows are recycled, so the button is hidden first; only the collect or fast-forward paths
        // show it again, and otherwise a row could keep another game's button.
        pack.holder.btSpec.setVisibility(View.GONE);
        String mapName;
        LocalSaveManager.GameListData gd = pack.gd;

        // Title precedence from lowest to highest: the raw map name, the map's nice name, a
        // non-empty game name, then the draft prefix plus the draft nice name.
        mapName = gd.mapName;

        // The map may be unknown; then the raw map name stays
        MapIdent mapR = Maps.getMap(gd.mapName);
        if(mapR != null) {
            mapName = mapR.niceName;
        }

        if (gd.gameName != null && gd.gameName.length() > 0) {
            mapName = gd.gameName;
        }

        if (gd.isMapDesignDraft) {
            mapName = Lang.getString(R.string.map_edit_draft) + gd.mapDesignDraftNiceName;
        }

        if (gd.isNetworkGame) {
            pack.holder.txt1.setText(mapName);

            String txt2 = "";

            if (gd.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN) {
                // While waiting for a turn, a logged player status of 2 with someone else as the
                // current player shows the lost-but-not-over text; otherwise the text names the
                // current player.
                if (gd.loggedPlayerStatus != null && gd.loggedPlayerStatus.intValue() == 2 &&
                    !ZTSPacket.cmpString(gd.currentPlayerGlobalID, gd.loggedPlayerGlobalID)
                ) {
                    txt2 = Lang.getString(R.string.running_games_list_txt_game_not_over_but_you_lost);
                } else {
                    txt2 = ZTSPacket.repStr(context, R.string.running_games_list_txt_s_turn, gd.currentPlayerName);

                    // The text becomes "your turn" when it is the logged player's turn or the data
                    // says to show it that way.
                    if (
                        Game.isLoggedPlayerTurn(gd.currentPlayerGlobalID, gd.gameStatus, gd.currentPlayerController) ||
                        gd.showAsItWereCurrentPlayerTurn
                     ) {
                        // Status 2 on the player's own turn adds a trailing asterisk, and the
                        // show-as-if flag adds a leading ellipsis and the fast-forward button.
                        if (gd.loggedPlayerStatus != null && gd.loggedPlayerStatus.intValue() == 2) {
                            txt2 = Lang.getString(R.string.running_games_list_txt_your_turn) + "*";
                        } else {
                            if (gd.showAsItWereCurrentPlayerTurn) {
                                txt2 = "..." + Lang.getString(R.string.running_games_list_txt_your_turn);
                                setupSpecButtonToFFW(pack);
                            } else {
                                txt2 = Lang.getString(R.string.running_games_list_txt_your_turn);
                            }
                        }
                    }

                    // The remaining wait time is appended to every status text built in this
                    // branch.
                    txt2 += gd.getWaitTimeRemainingString(context);
                }
            } else if (gd.gameStatus == Game.EGameStatus.WAIT_JOINER) {
                txt2 = Lang.getString(R.string.running_games_list_txt_waiting_joiners);
            } else if (gd.gameStatus == Game.EGameStatus.GAME_OVER) {
                // At game over, status 2 picks the lost text and 1 the won text; any other value
                // or null keeps the plain game-over text, and the collect button is then offered
                // if the data asks for it.
                txt2 = Lang.getString(R.string.running_games_list_txt_gameover);
                if (gd.loggedPlayerStatus != null) {
                    if (gd.loggedPlayerStatus.intValue() == 2) {
                        txt2 = Lang.getString(R.string.running_games_list_txt_gameover_lost);
                    } else if (gd.loggedPlayerStatus.intValue() == 1) {
                        txt2 = Lang.getString(R.string.running_games_list_txt_gameover_won);
                    }
                }
                setupSpecButtonToCollect(pack);
            }

            // The badge shows for any reliability filter other than NO_FILTER; an ID missing from
            // playerFilterTypes leaves the badge visible with a null drawable, which clears its
            // image.
            if (
                    gd.reliabilityFilter != null &&
                    gd.reliabilityFilter.intValue() != Defines.PlayerFilterType.NO_FILTER
            ) {
                pack.holder.imgBadge.setVisibility(View.VISIBLE);
                Defines.PlayerFilterType pft = Defines.playerFilterTypes.get(gd.reliabilityFilter.intValue());
                Drawable d = null;
                if (pft != null) {
                    d = FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath + pft.assetImageName);
                }
                pack.holder.imgBadge.setImageDrawable(d);
            } else {
                pack.holder.imgBadge.setVisibility(View.GONE);
            }
            // Shows rows/columns, so 20 rows and 30 columns gives "20/30".
            pack.holder.txt3.setText(gd.mapSizeRows + "/" + gd.mapSizeColumns);
            pack.holder.txt2.setText(txt2);

        } else {
            // Local games show the turn count in place of a network status, with no badge
            // handling.
            pack.holder.txt1.setText(mapName);
            pack.holder.txt3.setText(gd.mapSizeRows + "/" + gd.mapSizeColumns);
            String t = ZTSPacket.repStr(context, R.string.running_games_list_txt_turns, gd.turnCount);
            pack.holder.txt2.setText(t);
        }

        // getView passes true so the row shows the stored image at once; the show listener passes
        // false after setting the loaded image.
        if (setIntroImage) {
            pack.holder.img1.setImageDrawable(gd.getIntroImageDrawable());
        }

        // The bet row is shown only for bet games, with the bet amount as plain text.
        if (pack.gd.isBetGame()) {
            pack.holder.llBet.setVisibility(View.VISIBLE);
            String bet = String.valueOf(pack.gd.bet);
            pack.holder.txtBet.setText(bet);
        } else {
            pack.holder.llBet.setVisibility(View.GONE);
        }

    }

    private void setupSpecButtonToCollect(PassDataToDrawableManager pack) {

        // The button appears only when the list data flags it; the click reloads the full game
        // from the phone and checks Xp.needsXpCollect again for the logged player, so nothing
        // happens if no collect is due.
        if (pack.gd.needsCollectButton) {
            Log.e("XP", "Showing collect button for game:" + pack.gd.gameName);
            final String globalID = pack.gd.globalID;
            pack.holder.btSpec.setVisibility(View.VISIBLE);
            pack.holder.btSpec.setText(R.string.running_games_list_butt_collect);
            pack.holder.btSpec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Game g = LocalSaveManager.getLs().loadGameFromPhone(pack.gd.globalID, null);
                    Player p = g.getLoggedPlayer();

                    if (p != null) {
                        if (Xp.needsXpCollect(p, g)) {

                            // The game is saved right after the game-over layout is built, whether
                            // or not a layout came back; only a non-null layout opens the dialog.
                            final View gameOverView = Ui.gameOverForObservingPlayerGetLayout(
                                    g,
                                    context);
                            LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.SAVE,
                                    null, g, null, false, 0);
                            if (gameOverView != null) {

                                final Dialog dialog = new Dialog(context, R.style.Theme_Transparent_Light);
                                dialog.setContentView(gameOverView);
                                // The dialog cannot be cancelled, so only its OK button closes it;
                                // the level-up check runs right after it is shown.
                                dialog.setCancelable(false);
                                final Button btOk = ((Button) gameOverView.findViewById(R.id.btOk));
                                btOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        dialog.cancel();
                                    }
                                });

                                dialog.show();

                                Ui.showXpLevelUpDialogIfNeeded(context);
                            }
                        }
                    }
                }
            });
        }
    }

    private void setupSpecButtonToFFW(PassDataToDrawableManager pack) {
        // The global ID is read into a final local when the button is set up, and the click opens
        // the refresh confirmation for that game.
        final String globalID = pack.gd.globalID;
        pack.holder.btSpec.setVisibility(View.VISIBLE);
        pack.holder.btSpec.setText(R.string.running_games_list_butt_ffw);
        pack.holder.btSpec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNeedRefreshGame(globalID);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater.from(context));

        ViewHolder v = null;
        // A row is inflated only when no view is recycled; otherwise the ViewHolder stored in its
        // tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.running_games_item, null, false);
            v = new ViewHolder(convertView);
            convertView.setTag(v);
        } else {
            v = (ViewHolder)convertView.getTag();
        }

        // The image view is tagged with the position, which is also passed to the drawable manager
        // together with the pack.
        v.img1.setTag(position);

        PassDataToDrawableManager pack = new PassDataToDrawableManager();
        pack.holder = v;
        pack.key = gameIDList.get(position);
        // The list data is read here so the texts can be filled whatever the drawable manager
        // does.
        pack.gd = LocalSaveManager.getLs(context).getGameListData(pack.key);


        // Both results of the fetch lead to the same fill, which sets the texts and the stored
        // intro image; any image the manager delivers then goes through the show listener.
        if (dm.fetchDrawableOnThreadForAnyView(pack.key, v.img1, position, pack)) {
            fillVisiblesNoImage(pack, true);
        } else {
            fillVisiblesNoImage(pack, true);
        }

        return convertView;
    }
}
