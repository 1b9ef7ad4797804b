/*
 * A plain Dialog built with a given theme resource, adding no behaviour.
 */
package com.open.sdk.platform;

import android.app.Dialog;
import android.content.Context;

public final class ThemedDialog extends Dialog
{
    public ThemedDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }
}
