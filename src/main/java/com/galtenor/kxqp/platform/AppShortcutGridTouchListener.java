package com.galtenor.kxqp.platform;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes the adapter but keeps no reference to it; touches pass through to the grid.
 */
class AppShortcutGridTouchListener implements View.OnTouchListener {

    AppShortcutGridTouchListener(AppShortcutGridAdapter adapter) {
    }

    // Never consumes the touch event
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v == null || 0 == 0 || event.getAction() != 0)) {
        }
        if (event.getAction() == 3 || event.getAction() == 1) {
        }
        return false;
    }
}
