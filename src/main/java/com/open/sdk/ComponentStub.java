/*
 * Server side base of the component interface: subclasses implement runComponent, and onTransact
 * runs it when a FIRST_CALL_TRANSACTION arrives. The constructor registers the descriptor, so
 * callers in the same process get the object itself rather than a proxy.
 */
package com.open.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ComponentStub extends Binder implements IComponent {
	public ComponentStub() {
		attachInterface(this, "com.open.sdk.IDComponent");
	}

	public static IComponent asInterface(android.os.IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface local = binder.queryLocalInterface("com.open.sdk.IDComponent");
		// Returns the object directly when it is in the same process; otherwise it wraps the
		// binder in a ComponentProxy.
		return (local != null && local instanceof IComponent) ? (IComponent) local : new ComponentProxy(binder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int i, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (i) {
		case IBinder.INTERFACE_TRANSACTION: {
			reply.writeString("com.open.sdk.IDComponent");
			break;
		}
		case IBinder.FIRST_CALL_TRANSACTION: {
			// Checks that the token matches the one ComponentProxy writes, before running the
			// component.
			data.enforceInterface("com.open.sdk.IDComponent");
			runComponent();
			reply.writeNoException();
			break;
		}
		default: {
			return super.onTransact(i, data, reply, flags);
		}
		}
		return true;
	}

}
