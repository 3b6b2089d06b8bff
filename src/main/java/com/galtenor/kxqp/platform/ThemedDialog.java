/*
 * Plain Dialog subclass that only passes a theme resource id through.
 */
package com.galtenor.kxqp.platform;

import android.app.Dialog;
import android.content.Context;

public class ThemedDialog extends Dialog {
	public ThemedDialog(Context context, int theme) {
		super(context, theme);
	}
}
