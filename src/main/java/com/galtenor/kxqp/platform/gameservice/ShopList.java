/*
 * Wraps a list of ShopInfo entries and renders the list's size followed by each entry, for
 * logging.
 */
package com.galtenor.kxqp.platform.gameservice;

import java.util.Iterator;
import java.util.List;

public class ShopList {
	private List shops;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ResultShopList size:").append(shops.size());
		for (Iterator i = shops.iterator(); i.hasNext();) {
			sb.append((ShopInfo) i.next());
		}
		return sb.toString();
	}
}
