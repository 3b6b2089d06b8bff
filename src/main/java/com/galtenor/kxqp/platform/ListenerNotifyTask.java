/*
 * Posted runnable that calls signalBound on the current active task, if one exists.
 */
package com.galtenor.kxqp.platform;

final class ListenerNotifyTask implements Runnable {

	@Override
	public void run() {
		if (PlatformService.activeTask != null) {
			PlatformService.activeTask.signalBound();
		}
	}
}
