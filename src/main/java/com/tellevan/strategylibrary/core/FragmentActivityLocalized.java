/*
 * FragmentActivity base with no declared constructor that sends the attached base context, every
 * override configuration and each changed configuration through
 * Tools.constrainConfigurationLocale, keeping resources resolved under the constrained locale.
 */
package com.tellevan.strategylibrary.core;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public class FragmentActivityLocalized extends FragmentActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Tools.constrainConfigurationLocale(newBase));
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(Tools.constrainConfigurationLocale(overrideConfiguration));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(Tools.constrainConfigurationLocale(newConfig));
    }
}
