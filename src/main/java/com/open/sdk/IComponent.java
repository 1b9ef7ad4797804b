package com.open.sdk;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote component interface
 */
public interface IComponent extends IInterface {
	/**
	 * Binder transaction FIRST_CALL_TRANSACTION.
	 */
	public void runComponent() throws RemoteException;
}
