// Stand-in for the Facebook SDK (not served by the registry): there is no Facebook app or login here.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	public static void sdkInitialize(Context context) {
	}
}
