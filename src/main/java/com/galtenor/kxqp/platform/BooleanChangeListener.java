/*
 * Callback interface that delivers one boolean value when it changes.
 */
package com.galtenor.kxqp.platform;

public interface BooleanChangeListener {
	
	// Callback method
	public void onValueChanged(boolean flag);
}
