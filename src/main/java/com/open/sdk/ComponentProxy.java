/*
 * Client side of the single-call binder interface. It wraps a remote IBinder and is what
 * ComponentStub.asInterface returns when the binder lives in another process.
 */
package com.open.sdk;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side that sends runComponent over binder transaction FIRST_CALL_TRANSACTION.
 */
final class ComponentProxy implements IComponent {

	private IBinder remote;

	ComponentProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public final void runComponent() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.open.sdk.IDComponent");
			remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Rethrows any exception the stub side wrote. After a successful call the stub writes
			// writeNoException.
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}
}
