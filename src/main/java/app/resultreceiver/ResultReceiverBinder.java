/*
 * Receives onResult calls over Binder and forwards each one to a ResultReceiver's send. onTransact
 * unpacks incoming parcels, and the constructor registers this object as the local implementation
 * of the descriptor, so queryLocalInterface in the same process returns it directly.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.os.ResultReceiver;

public final class ResultReceiverBinder extends Binder implements IResultReceiver {
    public static final int FLAGS = 0;
    private static final int TRANSACTION_onResult = 1;
    public final ResultReceiver receiver;

    public ResultReceiverBinder(ResultReceiver resultReceiver) {
        this.receiver = resultReceiver;
        attachInterface(this, IResultReceiver.DESCRIPTOR);
    }

    @Override
    public final void onResult(int resultCode, Bundle resultData) {
        this.receiver.send(resultCode, resultData);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = IResultReceiver.DESCRIPTOR;
        // Call codes must begin with the matching descriptor token, or enforceInterface throws
        // SecurityException; INTERFACE_TRANSACTION lies outside this range and just replies with
        // the descriptor.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(descriptor);
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        } else if (code != TRANSACTION_onResult) {
            return super.onTransact(code, data, reply, flags);
        } else {
            int resultCode = data.readInt();
            // The parcel holds the result code, then an int flag; a nonzero flag means a Bundle
            // follows, and zero means the result carries null.
            onResult(resultCode, data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }
    }
}
