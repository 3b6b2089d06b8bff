/*
 * Wraps a Map so user data can cross the binder. writeToParcel writes the map with
 * Parcel.writeMap, and the Parcel constructor reads that layout back into a Hashtable. The
 * no-argument constructor leaves data unset until setData is called.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class ParcelMap implements Parcelable,Serializable {
	private static String TAG = "ParcelMap";
	public static final Parcelable.Creator CREATOR = new ParcelMapCreator();
	private Map data;
	public ParcelMap() {
	}
	
	/**
	 * Reads a count, then for each entry a type tag and key followed by a type tag and value. Tag
	 * 0 is read as a String and tag 1 as an int; any other tag reads no further data.
	 */
	public ParcelMap(Parcel in) {
		int count = in.readInt();
		data = new Hashtable();
		String key = null;
		for (int i = 0; i < count; i++) {
			int type = in.readInt();
			if (type == 0) {
				key = in.readString();
			} else if (type == 1) {
				in.readInt();
			}
			type = in.readInt();
			if (type == 0) {
				String valueString = in.readString();
				data.put(key, valueString);
			} else if (type == 1) {
				int valueInt = in.readInt();
				data.put(key, Integer.valueOf(valueInt));
			}
		}
	}
	
	public void setData(Map map) {
		this.data = map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeMap(data);
	}

}
