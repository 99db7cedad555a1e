/*
 * FragmentActivity base that routes its three configuration entry points through
 * Tools.constrainConfigurationLocale before the framework sees them, so the base context, contexts
 * derived from it and later configuration changes all carry the same constrained locale.
 */
package com.tellevan.strategylibrary.core;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public class ActivityLocalized  extends FragmentActivity {

    /**
     * An explicit no-argument constructor keeps the class instantiable by the framework from the
     * manifest.
     */
    public ActivityLocalized() {
    }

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
