/*
 * Static helpers that check Android runtime permissions and the battery-optimization exemption
 * against the application context. Storage write permission is requested straight from the system.
 * The battery check instead shows an app dialog with a "never warn" checkbox saved in Prefs, and
 * its OK button opens the app's system settings page.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.app.ActivityCompat;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;

public class Permissions {

    /**
     * Request code passed back to the activity's onRequestPermissionsResult, so the activity can
     * tell which request the answer belongs to.
     */
    private static final int REQUEST_SD = 112;

	/**
	 * Returns true below API 23, where permissions are granted at install time, and for a null
	 * array. Otherwise any single permission that is not granted makes it false.
	 */
	private static boolean hasPermissions(String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(ZTSApplication.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns false as soon as it requests the permission. The user's answer arrives
	 * asynchronously in the activity, so callers must retry after that callback.
	 */
	public static boolean checkAndAskForWriteSDPermission(Activity activity)
    {
        Log.e("Permission Requests","SDPermission check");
        String[] SDPermissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if(!hasPermissions(SDPermissions))
        {
            Log.e("Permission Requests","SDPermission requested");

            ActivityCompat.requestPermissions(activity,SDPermissions, REQUEST_SD);

            return false;
        }

        return true;
    }

	public static void checkAndAskForBatteryOptimization(Activity activity) {
		// The user's opt-out is checked first, so a suppressed warning skips even the SDK and
		// power-manager checks.
		if(Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN , false))
		{
			//user does not want this warn anymore
			return;
		}
		Log.e("Permission Requests","Battery opimization check");

		// PowerManager.isIgnoringBatteryOptimizations exists only from API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		final String packageName = activity.getPackageName();
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

		boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

		if (!isIgnoringBatteryOptimizations) {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
			CheckBox cb = new CheckBox(activity);
			cb.setText(R.string.dialog_permision_req_ignore_power_never);
			cb.setChecked(false);
			// The preference is written on every toggle, so ticking the box takes effect even if
			// the dialog is dismissed without pressing OK.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs.setBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN , isChecked);

				}
			});
			dialog.llInject.addView(cb);
			dialog.llInject.setVisibility(View.VISIBLE);
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			dialog.txtMsg.setText(R.string.dialog_permision_req_ignore_power);

			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click may come after the activity has finished, so starting the settings
					// screen is skipped in that case while the dialog still closes.
					if (Tools.isActivityAlive(activity)) {
						activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", packageName, null)));
					}
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}

}
