/*
 * Binds chat messages, in the order of the given list, to chat_list_item rows showing the sender
 * name, a time relative to the device clock, and the text. Tapping the name opens the friends
 * action for that sender. The image button opens a translation page for the text in normal mode,
 * or the moderation dialog for that item when showModeration is set.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameSetupFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.account.friends.FriendsManager;

import java.util.List;

class ChatListArrayAdapter extends ArrayAdapter<Chat.ChatListItem> {
    Activity activity;
    List<Chat.ChatListItem> dataList;
    ListView lvChat;
    GameSetupFragment.PlayersData players;
    boolean showModeration;

    public ChatListArrayAdapter(Context context, int resourceOnlyID, int resourceID, List<Chat.ChatListItem> objects, ListView listView, GameSetupFragment.PlayersData players, boolean showModeration) {
        super(context, resourceOnlyID, resourceID, objects);
        activity = (Activity)context;
        dataList = objects;
        lvChat = listView;
        this.players = players;
        this.showModeration = showModeration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the contents and listeners are set again on every bind; otherwise
        // a reused row would still act on another message.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.chat_list_item, null, false);
        }

        final Chat.ChatListItem data = dataList.get(position);

        TextView text1 = (TextView)convertView.findViewById(R.id.text1);
        TextView text2 = (TextView)convertView.findViewById(R.id.text2);
        TextView text3 = (TextView)convertView.findViewById(R.id.text3);
        ImageView img1 = (ImageView) convertView.findViewById(R.id.image1);
        text1.setText(data.senderName);
        text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendsManager.askAction(activity, data.senderName, true);
            }
        });
        // The current time is taken from the device clock in seconds.
        long serverUnixTs = System.currentTimeMillis() / 1000L;
        text2.setText(Defines.getTimeString(data.serverUnixTs, serverUnixTs));
        text3.setText(data.msg);
        // The mode is fixed when the adapter is built; each reload makes a new adapter.
        if(!showModeration){
            img1.setImageResource(R.drawable.btn_search);
        }else{
            img1.setImageResource(R.drawable.btn_close);
        }
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!showModeration){
                    // The message is URL-encoded before it goes into the query.
                    String translateUrl =  "https://translate.google.hu/?hl=en&tab=rT&sl=auto&tl=en&text=" + Uri.encode(data.msg);
                    ZTSPacket.showWebUrl(activity, translateUrl);
                }else{
                    Chat.showModerateDialog(activity, lvChat, players, data);
                }
            }
        });

        return convertView;
    }
}
