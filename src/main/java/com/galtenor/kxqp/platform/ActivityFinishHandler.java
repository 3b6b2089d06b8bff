/*
 * Handler that finishes the adapter's context as an Activity when it receives message what 0.
 * Every other message code is ignored, so only the sender's choice of code decides whether the
 * screen closes.
 */
package com.galtenor.kxqp.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

class ActivityFinishHandler extends Handler {

    final AppShortcutGridAdapter adapter;

    ActivityFinishHandler(AppShortcutGridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message message) {
    	switch(message.what){
    		case 0:
    			Activity activity = (Activity)adapter.mContext;
    			if(adapter.mContext != null){
            		activity.finish();
    			}
    		break;
    		
    		default:
    		break;
    	}
    }

}
