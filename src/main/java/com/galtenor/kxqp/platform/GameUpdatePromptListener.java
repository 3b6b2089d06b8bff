/*
 * Checkbox listener that stores each checked change under the gameUpdate key of the chapter
 * screen's private prompt preferences.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

class GameUpdatePromptListener implements CompoundButton.OnCheckedChangeListener {
    final NextChapter chapter;

    GameUpdatePromptListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        SharedPreferences preferences = this.chapter.getSharedPreferences("prompt", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, so the value is on disk before the
        // listener returns.
        preferences.edit().putBoolean("gameUpdate", isChecked).commit();
    }
}
