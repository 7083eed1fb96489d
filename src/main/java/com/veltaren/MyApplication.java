/*
 * Multidex application that runs ContextInitializer.init while its base context is attached. It
 * stores itself in a static field during onCreate, so getAppContext works only after onCreate has
 * run.
 */
package com.veltaren;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import unnamed.ContextInitializer;

public final class MyApplication extends MultiDexApplication {
    public static MyApplication instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextInitializer.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
