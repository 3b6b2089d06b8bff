/*
 * Binder interface the service offers to clients: gem count, user info, version, starting a pay
 * request, and confirming a pending request by its id. PlatHelperStub maps incoming transactions
 * onto these methods.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.IInterface;

public interface IPlatHelper extends IInterface {

	/**
	 * 返回服务中记录的用户的钻石数量。
	 * @return 钻石数量
	 */
	public int getGemCount();
	
	/**
	 * 返回服务中当前用户的资料
	 * @return 用户资料
	 */
	public ParcelMap getUserInfo();

	/**
	 * 向服务发出支付请求。
	 * @param id 请求的ID
	 * @param amount 付款金额
	 * @param currency 货币类型,例如"USD","CNY"
	 */
	public void payReq(String id,String productId,float amount,String currency);
	
	/**
	 * 返回服务的软件版本号
	 * @return 版本号字符串
	 */
	public String getVersion();

	/**
	 * Confirms the pending pay request whose id is given.
	 */
	public void sdkConfirmConsumeGem(String id);

}
