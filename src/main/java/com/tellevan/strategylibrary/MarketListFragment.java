/*
 * Shows marketplace maps fetched from a server in a list, filters them by a shared static mode,
 * and reports row taps to the host activity. onViewCreated wires the radio buttons and calls
 * refreshList, which queries the server asynchronously, rebuilds arrayItems, shows a notice dialog
 * when nothing matched, and installs a fresh adapter. A broadcast receiver, registered in
 * onViewCreated and unregistered in onDestroyView, redraws the one visible row whose map key
 * matches the broadcast. paramPassingMode must be set before the view is created, because it
 * decides both the filtering and whether the radio group is shown.
 */
package com.tellevan.strategylibrary;

import static com.library.zts.ZTSPacket.cmpString;
import static com.tellevan.strategylibrary.Marketplace.queryMarketMapList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSAlertDialogItems.Item;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Marketplace.EMarketListMode;
import com.tellevan.strategylibrary.Marketplace.MarketMapList;
import com.tellevan.strategylibrary.Marketplace.MarketMapListItem;
import com.tellevan.strategylibrary.WorldMap.Tile;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

public class MarketListFragment extends ListFragment {
	/**
	 * Returns getActivity(), which is null while the fragment is not attached, so the callers
	 * below assume an attached fragment.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Extra key for the list type.
	 */
	public final static String EXTRA_LIST_TYPE = "list_type";

	/**
	 * Static on purpose - holds the param passing mode during the lifetime of activity+listfragment.
	 */
	public static EMarketListMode paramPassingMode = EMarketListMode.PUBLIC;
	/**
	 * The mode helpers read the static field, so every instance of this fragment sees the same
	 * mode.
	 */
	public static boolean isModeOwn(){
		return paramPassingMode == EMarketListMode.OWN;
	}
	public static boolean isModeRevise(){
		return paramPassingMode == EMarketListMode.TO_REVISE;
	}
	public static boolean isModePublic(){
		return paramPassingMode == EMarketListMode.PUBLIC;
	}

	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(ArrayItem ai, Tile[][] pmap);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(ArrayItem ai, Tile[][] pmap) { }
	};
	/**
	 * Starting with the no-op implementation lets onListItemClick call mCallbacks without a null
	 * check before onAttach and after onDetach.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	
	/**
	 * The receiver's IntentFilter matches only this action string, and
	 * EXTRA_BROADCAST_REFRESH_MARKT_MI carries the map key of the changed map.
	 */
	public static final String BROADCAST_REFRESH_MARKT_ACTION = "com.tellevan.ageofstrategy.refresh_markt";
	public static final String EXTRA_BROADCAST_REFRESH_MARKT_MI = "MiId";
	

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String thisgame = null;
			
			Bundle b = intent.getExtras();
			if(b != null){
				thisgame = b.getString(EXTRA_BROADCAST_REFRESH_MARKT_MI);
			}			
			Log.v("MARKTBroadcastReceiverRefresh", "REFRESHING  LIST thisgame:" + thisgame);
			// A broadcast with no extras, or without the key extra, is ignored.
			if(thisgame != null){
				// refresh only the matching visible row
				ListView lvw = getListView();
				
				boolean isfound = false;
				// Only on-screen rows are searched; for example, with positions 5 to 9 visible,
				// rows outside that range are left for the adapter to bind when they scroll into
				// view.
				int firstpos = lvw.getFirstVisiblePosition();
				int lastpos = lvw.getLastVisiblePosition();
				for(int position=firstpos; position <= lastpos; position++){
					ArrayItem item = (ArrayItem)lvw.getItemAtPosition(position);
					Log.v("MARKTBroadcastReceiverRefresh", "REFRESHING  LIST, row refresh, position check:" + item.marketMapListItem.mapKey);

					if(ZTSPacket.cmpString(thisgame, item.marketMapListItem.mapKey)){
						isfound = true;
						//refresh now this row via adapter
						int offset=position-firstpos;
						
						View v = lvw.getChildAt(offset);
						
						// Passing the existing child as convertView makes the adapter rebind that
						// view in place; the returned view is not attached, so the update shows
						// only if the adapter writes into v.
						lvw.getAdapter().getView(position, v, lvw);				
						break;
					}
				}
				// When no visible row matches, only a log line is written and no reload happens.
				if(isfound == false){
					Log.v("MARKTBroadcastReceiverRefresh",  "NOTFOUND - request FULL refresh!");
				}
			}
		}
	};

	/**
	 * mi must be non-null, because its mapKey is read directly; every registered receiver for the
	 * action gets the broadcast.
	 */
	public static void refreshListsWithBroadcast(Context context, MapIdent mi){
		Intent intent = new Intent(BROADCAST_REFRESH_MARKT_ACTION);
		intent.putExtra(EXTRA_BROADCAST_REFRESH_MARKT_MI, mi.mapKey);
		context.sendBroadcast(intent);
		Log.v("MARKTBroadcastReceiverRefresh", "Broadcast");
	}


	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MarketListFragment() {
	}

	/**
	 * Only marketMapListItem is set in this file; the other fields start as null or false and are
	 * not assigned here.
	 */
	class ArrayItem
	{
		public ArrayItem(MarketMapListItem a_marketMapListItem)
		{
			marketMapListItem = a_marketMapListItem;
		}
		MarketMapListItem marketMapListItem;

	    public boolean isThreadRunningForIt = false;
		Drawable drawableIntroImage;
		MapIdent mi;
	}
	

	/**
	 * The same list instance is handed to the adapter and indexed by position in the click
	 * handlers, so refreshList refills it in place instead of replacing it.
	 */
	ArrayList<ArrayItem> arrayItems = new ArrayList<ArrayItem>();
	public TextView emptyText;

	/**
	 * Assigned in onViewCreated before the first refreshList, which reads their checked state in
	 * revise mode.
	 */
	RadioButton rbNew, rbDl, rbBad;
	

	/**
	 * The query result arrives in a listener, so the list is rebuilt only when the server answers,
	 * using the mode as it is at call time.
	 */
	private void refreshList(){
		queryMarketMapList(this.getLifecycleActivity(), new Marketplace.OnLoadFromServerFinishedListener() {
			
			@Override
			public void OnLoadFromServerFinished(MarketMapList result) {
				arrayItems.clear();
				
				for(int loop=0; loop < result.marketMapListItem.length; loop++){
					// In revise mode each checked button admits one kind of item: rbBad admits
					// FIXABLE, rbNew admits NEW maps not stored locally, and rbDl admits NEW maps
					// already stored; for example, a NEW item with a local ID and rbDl checked is
					// added.
					if( EMarketListMode.TO_REVISE == paramPassingMode){
						// A non-null local list ID for the map key counts as the map being
						// downloaded.
						boolean isDownloaded = Maps.getMapListIDOfMapKey(MarketListFragment.this.getLifecycleActivity(), result.marketMapListItem[loop].mapKey) != null;
						
						if(rbBad.isChecked() && cmpString(result.marketMapListItem[loop].mupStatus, "FIXABLE")){
							arrayItems.add(new ArrayItem(result.marketMapListItem[loop]));
						}
						if(rbNew.isChecked() && cmpString(result.marketMapListItem[loop].mupStatus, "NEW") && (isDownloaded == false)){
							arrayItems.add(new ArrayItem(result.marketMapListItem[loop]));
						}
						if(rbDl.isChecked() && cmpString(result.marketMapListItem[loop].mupStatus, "NEW") && (isDownloaded == true)){
							arrayItems.add(new ArrayItem(result.marketMapListItem[loop]));
						}
					}else{
						//simple add
						arrayItems.add(new ArrayItem(result.marketMapListItem[loop]));
					}
				}
				// With no matches, a dialog with only an OK button explains this; the empty
				// adapter is still installed below.
				if(arrayItems.size() == 0)
				{
	    			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(MarketListFragment.this.getLifecycleActivity());
	    			artDialog.txtTitle.setText(R.string.ZTS_Information);
	    			artDialog.txtMsg.setText(R.string.market_list_emptytext);
	    			artDialog.btCancel.setVisibility(View.GONE);
					artDialog.btOK.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							artDialog.cancel();
						}
					});
					artDialog.show();            						
				}

				// A new adapter is built on every refresh around the shared arrayItems list.
				MarketListArrayAdapter fileArrayAdapter = new MarketListArrayAdapter(MarketListFragment.this, R.layout.network_games_item, android.R.id.text1, arrayItems);

				setListAdapter(fileArrayAdapter);
			}
		}, paramPassingMode);
	}
	

	/**
	 * The host must implement Callbacks, or attaching fails with IllegalStateException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Game.cacheLoggedUser(this.getLifecycleActivity());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.market_network_list, container, false);
	}

	@Override
	public void onDestroyView() {
		// This unregister is paired with the registerReceiver call at the end of onViewCreated,
		// and both use the activity as the context.
		this.getLifecycleActivity().unregisterReceiver(broadcastReceiver);
		
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * The tapped item is looked up by the same position in arrayItems, and null is passed for the
	 * map argument.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(arrayItems.get(position), null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only after a position was activated, so restore checks containsKey
		// first.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		// The empty view shows a searching message while the list has no rows.
		emptyText = new TextView(this.getLifecycleActivity());
		getListView().setEmptyView(emptyText);

		emptyText.setText(R.string.network_list_emptytext_searching);

	    // The retained instance keeps arrayItems and the other fields across configuration changes
	    // while the views are recreated.
	    this.setRetainInstance(true);
	    
	    RadioGroup rg = (RadioGroup)view.findViewById(R.id.rbGroup);
		// Any change of the checked button triggers a full server query rather than re-filtering
		// the current list.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refreshList();
			}
		});
		rbNew = (RadioButton)view.findViewById(R.id.rbNew); rbDl = (RadioButton)view.findViewById(R.id.rbDl); rbBad = (RadioButton)view.findViewById(R.id.rbBad);
		// The filter buttons matter only in revise mode, so the group is hidden in the other
		// modes.
		rg.setVisibility(isModeRevise()?View.VISIBLE:View.GONE);

		refreshList();
		
		// Registered after the first refreshList call; the receiver reads rows through
		// getListView, so it relies on the view existing.
		this.getLifecycleActivity().registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_MARKT_ACTION));
		
		// For users who are not moderators, the option list is empty and the dialog has no
		// choices; returning true consumes the long press.
		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				ArrayList<Item> itemsl = new ArrayList<Item>();
				if(AccountFragment.isUserTesterMarketModerator()){
					itemsl.add(new ZTSAlertDialogItems.Item("Revise map", new Runnable() {
						@Override
						public void run() {
							ArrayItem item = arrayItems.get(position);
							Marketplace.marketChatClick(getLifecycleActivity(), item.marketMapListItem.reviseMupId, item.mi.mapKey, null);
						}
					}));
				}
				final ZTSAlertDialogItems adil = new ZTSAlertDialogItems(itemsl);

				new AlertDialog.Builder(getLifecycleActivity())
				.setItems(adil.getNameList(), new DialogInterface.OnClickListener() {
			    	// which is the index into itemsl, in the order the options were added.
			    	public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position of the selected item
			    		adil.run(which);
			    	}
			    }).setTitle(R.string.ZTS_Select)
				.show();

				return true;
			}
		});
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION clears the check on the previously stored row; any other value checks that
	 * row, and the value is then stored for onSaveInstanceState.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
