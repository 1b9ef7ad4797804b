/*
 * Android service that passes start commands to a background handler thread and tracks whether
 * work is outstanding. onStartCommand maps three package-prefixed actions to message ids 1, 2 and
 * 5, queued on a HandlerThread looper. Busy state combines a static count with a set of
 * class-name-plus-message-id keys. When both are empty, messages 4 and 3 are scheduled after 5 and
 * 10 seconds. onCreate builds the looper, both download helpers and a connectivity receiver;
 * onDestroy unregisters the receiver and quits the looper.
 */
package com.open.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zt.sdk.GameApi;

import java.util.HashSet;
import java.util.Set;

public class ZTService extends Service implements BusyCounter {

    /**
     * Static, so the busy state is shared by every instance in the process.
     */
    private static int busyCount = 0;
    private static Set busyMessages = new HashSet();

    public static int sdkVersion = 1;

    ConnectivityManager connectivityManager;
    DownloadManager apkDownloader;
    CoreService coreService;

    private Context context;

    private Looper looper;
    private WorkerHandler workerHandler;
    private ConnectivityReceiver connectivityReceiver;

    private IBinder binder;
    private GameApi gameApi;
    private int lastStartId;
    boolean coreBusy;

    public ZTService() {
        lastStartId = 0;
        coreBusy = false;
        binder = new LocalBinder(this);
    }

    /**
     * Counts one unit of work before posting, so the service is busy from the moment the message
     * is queued. arg1 carries the start id, and arg2 = 0 marks a queued command rather than a
     * scheduled one.
     */
    private void queueMessage(int msg, int arg, Intent intent)
    {
        acquire(this);
        Log.d("ZTService", "handleMsg msg=" + msg);

        Message message = workerHandler.obtainMessage(msg, intent);
        message.arg1 = arg;
        message.arg2 = 0;
        workerHandler.sendMessage(message);
    }

    /**
     * Messages 3 and 4 are exempt from busy tracking. Any pending copy of the same id is removed
     * first, so only the latest delay applies. arg2 = 1 marks a scheduled message.
     */
    private void scheduleMessage(int msg, int delay)
    {
        if(msg != 3 && msg != 4) {
            acquireForMessage(this, msg);
        }
        workerHandler.removeMessages(msg);
        Message message = workerHandler.obtainMessage(msg);
        message.arg2 = 1;
        workerHandler.sendMessageDelayed(message, delay);
    }

    public static boolean isBusy()
    {
        // True while any plain acquisition or any keyed message is outstanding.
        return busyCount > 0 || !busyMessages.isEmpty();
    }

    static boolean clearCoreBusy(ZTService service)
    {
        service.coreBusy = false;
        return false;
    }

    static void startServiceThread(ZTService service)
    {
        new ServiceWorkerThread(service).start();
    }

    @Override
    public final synchronized void acquire(Object obj)
    {
        busyCount++;
        Log.d("ZTService", "add o=" + obj.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    @Override
    public final synchronized void acquireForMessage(Object obj, int what)
    {
        // The key is the caller's class name followed by the id. Adding a key that is already
        // present changes nothing, because it is a set.
        String key = obj.getClass().getName() + String.valueOf(what);
        busyMessages.add(key);
        Log.d("ZTService", "add msg=" + key + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    @Override
    public final synchronized void release(Object obj)
    {
        // There is no floor at zero, so each call must pair with an earlier acquire. Once idle,
        // message 4 fires after 5 seconds and message 3 after 10 seconds; rescheduling replaces
        // any pending copies.
        busyCount--;
        Log.d("ZTService", "remove o=" + obj.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
        if(!isBusy())
        {
            scheduleMessage(4, 5000);
            scheduleMessage(3, 10000);
        }
    }

    @Override
    public final synchronized void releaseForMessage(Object obj, int what)
    {
        String key = obj.getClass().getName() + String.valueOf(what);
        // Unknown keys are ignored, so releasing twice does not reschedule the idle messages
        // again.
        if(busyMessages.contains(key))
        {
            busyMessages.remove(key);
            Log.d("ZTService", "remove msg=" + key + ", busyCount=" + (busyCount + busyMessages.size()));
            if(!isBusy())
            {
                scheduleMessage(4, 5000);
                scheduleMessage(3, 10000);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The thread must be running before its looper is fetched and the handler is built on it.
        HandlerThread handlerThread = new HandlerThread("ZTService");
        handlerThread.start();
        looper = handlerThread.getLooper();
        workerHandler = new WorkerHandler(this, looper);
        context = getApplicationContext();

        ConfigStore.getInstance().setContext(context);
        apkDownloader = new DownloadManager(this, context);
        coreService = new CoreService(this, context);

        gameApi = GameApi.getInstance();
        gameApi.sdkInit(getApplicationContext());
        ConfigStore.getInstance().clearConveyingFlag();
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null)
        {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // Quitting the looper stops the worker thread and drops any messages still queued.
        looper.quit();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acquired at entry and released on every return path. queueMessage adds its own
        // acquisition before this one is released, so the service never looks idle in between.
        acquire(this);
        String action;
        String pkg;

        if(intent == null || intent.getAction() == null) {
            release(this);
            // A null intent arrives when the system restarts this sticky service; here it only
            // balances the acquisition.
            return Service.START_STICKY;
        }

        action = intent.getAction();
        pkg = context.getPackageName();
        Log.d("ZTService", "onStartCommand action=" + action);

        // Every non-null action, recognised or not, first broadcasts the bind request, which
        // BindRequestReceiver turns into a bindBG call.
        sendBroadcast(new Intent(pkg + ".action.bindreq"));
        if (intent.getAction().equals(pkg + ".action.gameverchk"))
        {
            queueMessage(1, startId, intent);
            release(this);
            return Service.START_STICKY;
        }

        if (intent.getAction().equals(pkg + ".action.apkverchk"))
        {
            queueMessage(2, startId, intent);
            release(this);
            return Service.START_STICKY;
        }

        if (intent.getAction().equals(pkg + ".action.dmchk")) {
            queueMessage(5, startId, intent);
            release(this);
            return Service.START_STICKY;
        }

        release(this);
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
