/*
 * Shows one of three server-kept relation lists (friends, banned, pending requests) for the
 * logged-in player, and passes a tapped row to the host activity. onViewCreated binds the mode
 * buttons, registers a refresh broadcast receiver and starts refreshList. Each mode switch or
 * received broadcast fetches the current list over HTTP, rebuilds arrayItems and replaces the
 * adapter. The static listType is shared by all instances, and FriendsManager sets it before
 * opening the list. The receiver registered in onViewCreated is unregistered in onDestroyView, so
 * the two must stay paired.
 */
package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.Arrays;

public class FriendsListFragment extends ListFragment {
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	
    /**
     * Starts as a no-op implementation, so row clicks before onAttach or after onDetach do nothing
     * instead of failing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    
    public static enum EListType { FRIEND,BAN,TOBEFRIEND }
    /**
     * Static, so the chosen mode outlives any single fragment instance and is read again by
     * setForMode and refreshList.
     */
    public static EListType listType = EListType.FRIEND;
 	
    /**
     * Saved in onSaveInstanceState only when it is not INVALID_POSITION; in this class only
     * setActivatedPosition changes it.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
 
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
 
 
    /**
     * The same action string is used to send the broadcast and to filter the receiver, so both
     * must match.
     */
    public static final String BROADCAST_REFRESH_FRIENDS_ACTION = "com.tellevan.ageofstrategy.refresh_friends";
    public static final String EXTRA_BROADCAST_REFRESH_FRIENDS_ACTION_PLAYER_ID = "PlayerID";
    
    Button btFriends, btBan,btAsk;
    TextView txMode,txModeInfo,txLoadStatus;
    
    ArrayList<ArrayItem> arrayItems = new ArrayList<ArrayItem>();
    
    /**
     * Incremented for every refresh. A response whose captured number no longer matches is
     * dropped, so only the newest request fills the list. Example: FRIEND then BAN tapped quickly
     * gives 1 and 2; if the answer for 1 arrives last, 1 != 2 and it is ignored.
     */
    private int requestSeq = 0;
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    Bundle b = intent.getExtras();
    	    // Extras may be absent. The player id is only logged, and any broadcast reloads the
    	    // whole current list.
    	    String pid = b!=null? b.getString(EXTRA_BROADCAST_REFRESH_FRIENDS_ACTION_PLAYER_ID):null;
    	    Log.v("refreshListsWithBroadcast","REFRESHING  LIST "+"player:"+ pid);
    	    refreshList();
    	}
    };
   
    /**
     * Reaches every fragment whose receiver is registered; FriendsManager calls it with an empty
     * id after a successful change.
     */
    public static void refreshListsWithBroadcast(Context ctx,String playerID)
    {
		Intent intent = new Intent(BROADCAST_REFRESH_FRIENDS_ACTION);
		intent.putExtra(EXTRA_BROADCAST_REFRESH_FRIENDS_ACTION_PLAYER_ID,playerID);
		ctx.sendBroadcast(intent);

		Log.v("refreshListsWithBroadcast","Broadcast for::"+playerID);
    }
    
    
    private void refreshList()
    {
    	txLoadStatus.setVisibility(View.VISIBLE);
    	txLoadStatus.setText(R.string.list_loading);
    	
		String acID = AccountDataHandler.getLoggedPlayerGlobalID(); 
		final Activity act = getLifecycleActivity();
		// Captured by the listener below and compared with requestSeq when the answer arrives.
		final int seq = ++requestSeq;
		
		// Query sends project, the logged player's global id as us, and the enum name (FRIEND, BAN
		// or TOBEFRIEND) as ftype.
		new ZTSHttp.httpGet(Defines.URL_USER_FRIEND_GET_LIST+"?project="+Defines.APP_PREFIX +"&us="+acID+
	    		"&ftype="+listType.toString(),
				new ZTSHttp.OnHttpFinishedListener() {
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
					if (seq != requestSeq)
					{
						return;
					}
					// Technical network errors are handled by Tools and stop here, which leaves
					// the old rows and the loading text on screen.
					if (Tools.handleNetTechnicalError(act,pack))
					{
						return;
					}

					String errorMsg = null;
					if ( ZTSPacket.cmpString(pack.result, "OK"))
					{
						try {
							Gson gson = new Gson();
							// resultData is unzipped and then parsed as JSON. Any exception in
							// this block, including a null friends array, ends in the catch and
							// yields the parse error message.
							NetFriendsList nfl = gson.fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), NetFriendsList.class);

							// arrayItems is the same list given to the adapter, and
							// onListItemClick indexes into it by row position.
							arrayItems.clear();
                            for (NetFriend f : nfl.friends) {
                                arrayItems.add(new ArrayItem(f));
                            }
                    		
                    		FriendsListArrayAdapter arrayAdapter = new FriendsListArrayAdapter(R.layout.friends_list, android.R.id.text1,arrayItems);
				    		 
				    		setListAdapter(arrayAdapter);

				    		// An empty result keeps the status text visible and shows the
				    		// empty-list message.
				    		if (arrayItems.size()==0)
				    		{
				    			txLoadStatus.setText(R.string.friendslist_empty);
				    		}
				    		else 
				    		{
				    			txLoadStatus.setVisibility(View.GONE);
					    		txLoadStatus.setText("");
				    		}
				    	}
						catch(Exception ex)
						{
							errorMsg = "Error parsing friendslist pack";
						}
				    	 
					}
					else
					{
						errorMsg = Lang.getString(R.string.friends_friend_error_params);
					}
					
					// The dialog opens only if the fragment is still on the same activity and that
					// activity is not finishing, so a late answer after the user has left opens
					// nothing.
					if (errorMsg!=null && getActivity()==act && !act.isFinishing())
					{
						final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act);
						dialog.txtTitle.setText(R.string.ZTS_Information);
						dialog.txtMsg.setText(errorMsg);
				    	dialog.btCancel.setVisibility(View.GONE);
						dialog.setCancelable(false);
				    	dialog.btOK.setOnClickListener(new View.OnClickListener() {
				    		public void onClick(View v)
				    		{
				    			dialog.cancel();
				    		}
				    	});	
				    	dialog.show();
					}
				}
			}).execute("");
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
 
        // The host activity must implement Callbacks, or attaching fails at once.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
    }
 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.friends_list, container, false);
    }
 
    @Override
    public void onDestroyView() {
    	Activity act = getLifecycleActivity();
    	// Undoes the registerReceiver in onViewCreated; each view creation registers exactly once.
    	act.unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }
 
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
 
        // The row position maps straight to arrayItems; the map argument is always null here.
        mCallbacks.onItemSelected(arrayItems.get(position),null);
    }
    
    /**
     * Wraps one NetFriend from the server answer as one list row.
     */
    class ArrayItem  {
    	public boolean isThreadRunningForIt=false;
    	Drawable drawableBadge;
    	NetFriend friend;

    	public ArrayItem(NetFriend f)
    	{
    		friend = f;
    	}
    }

     
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }
 
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

		// Keeps the fragment instance, with arrayItems and requestSeq, across configuration
		// changes. The view is still rebuilt, so this method runs again: it re-registers the
		// receiver and reloads the list.
		setRetainInstance(true);

		btFriends = (Button)view.findViewById(R.id.btFriends); 
		btBan = (Button)view.findViewById(R.id.btBan); 
		btAsk = (Button)view.findViewById(R.id.btAsk); 
		txMode = (TextView)view.findViewById(R.id.txMode); 
		txModeInfo = (TextView)view.findViewById(R.id.txModeInfo); 
		txLoadStatus = (TextView)view.findViewById(R.id.txLoadStatus); 

		// Must run after txMode and txModeInfo are looked up above.
		setForMode();
		
		btBan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { switchMode(EListType.BAN); }
		});
		btFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { switchMode(EListType.FRIEND); }
		});
		
		btAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchMode(EListType.TOBEFRIEND);
			}
		});
		
		Button buts[] = {btBan,btFriends,btAsk};
		Tools.setButtonFontsAndColor(new ArrayList<Button>( Arrays.asList(buts)) );
        
		Activity act = getLifecycleActivity();
		
		IntentFilter filter = new IntentFilter(FriendsListFragment.BROADCAST_REFRESH_FRIENDS_ACTION);
		act.registerReceiver(broadcastReceiver,filter);	
		
		refreshList();
    }
    
 
    /**
     * Placeholder used while no activity is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(ArrayItem item,WorldMap.Tile[][] mp) { }
	
    };

    /**
     * The host activity must implement this to receive the selected row and an optional tile map.
     */
    public static interface Callbacks {
        public void onItemSelected(ArrayItem item,WorldMap.Tile[][] mp);
    }
 
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // Clearing unchecks the row that was activated before.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
 
        mActivatedPosition = position;
    }
 
 
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single-choice mode lets the list highlight the tapped row.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
 


    private void setForMode()
    {
		switch(listType)
		{
			case FRIEND:
				txMode.setText(R.string.friendslist_title_friends);
				txModeInfo.setText(R.string.friendslist_info_friends);				
				break;
			case BAN:
				txMode.setText(R.string.friendslist_title_banneds);
				txModeInfo.setText(R.string.friendslist_info_banneds);				
				break;
			case TOBEFRIEND:
				txMode.setText(R.string.friendslist_title_ask);
				txModeInfo.setText(R.string.friendslist_info_ask);				
				break;
		}
    }
    
    private void switchMode(EListType lt)
    {
		// The static mode is updated first so that refreshList builds its URL with the new ftype.
		listType = lt;
		setForMode();
    	refreshList();
    }

    
    
    
}
