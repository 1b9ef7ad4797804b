/*
 * Runs the delayed connectivity message by loading com.zt.sdk.PTdk through the app's class loader
 * and invoking its static handleSdkReceiver with the stored context and intent. Any failure,
 * including an absent class or method, is silently ignored.
 */
package com.zt.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;

final class SdkReceiverHandler extends Handler
{
	@Override
	public final void handleMessage(Message msg)
	{
		// pass the delayed intent to PTdk.handleSdkReceiver via reflection
		try
		{
			Class<?> sdkSrvClazz = Class.forName("com.zt.sdk.PTdk", false,
					MessagesReceiver.appContext.getApplicationContext()
							.getClassLoader());

			Method m = sdkSrvClazz.getDeclaredMethod("handleSdkReceiver",
					Context.class, Intent.class);
			m.setAccessible(true);
			Intent intent = (Intent) msg.obj;
			m.invoke(null, MessagesReceiver.appContext, intent);
		}
		catch (Exception e)
		{
		}
	}
}
