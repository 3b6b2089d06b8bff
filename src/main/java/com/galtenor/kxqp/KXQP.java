/*
 * Shows the launcher layout, then hands this activity to AppInfo and starts the app's services;
 * the handler exists from construction, before onCreate, so it is ready when messages arrive.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * The launcher activity. It hosts the native card game, whose screen is the placeholder of the
 * "main" layout. GameJNI's messages reach handler through AppInfo.sendMessage.
 */
public class KXQP extends Activity {
    Handler handler = new KXQPHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("KXQP", "onCreate");
        setContentView(getResources().getIdentifier("main", "layout", getPackageName()));
        // Afterwards AppInfo's app and context are both this activity.
        AppInfo.getInstance().init(this);
        AppConfig.startServices(this);
    }
}
