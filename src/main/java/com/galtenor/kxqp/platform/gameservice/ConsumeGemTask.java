/*
 * Represents one client pay request as a task that moves through a chain of ServiceState objects.
 * execute installs a UidCheckHandler and posts message 17 carrying the task id, and the service
 * handler then forwards every message to whichever state is current. Each state change through
 * setHandler restarts the timeout clock with that state's own timeout. When the periodic poll
 * finds the task timed out, onReset marks it complete and broadcasts state 8 to the client.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Intent;
import android.os.Message;

import java.util.Locale;

public class ConsumeGemTask extends ServiceTask {
	private String productId;
	private float amount;
	private String currency;
	ServiceState handler = null;
	ShopInfo pending = null;
	private final String TAG = "PlatService ConsumeGemTask";

	public ConsumeGemTask(String id, String productId, float amount,
			String currency) {
		super(id);
		this.productId = productId;
		this.amount = amount;
		this.currency = currency;
	}

	@Override
	public void execute() {
		handler = new UidCheckHandler();
		PlatService.postMessage(PlatService.getHandler().obtainMessage(17,getTaskId()));
	}

	@Override
	public void handleMessage(Message msg) {
		if (handler != null) {
			handler.handleMessage(this, msg);
		}
	}

	/**
	 * Resets the start time as well as the state, so a task's timeout always counts from its
	 * latest state change and never from its creation.
	 */
	public void setHandler(ServiceState handler) {
		this.handler = handler;
		setStartTime(System.currentTimeMillis());
		setTimeout(handler.getTimeout());
	}

	public float getAmount() {
		return amount;
	}

	public String getProductId() {
		return productId;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Only when the default language is zh are CNY and USD turned into Chinese words; every other
	 * case returns the currency code unchanged.
	 */
	public String getLocalizedCurrency() {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			if (currency.equals("CNY"))
				return "元";
			if (currency.equals("USD"))
				return "美元";
		}
		return currency;
	}
	
	@Override
	public void onReset() {
		setCompleted(true);
		Intent intent = new Intent(PlatService.consumeGemResultAction);
		intent.putExtra("clientId", this.getName());
		intent.putExtra("state", 8);			
		PlatService.broadcastIntent(intent);
		PlatService.getInstance().dismissProgressDialog();
	}

}
