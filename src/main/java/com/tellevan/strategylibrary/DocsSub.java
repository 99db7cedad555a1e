/*
 * Hosts DocsSubFragment, routes the back key to it and keeps menu music playing while visible. It
 * also handles the result of a file pick that sets the mod directory, after which it always asks
 * the user to relaunch and closes the app on OK.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.files.FileManager;

public class DocsSub extends FragmentActivityLocalized {
	
	DocsSubFragment fragment;
	boolean continueMusic = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.e("MODDING","on activity result: req code:"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the file-pick result. The confirmation dialog below is shown for any
		// result code, so cancelling the pick also ends the app.
		if(requestCode==3 ){
			if (resultCode == RESULT_OK) {
		           //  Get the Uri of the selected file 
		           Uri uri = data.getData();
		           // Drops the last path segment to get the folder of the picked file, e.g.
		           // /mods/pack/units.json becomes /mods/pack. The result is then cut again at its
		           // last backslash, if any; a path with neither separator stays whole.
		           String dir = uri.getPath();
		           int pos = dir.lastIndexOf("/");
		           if(pos>-1) 
		        	   dir = dir.substring(0,pos);
		           int posw = dir.lastIndexOf("\\");
		           if(posw>-1) 
		        	   dir = dir.substring(0,posw);
		           Log.e("Directory:"," uri:"+uri.toString()+" urigetp:"+uri.getPath()+" my:"+dir);
		           FileManager.setModDir(dir);
		      }
		           
		           VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
					
					dialog.txtTitle.setText(R.string.ZTS_Confirmation);
					dialog.txtMsg.setText((FileManager.isModded()?"Modding Turned On!":"Modding Turned Off!")+"\n\nNow the app will shut down, re-launch it.");
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	GameForm.terminateAppRun(DocsSub.this);
				        }
				    });
					
					dialog.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.docs_sub_container);
		
		// Only a fresh start adds the fragment; on recreation the fragment manager restores the
		// existing one, and adding again would duplicate it.
		if (savedInstanceState == null)
		{
			Bundle args = new Bundle();
			fragment = new DocsSubFragment();
			fragment.setArguments(args);
			
			getSupportFragmentManager().beginTransaction().add(R.id.docs_sub_container, fragment).commit();
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first returns the fragment to DEFAULT mode; only a back press while already in
			// DEFAULT reaches the default handling.
			if(fragment != null && fragment.mode != DocsSubFragment.EMenuMode.DEFAULT)
			{
				fragment.setMenuMode(DocsSubFragment.EMenuMode.DEFAULT);
				return true;
			}
			else
			{
				return(super.onKeyDown(keyCode, event));
			}
		}
		else
		{
			return(super.onKeyDown(keyCode, event));
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Music pauses on leaving unless continueMusic is set; onResume clears the flag again.
		if (continueMusic == false)
			MusicManager.pause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		continueMusic = false;
		MusicManager.start(this, MusicManager.MUSIC_MENU);
	}
}
