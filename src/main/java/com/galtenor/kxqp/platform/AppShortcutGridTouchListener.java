/*
 * Touch listener for the shortcut grid that keeps nothing from its adapter argument and lets every
 * touch go on to the view's own handling.
 */
package com.galtenor.kxqp.platform;

import android.view.MotionEvent;
import android.view.View;

class AppShortcutGridTouchListener implements View.OnTouchListener {

    AppShortcutGridTouchListener(AppShortcutGridAdapter adapter) {
    }

    // Never consumes the touch event
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
