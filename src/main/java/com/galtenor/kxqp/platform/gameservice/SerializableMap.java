/*
 * Serializing it succeeds only if the wrapped map's contents are serializable.
 */
package com.galtenor.kxqp.platform.gameservice;

import java.io.Serializable;
import java.util.Map;

public class SerializableMap implements Serializable {
	private Map map;

	public void setMap(Map map) {
		this.map = map;
	}
}
