/*
 * Callback interface called, with no arguments, after data changes, as the uninstall confirm
 * handler does.
 */
package com.galtenor.kxqp.platform;

public interface DataChangeListener {
	
	// Callback method
	public void onDataChanged();
}
