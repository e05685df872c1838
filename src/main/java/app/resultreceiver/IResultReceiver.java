/*
 * Binder interface delivering a result code and optional Bundle; DESCRIPTOR, with '$' turned into
 * '.', names it in transactions.
 */
package app.resultreceiver;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    public static final String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    void onResult(int resultCode, Bundle resultData) throws RemoteException;
}
