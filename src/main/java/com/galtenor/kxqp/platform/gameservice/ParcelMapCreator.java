/*
 * Creator the binder framework uses to rebuild a ParcelMap, or an array of them, from a Parcel.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelMapCreator implements Parcelable.Creator {

	@Override
	public ParcelMap createFromParcel(Parcel source) {
		return new ParcelMap(source);
	}

	@Override
	public ParcelMap[] newArray(int size) {
		return new ParcelMap[size];
	}

}
