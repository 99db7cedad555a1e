/*
 * Shows the logged-in player's invite slots. When the view is created it wires the Invite button,
 * registers a receiver for the refresh action and calls refreshList. refreshList fetches the list
 * over HTTP, unzips and parses the JSON into Invite objects, wraps them in ArrayItems and installs
 * a new InviteListArrayAdapter. Any later refresh broadcast, such as the one sent after a
 * successful collect, repeats the fetch until onDestroyView unregisters the receiver. The host
 * activity must implement Callbacks, which receives row clicks.
 */
package com.tellevan.strategylibrary.account.invites;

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
import java.util.Iterator;

public class InviteListFragment extends ListFragment
{
	/**
	 * Returns getActivity(), which is null while the fragment is not attached.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    public interface Callbacks
    {
        /**
         * onListItemClick always passes null for origin.
         */
        void onItemSelected(ArrayItem arrayItem, WorldMap.Tile origin[][] );
    }

    /**
     * Sender and receiver both use this constant, so it is the only link between a collect and the
     * list reload.
     */
    public static final String BROADCAST_REFRESH_INVITES_ACTION = "com.tellevan.ageofstrategy.refresh_invites";

    Button btInvite;
    TextView txMode;
    TextView txModeInfo;
    TextView txLoadStatus;

    /**
     * Rebuilt in place by refreshList, indexed by position in onListItemClick, and handed by
     * reference to each new adapter.
     */
    ArrayList<ArrayItem> arrayItems = new ArrayList<ArrayItem>();

    private static Callbacks sDummyCallbacks = new Callbacks()
    {
        public void onItemSelected(ArrayItem arrayItem, WorldMap.Tile origin[][] )
        {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    public InviteListFragment()
    {
    }


    /**
     * Shows the loading text, requests the invite list for this project and user, and replaces
     * arrayItems when the response arrives.
     */
    private void refreshList()
    {
        txLoadStatus.setVisibility(View.VISIBLE);
        txLoadStatus.setText( R.string.list_loading);
        String userID = AccountDataHandler.getLoggedPlayerGlobalID();

        // Captured before the request, so the response handler shows its dialogs on the activity
        // that started the load.
        final Activity activity = getLifecycleActivity();
        new ZTSHttp.httpGet(Defines.URL_USER_INVITES_GET_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + userID, new ZTSHttp.OnHttpFinishedListener()
        {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack)
            {
                // Technical network failures are handled by Tools and end the callback early,
                // leaving the loading text on screen.
                if ( Tools.handleNetTechnicalError(activity,responsePack) )
                {
                    return;
                }

                String error = null;

                if ( ZTSPacket.cmpString(responsePack.result,"OK") )
                {
                    try
                    {
                        // The payload is compressed; it is unzipped to JSON and then mapped by
                        // Gson onto InviteList.
                        String jsonDownParam = ZTSPacket.Serializing.getStringUnzipped( responsePack.resultData );
                        Gson gson = new Gson();
                        InviteList utl = gson.fromJson(jsonDownParam, InviteList.class);

                        // Cleared before refilling, so repeated refreshes do not duplicate rows.
                        arrayItems.clear();

                        Iterator<Invite> itUserTotaList = utl.list.iterator();
                        boolean hasAnyEmpty = false;

                        while( itUserTotaList.hasNext() )
                        {
                            Invite u = itUserTotaList.next();
                            ArrayItem item = new ArrayItem(u);
                            arrayItems.add(item);
                            // Only the first EMPTY slot gets the Invite button. Example: statuses
                            // COLLECTED, EMPTY, EMPTY flag only index 1.
                            if (!hasAnyEmpty && item.invite.status== Invite.EInviteStatus.EMPTY )
                            {
                                hasAnyEmpty = true;
                                item.showInviteButton = true;
                            }
                        }

                        // A new adapter is built on each refresh over the same list; getView
                        // ignores the text view id passed here.
                        InviteListArrayAdapter adapter = new InviteListArrayAdapter(R.layout.invites_list, android.R.id.text1,
                                arrayItems, getLifecycleActivity() );
                        setListAdapter(adapter);
                        // An empty list keeps the status text visible with the "empty" message
                        // instead of hiding it.
                        if ( arrayItems.size()==0 )
                        {
                            txLoadStatus.setText(R.string.invitelist_empty);
                        }
                        else
                        {
                            txLoadStatus.setVisibility(View.GONE);
                            txLoadStatus.setText("");
                        }

                    }
                    catch (Exception e)
                    {
                        // Any exception during parsing or building the list becomes a dialog
                        // message with the full stack trace.
                        error = "Error parsing invitelist pack:\n\n" + Log.getStackTraceString(e);
                    }

                }
                else
                {
                    // Any result other than OK gets the generic invalid-parameters message.
                    error = Lang.getString(R.string.general_error_invalid_params);
                }

                if ( error!=null )
                {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(error);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    dialog.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
            }
        }
        ).execute("");
    }


    /**
     * Sends a broadcast carrying only the action, so every fragment whose receiver is registered
     * reloads its list.
     */
    public static void refreshListsWithBroadcast(Context appContext, String message )
    {
        Intent broadCastLoginIntent = new Intent(BROADCAST_REFRESH_INVITES_ACTION );
        appContext.sendBroadcast(broadCastLoginIntent);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            // Any broadcast matching the filter triggers a full reload from the server.
            refreshList();
        }
    };


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks))
        {
            // Fails fast on attach if the host cannot receive item selections.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {

        View rootView = inflater.inflate(R.layout.invites_list, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the registration in onViewCreated; each created view registers the receiver
        // once and removes it here.
        getLifecycleActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Wraps one Invite with per-row UI state. showInviteButton is set only by refreshList, for the
     * first empty slot.
     */
    class ArrayItem
    {
        Invite invite;
        Drawable drawableBadge;
        boolean showInviteButton = false;

        public boolean isThreadRunningForIt = false;

        public ArrayItem(Invite invite)
        {
            this.invite = invite;
        }
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // Forwards the clicked item, looked up by the same position the adapter used.
        mCallbacks.onItemSelected(arrayItems.get(position), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved only when a row is actually activated, so a restore without the key leaves the
        // list unchecked.
        if (mActivatedPosition != ListView.INVALID_POSITION)
        {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
        {
            // Restores the checked row saved by onSaveInstanceState.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        // Retains the fragment instance across configuration changes, so arrayItems survives with
        // it.
        setRetainInstance(true);


        btInvite = (Button)view.findViewById(R.id.btInvite);
        txMode = (TextView)view.findViewById(R.id.txMode);
        txModeInfo = (TextView)view.findViewById(R.id.txModeInfo);
        // Fills the referral ID into the info text; it shows "?" when no player is logged in.
        txModeInfo.setText( Lang.getString(R.string.invite_info,InvitesManager.getUserReferralID()) );
        txLoadStatus = (TextView)view.findViewById(R.id.txLoadStatus);

        btInvite.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InvitesManager.sendInviteEmail(getLifecycleActivity());
            }
        });

        Tools.setButtonFontsAndColor(new ArrayList<>(Arrays.asList(btInvite)));

        IntentFilter loginFilter = new IntentFilter(BROADCAST_REFRESH_INVITES_ACTION );
        // Registered per created view; onDestroyView unregisters it.
        getLifecycleActivity().registerReceiver(broadcastReceiver, loginFilter);

        // Initial load; later reloads come only through the broadcast.
        refreshList();
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode( activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row; any other value checks the new row.
     * Either value is then stored for saving.
     */
    private void setActivatedPosition(int position)
    {
        if (position == ListView.INVALID_POSITION)
        {
            getListView().setItemChecked(mActivatedPosition, false);
        }
        else
        {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
