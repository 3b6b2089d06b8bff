/*
 * Plain holder for one shop entry's id, name, amount, price and currency, with a multi-line
 * toString for logging.
 */
package com.galtenor.kxqp.platform.gameservice;

class ShopInfo {
	int shopId;
	String name;
	int amount;
	double price;
	String currency;

	public String toString() {
		return new StringBuffer()
			.append("\n====ShopInfo:====")
			.append("\n\tshopId:").append(shopId)
			.append("\n\tname:").append(name)
			.append("\n\tamount:").append(amount)
			.append("\n\tprice:").append(price)
			.append("\n\tcurrency:").append(currency)
			.toString();
	}
}
