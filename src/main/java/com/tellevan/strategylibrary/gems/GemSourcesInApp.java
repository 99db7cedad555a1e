package com.tellevan.strategylibrary.gems;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;

/**
 * The in-app donation dialog (shown when Defines.DONATE_GP_IN_APP). This build has no store
 * billing library, so it offers the donation page (Defines.URL_DONATE_GP_LINK) instead.
 */
public class GemSourcesInApp extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.gemsources_entrance_bt_donateGP)
				.setMessage(R.string.gemsources_entrance_bt_donateGP_txt)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATE_GP_LINK); }
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
