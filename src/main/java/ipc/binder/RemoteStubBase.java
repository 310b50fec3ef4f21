package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of a binder interface; it registers itself as the local implementation so a query in
 * the same process returns this object directly.
 */
public abstract class RemoteStubBase extends Binder implements IInterface {
    protected RemoteStubBase(String str) {
        attachInterface(this, str);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    protected boolean handleTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        return false;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes up to 0xFFFFFF are user transactions and must carry the matching interface token.
        // Higher codes are tried against Binder's built-in handling first.
        if (i <= 16777215) {
            parcel.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(i, parcel, parcel2, i2)) {
            return true;
        }
        return handleTransaction(i, parcel, parcel2, i2);
    }
}
