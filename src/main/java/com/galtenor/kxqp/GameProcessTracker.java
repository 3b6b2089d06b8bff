/*
 * Keeps one lazily created, process-wide instance whose only state is the running game's pid,
 * which starts at 0 and changes only through setGamePid.
 */
package com.galtenor.kxqp;

// 记录正在运行的插件游戏的进程ID（由启动游戏的监控线程得知）
public class GameProcessTracker {

	private static GameProcessTracker instance = null;

	private int gamePid = 0;

	public static synchronized GameProcessTracker getInstance() {
		if (instance == null) {
			instance = new GameProcessTracker();
		}
		return instance;
	}

	public int getGamePid() {
		return gamePid;
	}

	public void setGamePid(int pid) {
		gamePid = pid;
	}
}
