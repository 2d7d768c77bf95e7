/*
 * Application subclass whose onCreate only calls the framework default.
 */
package com.lannotec.rdmute;

import android.app.Application;

public class RdMuteApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
