package com.open.sdk;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote component interface
 */
public interface IComponent extends IInterface {
	/**
	 * Binder transaction code 1.
	 */
	public void runComponent() throws RemoteException;
}
