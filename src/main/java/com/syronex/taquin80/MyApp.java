/*
 * Keeps the running Application in a static field, so code without a Context can reach it.
 */
package com.syronex.taquin80;

import android.app.Application;

public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }
}
