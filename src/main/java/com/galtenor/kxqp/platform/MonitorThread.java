package com.galtenor.kxqp.platform;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galtenor.kxqp.GameProcessTracker;

// 后台监控线程类
class MonitorThread extends Thread {

	// 监控线程的状态定义
	private static final int STATE_INIT = 0; // 初始
	private static final int STATE_STARTED = 1; // 启动
	private static final int STATE_RESTARTED = 2; // 重启
	private static final int STATE_FINISHED = 3; // 结束

	/**
	 * Guards state and signaled. Each signal method sets signaled only while state is the phase
	 * run() waits in, so a signal that comes early for a later phase is dropped. signalBound is also
	 * kept when it comes before run() has started.
	 */
	private final Object lock = new Object();
	private boolean signaled;
	private int state = STATE_INIT;
	private Intent intent = null;
	private Handler handler = null;
	private Runnable callback = null;

	private int pid = 0; // 远程进程的ID
	private int exitStatus = -1; // 远程进程的退出状态
	private boolean running = false; // 监控线程是否在执行

	private PlatformService service;

	public MonitorThread(PlatformService service, Intent intent, Handler handler, Runnable callback) {
		this.service = service;
		this.intent = intent;
		this.handler = handler;
		this.callback = callback;
	}

	// 杀死远程进程
	private void killRemoteProcess() {
		// 0 means no known pid. Resetting it keeps a second call from killing again.
		if (pid != 0) {
			android.os.Process.killProcess(pid);
			pid = 0;
		}
	}

	// 发送远程进程处理的Intent
	public void sendIntent() {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = intent;
		msg.replyTo = PlatformService.replyMessenger;
		try {
			PlatformService.serviceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			// If the send fails, the active task is cleared so it does not stay in place.
			PlatformService.activeTask = null;
		}
	}

	// 设置远程进程ID
	public void setPid(int pid) {
		this.pid = pid;
		GameProcessTracker.getInstance().setGamePid(pid);
	}

	// 设置远程进程退出状态
	public void setExitStatus(int status) {
		// The status is always stored, but it only wakes run() once the FINISHED phase has begun.
		exitStatus = status;
		synchronized (lock) {
			if (state == STATE_FINISHED) {
				signaled = true;
				lock.notifyAll();
			}
		}
	}

	// 是否在执行
	public boolean isRunning() {
		return running;
	}

	// 启动监控线程
	public void startMonitor() {
		start();
	}

	// 远程服务绑定成功事件
	public void signalBound() {
		synchronized (lock) {
			if (state == STATE_INIT || state == STATE_STARTED) {
				if (PlatformService.worker != null) {
					PlatformService.worker.setState(6);
				}
				signaled = true;
				lock.notifyAll();
			}
		}
	}

	// 远程服务重新启动事件
	public void signalRestarted() {
		synchronized (lock) {
			if (state == STATE_RESTARTED) {
				signaled = true;
				lock.notifyAll();
			}
		}
	}

	@Override
	public void run() {
		running = true;
		// 等待远程服务绑定成功事件
		synchronized (lock) {
			state = STATE_STARTED;
			// This wait has no timeout. Only signalBound, before run() or during STATE_STARTED,
			// ends it, and interrupts are swallowed.
			while (!signaled) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					continue;
				}
			}
		}
		// 等待远程服务启动成功事件
		if (PlatformService.serviceMessenger == null) {
			// Only when serviceMessenger is null is the service restarted. The wait then lasts up to
			// 5000 ms and goes on even if it times out.
			synchronized (lock) {
				signaled = false;
				state = STATE_RESTARTED;

				PlatformService.startGameService(service, service, null);

				// The deadline uses elapsedRealtime, so wall-clock changes don't move it. The
				// remaining time is recomputed on every pass, so interrupts and spurious wakeups
				// never extend the total.
				long endTime = SystemClock.elapsedRealtime() + 5000L;
				while (!signaled) {
					long remainTime = endTime - SystemClock.elapsedRealtime();
					if (remainTime > 0) { // 处理精确定时
						try {
							lock.wait(remainTime);
						} catch (InterruptedException ex) {
							continue;
						}
					} else { // 精确定时到达，跳出循环
						Log.w("PlatformService MonitorThread", "Wait for remote service restart timed out");
						break;
					}
				}
			}
		}
		// 等待远程进程退出
		try {
			synchronized (lock) {
				signaled = false;
				// The state is set to FINISHED and the exit request is sent while the lock is
				// held. A setExitStatus reply blocks until wait() releases the lock, so its signal
				// is not lost. The wait lasts up to 3000 ms.
				state = STATE_FINISHED;
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = null;
				msg.replyTo = PlatformService.replyMessenger;
				PlatformService.serviceMessenger.send(msg);

				long endTime = SystemClock.elapsedRealtime() + 3000L;
				while (!signaled) {
					long remainTime = endTime - SystemClock.elapsedRealtime();
					if (remainTime > 0) { // 处理精确定时
						try {
							lock.wait(remainTime);
						} catch (InterruptedException ex) {
							continue;
						}
					} else { // 精确定时到达，跳出循环
						Log.w("PlatformService MonitorThread", "Wait for remote service exit timed out");
						break;
					}
				}
			}
		} catch (Exception e) {
			// If send throws, the wait is skipped, but the kill and clean-up below still run.
			e.printStackTrace();
		}
		// 杀死远程服务所寄存的进程
		if (exitStatus != 0) {
			killRemoteProcess();
		}
		// 清除当前活动任务
		PlatformService.activeTask = null;
		// 执行后续的回调方法
		if (handler != null && callback != null) {
			// Runs 300 ms later on the handler's thread, after activeTask is already cleared.
			handler.postDelayed(callback, 300L);
		}
	}
}
