/*
 * Server-side binder stub: it registers itself under the IPlatHelper descriptor and turns each
 * transaction code into a call on the interface methods, writing results to the reply. The order
 * in which arguments are read and the transaction numbers must both match what the client proxy
 * sends. Unrecognized codes go to Binder's default handling.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class PlatHelperStub extends Binder implements IPlatHelper {

    public PlatHelperStub()
    {
        // Registers this object as the local implementation for the descriptor, so
        // queryLocalInterface in the same process returns it directly.
        this.attachInterface(this, "com.galtenor.kxqp.platform.gameservice.IPlatHelper");
    }

    @Override
    public IBinder asBinder() {        
        return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            // Answers interface queries with the descriptor string.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.galtenor.kxqp.platform.gameservice.IPlatHelper");
                return true;
            }

            case TRANSACTION_payReq: {
                // enforceInterface throws SecurityException if the parcel's leading descriptor
                // does not match.
                data.enforceInterface("com.galtenor.kxqp.platform.gameservice.IPlatHelper");
				// Reads id, productId, amount and currency in exactly this order.
				String id = data.readString();
				String productId = data.readString();
				float amount = data.readFloat();
				String currency = data.readString();
                this.payReq(id,productId,amount,currency);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_getGemCount: {
                data.enforceInterface("com.galtenor.kxqp.platform.gameservice.IPlatHelper");
                int _result = this.getGemCount();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            
            case TRANSACTION_getUserInfo: {
                data.enforceInterface("com.galtenor.kxqp.platform.gameservice.IPlatHelper");
                ParcelMap _result = this.getUserInfo();
                reply.writeNoException();
                // Writes 1 followed by the map, or 0 when the result is null, so the reader knows
                // whether a ParcelMap follows.
                if (_result!=null) {
                	reply.writeInt(1);
                	_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                return true;
            }
            
            case TRANSACTION_sdkConfirmConsumeGem: {
                data.enforceInterface("com.galtenor.kxqp.platform.gameservice.IPlatHelper");
				String id = data.readString();
                this.sdkConfirmConsumeGem(id);
                reply.writeNoException();
                return true;
            }
            
            case TRANSACTION_getVersion: {
                data.enforceInterface("com.galtenor.kxqp.platform.gameservice.IPlatHelper");
                String _result = this.getVersion();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }         
        }
        
        return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION: payReq 0, sdkConfirmConsumeGem 1, getUserInfo
     * 2, getGemCount 3 and getVersion 4. Changing any of them breaks existing clients.
     */
    static final int TRANSACTION_getGemCount = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_getUserInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_payReq = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_sdkConfirmConsumeGem = IBinder.FIRST_CALL_TRANSACTION + 1;

}
