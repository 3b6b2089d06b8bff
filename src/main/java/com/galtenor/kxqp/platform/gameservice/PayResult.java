/*
 * Value holder for a task id and a pay result code, with a toString meant for logging.
 */
package com.galtenor.kxqp.platform.gameservice;

public class PayResult {
	private int taskId;
	private int result;

	public int getTaskId() {
		return taskId;
	}

	public int getResult() {
		return result;
	}
	
	public String toString() {
		return new StringBuffer().append("ResultPay")
			.append(" taskId=").append(taskId)
			.append(", result=%d").append(result)
			.toString(); 
	}
}
