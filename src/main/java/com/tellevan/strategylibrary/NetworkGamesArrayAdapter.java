/*
 * Binds network game list entries to row views, each row showing a downloaded game, a loading
 * placeholder or a game template. getView reuses rows through a ViewHolder kept in the view tag
 * and chooses the case from the item's isTemplate flag and whether its game is already present.
 * For an item with no game yet, loadInThread marks the item busy and starts a download through
 * LocalSaveManager. Its callback writes the result back into the same ArrayItem and refills the
 * row only if that recycled row still shows the item. The ArrayItem objects carry all per-row
 * state, so they outlive the views that display them.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class NetworkGamesArrayAdapter extends ArrayAdapter<NetworkGamesFragment.ArrayItem> {
    NetworkGamesFragment networkGamesFragment;
    Context context;
    /**
     * The same List object handed to the ArrayAdapter superclass; getView and the download
     * callback read it directly, so they see whatever the list holds at that moment.
     */
    List<NetworkGamesFragment.ArrayItem> dataList;

    /**
     * The fragment's lifecycle activity is the Context for the superclass and for inflating rows;
     * i and defaultTextView go to ArrayAdapter unchanged, while getView inflates its own item
     * layout.
     */
    public NetworkGamesArrayAdapter(NetworkGamesFragment context, int i, int defaultTextView, List<NetworkGamesFragment.ArrayItem> dataList) {
        super(context.getLifecycleActivity(), i, defaultTextView, dataList);


        networkGamesFragment = context;
        this.dataList = dataList;
        this.context = context.getLifecycleActivity();
    }



    /**
     * Caches the row's child views so a recycled row skips findViewById; convertView is kept so
     * the fill methods can recolour the whole row.
     */
    class ViewHolder {
        View convertView;
        TextView txt1;
        TextView txt2;
        ImageView img1;
        ImageView imgBadge;
        TextView txtBet;
        LinearLayout llBet;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            txt1 = (TextView) convertView.findViewById(R.id.text1);
            txt2 = (TextView) convertView.findViewById(R.id.text2);
            img1 = (ImageView) convertView.findViewById(R.id.image1);
            imgBadge = (ImageView) convertView.findViewById(R.id.imgBadge);
            txtBet = (TextView) convertView.findViewById(R.id.txtBet);
            llBet = (LinearLayout) convertView.findViewById(R.id.llBet);
        }
    }

    /**
     * The badge appears only for a reliability filter other than NO_FILTER; the filter's entry in
     * Defines.playerFilterTypes names the asset image, and a key with no entry leaves the badge
     * visible but empty.
     */
    private void fillViewBadge(ViewHolder holder, Game game) {

        if (game.reliabilityFilter != null && game.reliabilityFilter != Defines.PlayerFilterType.NO_FILTER) {
            holder.imgBadge.setVisibility(View.VISIBLE);
            // search pft by id
            Defines.PlayerFilterType pft = Defines.playerFilterTypes.get(game.reliabilityFilter);
            if (pft != null) {
                // Load image
                Drawable selectedIconDrawable = FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath + pft.assetImageName);
                holder.imgBadge.setImageDrawable(selectedIconDrawable);
            } else {
                holder.imgBadge.setImageDrawable(null);
            }
        } else {
            holder.imgBadge.setVisibility(View.GONE);
        }
    }

    /**
     * For a friends-only game that is not yet opened, friends get no prefix, banned players get
     * the banned label and others the friends label; once opened it gets the friend-opened label.
     * The private check runs afterwards and overwrites that result, so a game that is both
     * friends-only and private shows only the private or opened label.
     */
    private String getPrefix(Game game, LocalSaveManager.NetGameResult netGameResult, NetworkGamesFragment.ArrayItem item) {
        String prefix = "";
        Log.e("prefixing", String.valueOf(game.gameName));
        if (game.isFriendsOnlyGame()) {
            Log.e("prefixing", game.gameName + " friendOnly time:" + item.waitForNextTurnInMinutes + "define:" + Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_FOR_BEING_PASSWORDED);
            if (!LocalSaveManager.GameListData.isOpened(item.waitForNextTurnInMinutes)) {
                if (netGameResult.isFriend()) {
                    Log.e("prefixing", game.gameName + " friend");
                } else if (netGameResult.isBanned()) {
                    prefix = Lang.getString(R.string.network_list_you_are_banned) + " ";
                    Log.e("prefixing", game.gameName + " banned");
                } else {
                    prefix = Lang.getString(R.string.network_list_friends) + " ";
                    Log.e("prefixing", game.gameName + " no friend no banned");
                }
            } else{
                prefix = Lang.getString(R.string.network_list_friend_game_opened) + " ";
            }
        }
        if (game.isPrivateGame()) {
            if (!LocalSaveManager.GameListData.isOpened(item.waitForNextTurnInMinutes)) {
                prefix = Lang.getString(R.string.network_list_private) + " ";
            } else{
                prefix = Lang.getString(R.string.network_list_opened) + " ";
            }
        }
        return prefix;
    }

    /**
     * The title is the game name, or when that is null or empty the map's nice name, falling back
     * to the raw map name if Maps has no entry; e.g. "Duel" on a map of 20 rows and 30 columns
     * with no prefix gives "Duel 20/30".
     */
    private void fillViewText1(ViewHolder holder, Game game, LocalSaveManager.NetGameResult netGameResult, NetworkGamesFragment.ArrayItem item) {
        String defaultgName = game.mWorldMap.mapName;
        MapIdent worldMap = Maps.getMap(game.mWorldMap.mapName);
        if (worldMap != null) {
            defaultgName = worldMap.niceName;
        }
        String gName = game.gameName != null && game.gameName.length() > 0 ? game.gameName : defaultgName;

        String prefix = getPrefix(game, netGameResult, item);

        holder.txt1.setText(prefix + gName + " " + game.mWorldMap.mapSizeRows + "/" + game.mWorldMap.mapSizeColumns);
    }

    /**
     * Prefers the intro image that came with the download and only asks the world map to generate
     * one when none was supplied.
     */
    private void fillViewImg1(ViewHolder holder, Game game, Drawable img) {
        if (img == null) {
            img = game.mWorldMap.generateIntroImage(game);
        }
        holder.img1.setImageDrawable(img);
    }

    /**
     * The free-slot count is the default status; GAME_OVER and WAIT_PLAYER_TURN replace it with
     * their own labels, and the player count leaves out neutral players.
     */
    private void fillViewText2(ViewHolder holder, Game game) {
        String status = " (" + Lang.getString(R.string.network_list_free_slots) + game.getPlayerMultiplayerCountJoinables() + ")";
        if (game.status == Game.EGameStatus.GAME_OVER) {
            status = " " + Lang.getString(R.string.network_list_gameover);
        } else if (game.status == Game.EGameStatus.WAIT_PLAYER_TURN) {
            status = " " + Lang.getString(R.string.network_list_playing);
        }
        holder.txt2.setText(game.getNonNeutralPlayerCount() + " " + Lang.getString(R.string.network_list_players) + status);
    }

    private void fillViewBet(ViewHolder holder, Game game) {
        if (game.isBetGame()) {
            holder.llBet.setVisibility(View.VISIBLE);
            holder.txtBet.setText(String.valueOf(game.bet));
        } else {
            holder.llBet.setVisibility(View.GONE);
        }
    }

    /**
     * Green tint for games that are not friends-only or whose viewer is a friend, red for
     * friends-only games where the viewer is banned, transparent otherwise; netGameResult is only
     * dereferenced for friends-only games, thanks to short-circuit evaluation.
     */
    private void fillViewColoring(ViewHolder holder, Game game, LocalSaveManager.NetGameResult netGameResult) {

        // background coloring
        if (!game.isFriendsOnlyGame() || netGameResult.isFriend()) {
            holder.convertView.setBackgroundColor(0x3f006600);
        } else if (game.isFriendsOnlyGame() && netGameResult.isBanned()) {
            holder.convertView.setBackgroundColor(0x3f660000);
        } else {
            holder.convertView.setBackgroundColor(0x00000000);
        }
    }

    private void fillViewHolderFromGame(ViewHolder holder, Game game, Drawable drawableIntroImage, LocalSaveManager.NetGameResult netGameResult, LocalSaveManager.ENetGameListResult listResult, NetworkGamesFragment.ArrayItem item) {
        // Only an OK result fills every part of the row; any other result sets just the two text
        // lines to an error title and a readable reason and leaves the other views untouched.
        if (listResult == LocalSaveManager.ENetGameListResult.OK) {
            fillViewText1(holder, game, netGameResult, item);
            fillViewImg1(holder, game, drawableIntroImage);
            fillViewBadge(holder, game);
            fillViewText2(holder, game);
            fillViewBet(holder, game);
            fillViewColoring(holder, game, netGameResult);
        } else {
            holder.txt1.setText(R.string.network_list_result_Error);
            holder.txt2.setText(LocalSaveManager.getNiceTextForENetGameListResult(listResult));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = null;

        // A null convertView means no row is available for reuse, so a fresh one is inflated and
        // its holder stored in the tag for later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.network_games_item, null, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Records which position this row now shows, so a download finishing later can tell
        // whether the row was recycled for another item.
        holder.img1.setTag(position);

        NetworkGamesFragment.ArrayItem arrayItem = dataList.get(position);

        // Three cases: a non-template item with its game loaded, a non-template item still waiting
        // for its game, and a template.
        if (!arrayItem.isTemplate && arrayItem.game != null) {
            fillViewHolderFromGame(holder, arrayItem.game, arrayItem.drawableIntroImage, arrayItem.netGameResult, LocalSaveManager.ENetGameListResult.OK, arrayItem);
        } else if (!arrayItem.isTemplate) {
            // Game not downloaded yet: start loading it
            String encodedGameId = null;
            String encodedPlayerId = null;
            try {
                encodedGameId = URLEncoder.encode(arrayItem.gameGlobalID, "UTF-8");
                encodedPlayerId = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The busy flag stops repeated getView calls for the same item from starting a second
            // download while one is pending.
            if (!arrayItem.isThreadRunningForIt) {
                loadInThread(position, arrayItem, encodedGameId, encodedPlayerId, holder);
            }


            // Every view is reset because a recycled row may still hold a filled game's image,
            // badge, bet and colour.
            holder.img1.setImageResource(android.R.drawable.ic_popup_sync);
            holder.txt1.setText(R.string.network_list_loading_item);

            holder.txt2.setText("...");
            holder.txtBet.setText("");
            holder.imgBadge.setVisibility(View.GONE);
            holder.llBet.setVisibility(View.GONE);
            holder.convertView.setBackgroundColor(0x00000000);

        } else if (arrayItem.isTemplate) {
            // Templates get a blue tint and no badge or bet; the title and player count are set
            // only when the template's map resolves.
            MapIdent worldMap = Maps.getMap(arrayItem.templatePack.mapName);

            holder.img1.setImageDrawable(worldMap != null ? Maps.getMapIntroImage(context, worldMap.mapKey) : null);
            holder.convertView.setBackgroundColor(0x4f000066);
            holder.imgBadge.setVisibility(View.GONE);
            holder.llBet.setVisibility(View.GONE);
            if (worldMap != null) {
                holder.txt1.setText(arrayItem.templatePack.gameName + " " + worldMap.sizeRows + "/" + worldMap.sizeColumns);
                // show players
                holder.txt2.setText(arrayItem.templatePack.players.length + " " + Lang.getString(R.string.network_list_players) + Lang.getString( R.string.network_list_wait_create));
            }
        }
        return convertView;
    }

    /**
     * The ids arrive already URL-encoded and form the project, id and user query parameters of the
     * download URL.
     */
    public void loadInThread(final int position, NetworkGamesFragment.ArrayItem arrayItem, final String encodedGameId, final String encodedPlayerId, final ViewHolder fHolder) {
        arrayItem.isThreadRunningForIt = true;
        final NetworkGamesFragment.ArrayItem requestedItem = arrayItem;
        LocalSaveManager.getLs(networkGamesFragment.getLifecycleActivity()).startNetDownloadGame(
                networkGamesFragment.getLifecycleActivity(),
                arrayItem.gameGlobalID,
                Defines.URL_GET_NETWORK_GAME + "?project=" + (Defines.APP_PREFIX) + "&id=" + encodedGameId + "&user=" + encodedPlayerId,
                null,
                null,
                new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {
                    @Override
                    public void OnNetDownloadGameAsyncTaskFinished(LocalSaveManager.NetGameResult netGameResult) {
                        // If the item has left the list since the download began, the result is dropped.
                        if (dataList.contains(requestedItem)) {
                            NetworkGamesFragment.ArrayItem arrayItem = requestedItem;
                            // On success the game, version, status, image, wait time and result
                            // are copied into the item and a refresh broadcast is sent for that
                            // game id; on any failure these fields are cleared so the item looks
                            // not yet downloaded.
                            if (netGameResult.result == LocalSaveManager.ENetGameListResult.OK && (netGameResult.game != null)) {
                                arrayItem.game = netGameResult.game;
                                arrayItem.downloadedGameVersion = netGameResult.newVersion;
                                arrayItem.status = arrayItem.game.status;
                                arrayItem.drawableIntroImage = netGameResult.drawableIntroImage;
                                arrayItem.waitForNextTurnInMinutes = netGameResult.waitForNextTurnInMinutes;
                                arrayItem.netGameResult = netGameResult;
                                NetworkGamesFragment.refreshListsWithBroadcast(context, arrayItem.game.globalGameID);
                            } else {// net problem
                                arrayItem.game = null;
                                arrayItem.downloadedGameVersion = 0;
                                arrayItem.status = null;
                                arrayItem.drawableIntroImage = null;
                                arrayItem.waitForNextTurnInMinutes = 0;
                                arrayItem.netGameResult = null;
                            }


                            // check if cell from listtag matches arrayItem
                            if (arrayItem.game != null && ((Integer) fHolder.img1.getTag()).intValue() == dataList.indexOf(arrayItem)) {
                                fillViewHolderFromGame(fHolder, arrayItem.game, netGameResult.drawableIntroImage, netGameResult, netGameResult.result, arrayItem);
                            }

                            // Cleared last, and only for items still in the list, so a failed item
                            // is downloaded again the next time getView shows it.
                            arrayItem.isThreadRunningForIt = false;
                        }
                    }

                }, null
        );
    }
}
