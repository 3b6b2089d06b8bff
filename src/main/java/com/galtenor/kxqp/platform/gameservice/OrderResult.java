/*
 * Carries an order outcome from GenOrderThread to the task waiting for it. GenOrderThread sets
 * paid only for a 200 reply, and order then holds the reply body; otherwise order is null.
 */
package com.galtenor.kxqp.platform.gameservice;

public class OrderResult {
	private boolean paid;
	int taskId;
	String order;

	public OrderResult(boolean paid, int taskId, String order) {
		this.paid = paid;
		this.taskId = taskId;
		this.order = order;
	}

	public boolean isPaid() {
		return paid;
	}

	public int getTaskId() {
		return taskId;
	}
	
	public String toString() {
		return new StringBuffer().append("ResultOrderSign")
			.append(" result=").append(paid)
			.append(", taskId=").append(taskId)
			.append(", order=").append(order)
			.toString(); 
	}
}
