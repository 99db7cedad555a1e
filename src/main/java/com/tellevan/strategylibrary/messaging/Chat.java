/*
 * Keeps each game's chat as a zipped JSON preference entry, draws it into a TextView or ListView,
 * and syncs it with the chat server. Cached lists are stored newest first, and each renderer
 * reverses its own freshly parsed copy so messages show oldest first. A new message goes into the
 * cache with no dbID, is drawn at once, and is then posted together with every other item still
 * lacking a dbID; the server's reply maps each hashKey to a dbID, which marks the item as sent.
 * Loading draws the cached copy first, then fetches the server copy, keeps local pending items on
 * top, saves it and draws again. In moderation mode a single item can be edited and posted back,
 * and its sender banned or unbanned.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameSetupFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Every member is static. The preference entry per game is the only state shared between calls, so
 * each method reads it fresh and writes it back through saveChatCache.
 */
public class Chat {
    /**
     * Puts the item at index 0 of its game's cached list, creating the list when absent, and saves
     * it. Example: cached [C, B, A] is reversed to [A, B, C] and copied, D is appended to give [A,
     * B, C, D], and the final reverse stores [D, C, B, A].
     */
    public static void addMessage(ChatListItem chatListItem) {
        ChatList cachedChatList = getChatCache(chatListItem.globalGameID);
        if(cachedChatList == null) {
            cachedChatList = new ChatList();
        }

        if(cachedChatList.chatListItems == null) {
            cachedChatList.chatListItems = new ArrayList<ChatListItem>();
        } else {
            // Turns the newest-first list oldest first, so the append below lands at the end and
            // the final reverse moves it to the front.
            Collections.reverse(cachedChatList.chatListItems);
            ArrayList<ChatListItem> clistReOrdered = new ArrayList<>();
            for (int i=0;i<cachedChatList.chatListItems.size();i++) {
                clistReOrdered.add(cachedChatList.chatListItems.get(i));
            }
            cachedChatList.chatListItems = clistReOrdered;
        }
        cachedChatList.chatListItems.add(chatListItem);
        Collections.reverse(cachedChatList.chatListItems);

        saveChatCache(chatListItem.globalGameID, cachedChatList);
    }

    /**
     * Appends one HTML line: an optional bold time, a '#' in the sender's player colour, the
     * escaped bold sender name, an optional target tag, a colon, the escaped text and a <br>. The
     * returned value is the length of the whole builder just after the colon, which is the offset
     * where this message's text starts, not the length of this line alone.
     */
    private static int appendFormattedMsgToList(final GameSetupFragment.PlayersData players, boolean placeTargets, long serverCurrentTimestamp, SpannableStringBuilder o, ChatListItem chatListItem) {
        // Names are escaped because the whole builder is later parsed by Html.fromHtml. A null
        // name shows as 'username null:' followed by the numeric ID.
        String senderUserName = Html.escapeHtml(chatListItem.senderName != null ? chatListItem.senderName : "username null:" + chatListItem.senderID);

        // Stays black for sender 0, for a sender missing from playerDataMap, or when the player's
        // colour is null. Otherwise the EColors constant's name becomes the font colour. If
        // reading the colour throws, NO_PLAYER is kept and its name is used.
        String senderPlayerColorText = "black";
        Defines.EColors playerColor;
        if (chatListItem.senderID != 0) {
            if (players.playerDataMap.get(String.valueOf(chatListItem.senderID)) != null) {
                playerColor = Defines.EColors.NO_PLAYER;
                try {
                    playerColor = players.playerDataMap.get(String.valueOf(chatListItem.senderID)).color;
                } catch (Exception ex) {

                }
                if (playerColor != null) {
                    senderPlayerColorText = playerColor.name();
                }
            }
        }

        // Sender 0 gets neither a time nor a coloured marker. The time appears only when the
        // server stamped the item, that is when serverUnixTs is above 0.
        if (chatListItem.senderID != 0) {
            o.append((chatListItem.serverUnixTs > 0 ? "<strong>" + Defines.getTimeString(chatListItem.serverUnixTs, serverCurrentTimestamp) + " </strong>" : ""));
            o.append("<font color='" + senderPlayerColorText + "'>");
                o.append("# ");
            o.append("</font>");
            o.append("<strong>").append(senderUserName).append("</strong>");
        } else {
            o.append("<strong>").append(senderUserName).append("</strong>");
        }

        // Only ALL_PLAYERS (@*) and SINGLE_PLAYER (@name) are tagged. ALL_ALLIES and a null target
        // type add nothing.
        if (placeTargets) {
            if (chatListItem.targetType == ETargetType.ALL_PLAYERS) {
                o.append("@*");
            } else if (chatListItem.targetType == ETargetType.SINGLE_PLAYER) {
                o.append("@" + Html.escapeHtml(String.valueOf(chatListItem.targetUserName)));
            }
        }

        o.append(":");

        // Measured on the whole builder, so it counts every message appended before this one.
        int prefixLength = o.toString().length();;
        o.append(Html.escapeHtml(chatListItem.getMessageText()));
        o.append("<br>");

        return prefixLength;
    }

    /**
     * Plain-text twin of appendFormattedMsgToList for moderation mode. Nothing is escaped and
     * lines end in a newline, because this builder is set on the TextView as it is and not parsed
     * as HTML. The colour markup is left out, but the '#' marker stays.
     */
    private static int appendModeratorFormattedMsgToList(final GameSetupFragment.PlayersData players, boolean placeTargets, long serverCurrentTimestamp, SpannableStringBuilder o, ChatListItem chatListItem) {
        String senderUserName = chatListItem.senderName != null ? chatListItem.senderName : "username null:" + chatListItem.senderID;

        if(chatListItem.senderID != 0){
            o.append((chatListItem.serverUnixTs > 0 ? Defines.getTimeString(chatListItem.serverUnixTs, serverCurrentTimestamp) + " " : ""));
            o.append("# ");
            o.append(senderUserName);
        }else{
            o.append(senderUserName);
        }

        if (placeTargets) {
            if (chatListItem.targetType == ETargetType.ALL_PLAYERS) {
                o.append("@*");
            } else if (chatListItem.targetType == ETargetType.SINGLE_PLAYER) {
                o.append("@" + chatListItem.targetUserName);
            }
        }

        o.append(":");

        int prefixLength = o.toString().length();;
        o.append(chatListItem.getMessageText());
        o.append("\n");

        return prefixLength;
    }

    /**
     * Returns null when the entry is missing or empty, or when unzipping or JSON parsing throws.
     * Gson builds a new object on each call, so callers may reorder the result without changing
     * the stored copy.
     */
    public static ChatList getChatCache(String globalGameID) {
        ChatList cachedChatList = null;
        String cachedChat = Prefs.getString(ZTSApplication.getContext(), Chat.getChatCachePrefName(globalGameID), "");
        if(!ZTSPacket.isStrEmpty(cachedChat)){
            try {
                cachedChatList = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(cachedChat), Chat.ChatList.class);
            }catch(Exception ex){}
        }
        if(cachedChatList == null){
            return null;
        }else{
            return cachedChatList;
        }
    }

    /**
     * A null game ID, as the global chat uses, gives a key ending in 'null' through string
     * concatenation.
     */
    public static String getChatCachePrefName(String globalGameID){
        return SettingsFragment.PREF_KEY_GAME_CHAT_PREFIX + globalGameID;
    }

    /**
     * Decides whether the logged player may see an item. ALL_ALLIES needs the player to share the
     * sender's team, and SINGLE_PLAYER needs the player to be the target or the sender. Any other
     * type, null included, passes. IDs are compared as strings, so the int IDs are turned into
     * text first.
     */
    private static boolean isPlayerAuthorized(GameSetupFragment.PlayersData players, String loggedPlayerGlobalID, ChatListItem chatListItem, ETargetType targetType){

        boolean playerAuthorized = true;

        if(playerAuthorized){
            playerAuthorized = targetType != ETargetType.ALL_ALLIES || players.isPlayerInTeamWithPlayer(loggedPlayerGlobalID, String.valueOf(chatListItem.senderID));
        }

        if(playerAuthorized){
            playerAuthorized = targetType != ETargetType.SINGLE_PLAYER ||
                    ZTSPacket.cmpString(String.valueOf(chatListItem.targetUserID), loggedPlayerGlobalID) ||
                        ZTSPacket.cmpString(String.valueOf(chatListItem.senderID), loggedPlayerGlobalID);
        }

        return playerAuthorized;
    }

    /**
     * Fetches the chat and replaces the cached copy with it. The listener is called only after a
     * reply without a technical error whose result is 'OK' has been parsed and saved, so on any
     * failure the cache and the view stay as they were. A null game ID requests the global chat
     * capped at 50 rows; a game ID gets no cap.
     */
    public static void loadChatFromServerToPrefs(final Activity activity, final String gameIDToLoad, final OnLoadFromServerFinishedListener onLoadFromServerFinishedListener, final ChatList _cachedChatList){
        String url;
        try {
            String gameID_lv = gameIDToLoad != null ? URLEncoder.encode(gameIDToLoad, "UTF-8") :  "";
            String limitNumberOfMessages = gameIDToLoad == null ? "&maxrows=50" : "";
            url = Defines.URL_CHAT_READ_MESSAGES +
                    "?project=" + Defines.APP_PREFIX +
                    "&gameid=" + gameID_lv +
                    limitNumberOfMessages;
        }catch(Exception ex){
            // Only the URL encoding can throw here, and it is rethrown as an unchecked exception
            // that carries the stack trace.
            throw new RuntimeException("read chat messages url assemble: innye...:" + Log.getStackTraceString(ex));
        }
        ZTSHttp.httpGet httpChatGet = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) {

                Log.e("CHAT", "Loading from net - on finished");
                if (!responsePack.hasTechnicalError()) {
                    if (ZTSPacket.cmpString(responsePack.result, "OK")) {
                        try {
                            ChatList loadedChatList;
                                // The reply body is zipped JSON, the same form the cache uses.
                                loadedChatList = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(responsePack.resultData), ChatList.class);
                            // Replaces the cached list with the server's copy. Local messages that
                            // have no dbID yet and that the server does not hold stay on top, so
                            // the next post sends them again. An empty result deletes the cache entry.
                            ChatList cachedChatList = getChatCache(gameIDToLoad);
                            if (loadedChatList != null && cachedChatList != null && cachedChatList.hasMessages()) {
                                // getItemByHash iterates the list, so the list must not be null
                                // before the merge below.
                                if (loadedChatList.chatListItems == null) loadedChatList.chatListItems = new ArrayList<>();
                                int pendingCount = 0;
                                for (ChatListItem chatListItem : cachedChatList.chatListItems) {
                                    // Example: cache [P2, P1, S], where P2 and P1 have no dbID and
                                    // the server does not know their hashes, becomes [P2, P1,
                                    // server items...]. The counter keeps their order at the top,
                                    // matching the newest-first layout.
                                    if (chatListItem.dbID == null && loadedChatList.getItemByHash(chatListItem.hashKey) == null) {
                                        loadedChatList.chatListItems.add(pendingCount++, chatListItem);
                                    }
                                }
                            }
                            Chat.saveChatCache(gameIDToLoad, loadedChatList);
                            if (onLoadFromServerFinishedListener != null) onLoadFromServerFinishedListener.OnLoadFromServerFinished();
                            Log.e("CHAT", "Loading from net - totally finished");
                        } catch (Exception ex) {
                            Log.e("CHAT", "Error loading message:" + Log.getStackTraceString(ex));
                        }
                    }
                }
            }
        });
        // The response is handled only inside the callback above.
        httpChatGet.execute("");
    }

    /**
     * Draws the cached chat at once, then draws it again once the server copy has been saved. If
     * the fetch fails, the first drawing stays.
     */
    public static void loadChatToListView(final Activity activity, final String gameIDToLoad, final ListView lvChat, final GameSetupFragment.PlayersData players, final boolean placeTargets, final boolean showModeration) {

            Log.e("CHAT", "Loading from local");
            loadChatToListViewLocal(activity, gameIDToLoad, lvChat, players, 0, placeTargets, showModeration);
            Log.e("CHAT", "Loading from net");
            loadChatFromServerToPrefs(activity, gameIDToLoad, new OnLoadFromServerFinishedListener() {
                @Override
                public void OnLoadFromServerFinished() {
                    Log.e("CHAT", "Loading from net ready");
                    loadChatToListViewLocal(activity, gameIDToLoad, lvChat, players, 0, placeTargets, showModeration);
                    Log.e("CHAT", "Loading from called local");
                }
            }, null);

    }

    /**
     * Renders the cached list into the ListView and scrolls to the newest row. An absent or empty
     * cache leaves the view's current adapter in place.
     */
    public static void loadChatToListViewLocal(final Activity activity, final String globalGameID, final ListView lvChat, final GameSetupFragment.PlayersData players, final int emptyChatMessage, final boolean placeTargets, final boolean showModeration) {

        boolean cacheMode = !ZTSPacket.isStrEmpty(globalGameID);
        ChatList cachedChatList = getChatCache(globalGameID);

        final String loggedPlayerGlobalID = AccountFragment.getLoggedPlayerGlobalID(activity);

        if (cachedChatList != null) {
            if (cachedChatList.hasMessages()) {
                // The cache stores newest first, so reversing this freshly parsed copy gives
                // chronological order for display.
                Collections.reverse(cachedChatList.chatListItems);

                ChatListArrayAdapter chatAdapter = new ChatListArrayAdapter(activity, R.layout.chat_list_item, android.R.id.text1, cachedChatList.chatListItems, lvChat, players, showModeration);
                lvChat.setAdapter(chatAdapter);
                // Selecting the last position brings the most recent message into view.
                lvChat.setSelection(chatAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Same two-step load as loadChatToListView, but drawing into a TextView.
     */
    public static void loadChatToTextView(final Activity activity, final String gameIDToLoad, final TextView txChat, final GameSetupFragment.PlayersData players, final boolean placeTargets , final boolean showModeration) {

        Log.e("CHAT", "Loading from local");
        loadChatToTextViewLocal(activity, gameIDToLoad, txChat, players, 0, placeTargets, showModeration);
        Log.e("CHAT", "Loading from net");
        loadChatFromServerToPrefs(activity, gameIDToLoad, new OnLoadFromServerFinishedListener() {
            @Override
            public void OnLoadFromServerFinished() {
                Log.e("CHAT", "Loading from net ready");
                loadChatToTextViewLocal(activity, gameIDToLoad, txChat, players, 0, placeTargets, showModeration);
                Log.e("CHAT", "Loading from called local");
            }
        }, null);

    }

    /**
     * Rebuilds the whole TextView text from the cache. With no messages it shows the
     * emptyChatMessage string resource, or leaves the text unchanged when that ID is 0.
     */
    public static void loadChatToTextViewLocal(final Activity activity, final String globalGameID, final TextView txChat, final GameSetupFragment.PlayersData players, final int emptyChatMessage, final boolean placeTargets , final boolean showModeration) {

        boolean cacheMode = !ZTSPacket.isStrEmpty(globalGameID);
        ChatList cachedChatList = getChatCache(globalGameID);

        final String loggedPlayerGlobalID = AccountFragment.getLoggedPlayerGlobalID(activity);

        if (cachedChatList != null && cachedChatList.hasMessages()) {
            // The device clock in seconds serves as the current time for the relative timestamps.
            final long serverCurrentTimestamp = System.currentTimeMillis() / 1000L;
            Collections.reverse(cachedChatList.chatListItems);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            int maxMessageID = 0;
            for (ChatListItem chatListItem :
                    cachedChatList.chatListItems) {
                if (chatListItem != null) {
                    // Items from sender 0 are always shown. Other items are dropped when the
                    // logged player may not see them.
                    if(chatListItem.senderID != 0 && !isPlayerAuthorized(players, loggedPlayerGlobalID, chatListItem, chatListItem.targetType)){
                        continue;
                    }
                    if (!showModeration) {
                        appendFormattedMsgToList(players, placeTargets, serverCurrentTimestamp, spannableStringBuilder, chatListItem) ;
                    } else {
                        ClickableSpan bbCodeToolTip = new ClickableSpan(){
                            @Override
                            public void onClick(View widget) {

                            }
                        };
                        // The start offset is read before appending, so the span covers exactly
                        // the three characters of '(!)'.
                        int startIndex = spannableStringBuilder.toString().length();
                        spannableStringBuilder.append("(!)");
                        spannableStringBuilder.setSpan(bbCodeToolTip, startIndex, startIndex+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        appendModeratorFormattedMsgToList(players, placeTargets, serverCurrentTimestamp, spannableStringBuilder, chatListItem) ;
                    }
                    // Tracks the largest server dbID among the shown items; pending items with a
                    // null dbID are skipped.
                    if(chatListItem.dbID != null){
                        if(maxMessageID < chatListItem.dbID){
                            maxMessageID = chatListItem.dbID;
                        }
                    }
                }
            }
            // In normal mode the builder holds HTML markup as text, which is parsed here. In
            // moderation mode the builder is set directly so its ClickableSpan objects survive,
            // since toString() would drop them.
            if (!showModeration) {
                txChat.setText(Html.fromHtml(spannableStringBuilder.toString()), TextView.BufferType.SPANNABLE);
            } else {
                txChat.setText(spannableStringBuilder);
            }
            txChat.setMovementMethod(LinkMovementMethod.getInstance()); // to enable links
            VisualPack.textViewScrollBottom(txChat);
        } else {
            if (emptyChatMessage > 0) {
                txChat.setText(Lang.getString(emptyChatMessage));
            }
        }
    }

    /**
     * Gson-mapped container for one game's messages; in the cache the list is ordered newest
     * first.
     */
    public static class ChatList{
        ArrayList<ChatListItem> chatListItems;

        /**
         * Linear search that returns the first item with the given key, or null. chatListItems
         * must not be null.
         */
        public ChatListItem getItemByHash(int hashKey){
            for (ChatListItem chatListItem :
                    chatListItems) {
                if(hashKey == chatListItem.hashKey){
                    return chatListItem;
                }
            }
            return null;
        }

        public boolean hasMessages(){
            return chatListItems != null && chatListItems.size() > 0;
        }
    }

    /**
     * One pair from the post reply: an item's client-side hashKey and the dbID the server gave it.
     */
    public class ChatHashIDRel{
        int hashKey;
        Integer dbID;
    }

    public class ChatHashIDRels{
        ChatHashIDRel[] chatHashIDRelItems;
    }

    /**
     * Posts the given items, zipped, to the moderation endpoint with the logged player's ID. It
     * blocks in get() until the request ends, so it is run on a worker thread, as
     * showModerateDialog does. It returns false only when zipping fails or the wait is interrupted
     * or fails; the server's answer does not change the result.
     */
    public static boolean postModeratedMessages(ChatList chatList, final Activity activity){
        String chatListZippedJson = ZTSPacket.Serializing.getStringZipped(new Gson().toJson(chatList));
        if(chatListZippedJson == null){
            return false;
        }
        ZTSHttp.httpPostFileAttachment httpPost = null;
        try{
            httpPost = new ZTSHttp.httpPostFileAttachment(chatListZippedJson.getBytes(),
                    Defines.URL_CHAT_POST_MODERATED_MESSAGES + "?project=" + Defines.APP_PREFIX + "&user=" + AccountFragment.getLoggedPlayerGlobalID(activity), new ZTSHttp.OnHttpFinishedListener() {
                @Override
                public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) {
                    responsePack.hasTechnicalError();
                }
            });
            httpPost.execute("").get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends every cached item that still lacks a dbID, then writes the returned dbIDs into the
     * cache. Only a local copy is filtered, so the stored cache is unchanged until the reply. If
     * nothing is pending, an empty list is still posted.
     */
    public static void postPendingMessages(final String globalGameID, final Activity activity){
        final ChatList cachedChatList = getChatCache(globalGameID);
        if(cachedChatList == null){
            return;
        }

        ArrayList<ChatListItem> clistPendingItems = new ArrayList<>();
        for (int i=0;i<cachedChatList.chatListItems.size();i++) {
            if (cachedChatList.chatListItems.get(i).dbID == null) {
                clistPendingItems.add(cachedChatList.chatListItems.get(i));
            }
        }
        cachedChatList.chatListItems = new ArrayList<ChatListItem>();
        for (ChatListItem chatItem :
                clistPendingItems) {
            cachedChatList.chatListItems.add(chatItem);
        }

        String chatListJsonStr = ZTSPacket.Serializing.getStringZipped(new Gson().toJson(cachedChatList));
        if(chatListJsonStr == null){
            return;
        }
        ZTSHttp.httpPostFileAttachment httpPost = new ZTSHttp.httpPostFileAttachment(chatListJsonStr.getBytes(),
                Defines.URL_CHAT_POST_MESSAGES + "?project=" + Defines.APP_PREFIX, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) {
                boolean success = !responsePack.hasTechnicalError();

                if(success) {
                    // An exception anywhere below is swallowed, and the items keep a null dbID, so
                    // the next post sends them again.
                    try {
                        // The reply is zipped JSON holding hashKey and dbID pairs.
                        String resultResult = ZTSPacket.Serializing.getStringUnzipped(responsePack.resultData);
                        ChatHashIDRels chatHashIDRels = new Gson().fromJson(resultResult, ChatHashIDRels.class);
                        // The cache is read again instead of reusing the posted copy, because that
                        // copy was cut down to pending items and the stored list may have changed
                        // while the request ran.
                        ChatList cacheListChat = getChatCache(globalGameID);
                        String cachedResultStr = "Finished:";
                        boolean cacheChanged = false;
                        for (ChatHashIDRel hashIDRel :
                                chatHashIDRels.chatHashIDRelItems) {
                            cachedResultStr += hashIDRel.hashKey + "=" + hashIDRel.dbID + ";";
                            // An item matched by hashKey is marked as sent. Keys with no matching
                            // item are ignored.
                            ChatListItem cit = cacheListChat.getItemByHash(hashIDRel.hashKey);
                            if (cit != null) {
                                cit.dbID = hashIDRel.dbID;
                                cacheChanged = true;
                            }
                        }
                        if (cacheChanged) {
                            saveChatCache(globalGameID, cacheListChat);
                        }
                    }catch(Exception ex){

                    }
                }
            }
        });
        httpPost.execute("");
    }

    /**
     * Synchronized so concurrent callers write one at a time. A null or empty list removes the
     * entry and counts as success. A zip failure returns false and keeps the old stored value.
     */
    public static synchronized boolean saveChatCache(String globalGameID, ChatList chatList) {
        if(chatList == null || chatList.chatListItems == null || chatList.chatListItems.size() == 0) {
            Prefs.remove(ZTSApplication.getContext(), Chat.getChatCachePrefName(globalGameID));
            return true;
        }
        String saveStr = new Gson().toJson(chatList);
        saveStr = ZTSPacket.Serializing.getStringZipped(saveStr);
        if(saveStr == null){
            return false;
        }
        Prefs.setString(ZTSApplication.getContext(), Chat.getChatCachePrefName(globalGameID), saveStr);
        return true;
    }

    /**
     * Ignores an empty message. Otherwise it builds the item from the logged player's entry in
     * playerDataMap, which must be present. It adds the item to the cache, redraws before the
     * server answers, then posts all pending items.
     */
    public static void sendChatMessage(final Activity activity, final String globalGameID, final String messageToSend, ETargetType messageTarget, final TextView txChat,
                                       final GameSetupFragment.PlayersData players, final String loggedPlayerGlobalID, final boolean placeTargets, final boolean showModeration){
        if (messageToSend.length() > 0) {
            addMessage(new ChatListItem(globalGameID, players.playerDataMap.get(loggedPlayerGlobalID).name, players.playerDataMap.get(loggedPlayerGlobalID).globalID, messageTarget, messageToSend));
            Chat.loadChatToTextViewLocal(activity, globalGameID, txChat, players, 0, placeTargets, showModeration);
            postPendingMessages(globalGameID, activity);
        }

    }

    /**
     * ListView variant of sendChatMessage, with the same steps in the same order.
     */
    public static void sendChatMessageListBased(final Activity activity, final String globalGameID, final String messageToSend, ETargetType messageTarget, final ListView lvChat,
                                       final GameSetupFragment.PlayersData players, final String loggedPlayerGlobalID, final boolean placeTargets, final boolean showModeration){
        if (messageToSend.length() > 0) {
            addMessage(new ChatListItem(globalGameID, players.playerDataMap.get(loggedPlayerGlobalID).name, players.playerDataMap.get(loggedPlayerGlobalID).globalID, messageTarget, messageToSend));
            Chat.loadChatToListViewLocal(activity, globalGameID, lvChat, players, 0, placeTargets, showModeration);
            postPendingMessages(globalGameID, activity);
        }

    }

    public enum ETargetType
    {
        ALL_PLAYERS, //Everyone
        ALL_ALLIES, //Players Team
        SINGLE_PLAYER;//Single Player
    }

    /**
     * One message as cached and as sent in JSON. senderID and targetUserID are 0 when their text
     * does not parse as an integer. dbID stays null until the server assigns one, which is how
     * pending items are found. serverUnixTs is only filled in from parsed JSON.
     */
    public static class ChatListItem{

        String globalGameID;
        String senderName;
        int senderID;
        String targetUserName;
        int targetUserID;
        ETargetType targetType;
        String msg;
        long ts;
        long serverUnixTs;
        int hashKey;
        Integer dbID;

        public ChatListItem(String globalGameID, String senderName, String senderID, ETargetType targetType, String msg){
            this.globalGameID = globalGameID;
            this.senderName = senderName;
            this.senderID = 0;
            try {
                this.senderID = Integer.valueOf(senderID);
            }catch(Exception ex){}
            this.targetType = targetType;
            this.msg = msg;
            init();
        }

        public ChatListItem(String globalGameID, String senderName, String senderID, ETargetType targetType, String msg, String targetUserName, String targetUserID){
            // The target fields are set after init() has already computed hashKey, so they do not
            // affect the key.
            this(globalGameID, senderName, senderID, targetType, msg);
            this.targetUserID = 0;
            try {
                this.targetUserID = Integer.valueOf(targetUserID);
            }catch(Exception ex){}
            this.targetUserName = targetUserName;
        }

        private void init(){
            ts = System.currentTimeMillis();
            // senderID + ts is evaluated first as a numeric sum and then joined with msg as a
            // string. Example: sender 42, ts 1000 and msg 'hi' give '1042hi'.hashCode(). The key
            // matches an item in the post reply and in the server merge.
            hashKey = (senderID + ts + msg).hashCode();
        }

        public String getMessageText(){
            return msg;
        }

    }

    /**
     * Asks what to do with the message's sender. OK bans and the neutral button unbans, both by
     * senderID through AccountFragment.netUserBanUnban, and either one closes the dialog; Cancel
     * is shown as well.
     */
    private static void showBanDialog(final Activity activity, final ChatListItem cli) {
        final AccountDataHandler accountHandler = new AccountDataHandler();
        final VisualPack.ArtDialog dialogBan = VisualPack.ArtDialog.makeArtDialog(activity);
        dialogBan.txtTitle.setText(R.string.ZTS_Information);
        dialogBan.txtMsg.setText(Lang.getString(R.string.account_user_status_ban_dialog_text) + "(" + cli.senderName + ")");
        dialogBan.btCancel.setVisibility(View.VISIBLE);
        dialogBan.btNeutral.setVisibility(View.VISIBLE);
        dialogBan.btNeutral.setText(R.string.account_user_status_unban);
        dialogBan.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountFragment.netUserBanUnban(accountHandler, activity, cli.senderID, false);
                dialogBan.cancel();
            }
        });
        dialogBan.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountFragment.netUserBanUnban(accountHandler, activity, cli.senderID, true);
                dialogBan.cancel();
            }
        });
        dialogBan.btOK.setText(R.string.account_user_status_ban);

        dialogBan.show();
    }

    /**
     * Opens an editor filled with the message. OK writes the edited text into the item and posts
     * it alone; the neutral button opens the ban dialog.
     */
    public static void showModerateDialog(final Activity activity, final ListView lvChat, final GameSetupFragment.PlayersData players, final ChatListItem cli) {
        final VisualPack.ArtDialog dialogEdt = VisualPack.ArtDialog.makeArtDialog(activity, R.layout.dialog_dialog_chat_global);
        final EditText edChatMessage = (EditText)dialogEdt.visibleLayout.findViewById(R.id.edMessage);
        edChatMessage.setText(cli.getMessageText());

        dialogEdt.txtTitle.setText(R.string.dialog_game_setup_chat_modify_title);
        dialogEdt.txtMsg.setText(R.string.dialog_game_setup_chat_modify_msg);
        dialogEdt.btNeutral.setVisibility(View.VISIBLE);
        dialogEdt.btNeutral.setText(R.string.account_user_status_ban);
        dialogEdt.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String editedMsg = edChatMessage.getText().toString();
                // Changes the same object that the adapter's list holds; the cache is not saved
                // here.
                cli.msg = editedMsg;
                final ChatList chatList = new ChatList();
                chatList.chatListItems = new ArrayList<>();
                chatList.chatListItems.add(cli);
                // The blocking post waits on a worker thread; the global chat (null game ID) is
                // reloaded in moderation mode on the UI thread once it returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Chat.postModeratedMessages(chatList, activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadChatToListView(activity, null, lvChat, players, true, true);
                            }
                        });
                    }
                }).start();
                dialogEdt.cancel();
            }
        });
        dialogEdt.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBanDialog(activity, cli);
            }
        });

        // Copies the dialog window's attributes and widens them to full width. They are applied
        // after show(), so the displayed window receives them.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogEdt.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogEdt.show();
        dialogEdt.getWindow().setAttributes(lp);
    }

    /**
     * Called by loadChatFromServerToPrefs after the server copy has been saved.
     */
    public interface OnLoadFromServerFinishedListener{
        void OnLoadFromServerFinished();
    }
}
