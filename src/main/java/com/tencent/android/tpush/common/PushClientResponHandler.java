/*
 * Pairs broadcast requests with their reply broadcasts. sendRequest tags the outgoing intent with
 * an id, stores the callback under that id and schedules a 180-second timeout task. onReceive
 * copies the reply and handles it on a worker thread. If the reply's id is found, it calls
 * onResult and cancels the timeout, and whichever of the reply or the timeout finds the entry
 * first removes it. Delay requests are held by key until a service-start broadcast arrives, and
 * then each one is given that broadcast through onResult. A single shared instance is used, and
 * its receiver is registered lazily on the first request.
 */
package com.tencent.android.tpush.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tencent.tpns.baseapi.base.util.CommonWorkingThread;
import com.tencent.tpns.baseapi.base.util.Logger;
import com.tencent.tpns.baseapi.base.util.TTask;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 *    PushClient广播响应器
 */
public class PushClientResponHandler extends BroadcastReceiver {
 
    /**
     * 每个接口返回唯一id
     */
    private Map<Long, ResultCallback> requestCallbacks = new ConcurrentHashMap<Long, ResultCallback>();
 
    /**
     * 延迟处理的注册等类提交
     */
    private Map<Object, ResultCallback> delayRequests = new ConcurrentHashMap<Object, ResultCallback>();

    /**
     * Keyed by the same request id as requestCallbacks, so that a reply can cancel its pending
     * timeout task.
     */
    private Map<Long, TTask> timeoutTasks = new ConcurrentHashMap<>();

    /**
     * The holder creates the shared instance when it is first used, relying on JVM class
     * initialization, which runs once.
     */
    public static class InstanceHolder {
        public static PushClientResponHandler instance = new PushClientResponHandler();
    }
 
    @Override
    public void onReceive(final Context context, Intent intent) {

        // The copy is made because the worker task runs after onReceive has returned. If copying
        // the extras throws, the error is ignored and the copy keeps what the Intent copy
        // constructor gave it.
        final Intent intentCopy = new Intent(intent);
        try {
            if(intent.getExtras()!=null){
                intentCopy.replaceExtras(new Bundle(intent.getExtras()));
            }
        }
        catch (Throwable t){}

        // The application context is captured rather than the receiver's context, because the task
        // outlives this call.
        final Context appContext = context.getApplicationContext();
        CommonWorkingThread.getInstance().execute(new TTask() {
            @Override
            public void TRun() {
                Logger.d("PushClientResponHandler", "onReceive, intentCopy:" + intentCopy.toString());
                // A service-start broadcast carries no request id. It replays the delay requests
                // instead of looking up a reply.
                if ("com.tencent.android.xg.vip.action.SERVICE_START.V4".equals(intentCopy.getAction())) {
                    resendDelayRequests(appContext, intentCopy);
                } else {
                    // -1 is the fallback when the intent has no bcRequestId extra.
                    long requestId = intentCopy.getLongExtra("bcRequestId", -1L);
                    if (requestId == -1L) {
                        Logger.w("PushClientResponHandler", "onReceive requestId was invalid, intent:" + intentCopy.toString());
                    } else {
                        ResultCallback resultReceiverCallBack = requestCallbacks.get(requestId);
                        if (resultReceiverCallBack != null) {
                            // The entry is removed before onResult runs, so the timeout task, if
                            // it fires later, finds nothing and only logs.
                            requestCallbacks.remove(requestId);
                            resultReceiverCallBack.onResult(appContext, intentCopy);
                            TTask timeoutTask = timeoutTasks.get(requestId);
                            if (timeoutTask != null) {
                                Logger.d("PushClientResponHandler", "Removing timeoutTask for requestId: " + requestId);
                                CommonWorkingThread.getInstance().remove(timeoutTask);
                                timeoutTasks.remove(requestId);
                            } else {
                                Logger.w("PushClientResponHandler", "No timeoutTask found for requestId: " + requestId);
                            }
                        } else {
                            Logger.w("PushClientResponHandler", "onReceive resultReceiverCallBack was null, intent:" + intentCopy.toString());
                        }
                    }
                }
            }
        });
    }
 
    public static PushClientResponHandler getInstance() {
        return InstanceHolder.instance;
    }
 
    public void sendRequest(final Context context, final Intent intent, ResultCallback resultCallback) {
        // The receiver is registered before the broadcast goes out, so that the reply actions are
        // already being listened for.
        registerReceiver(context);
        // The id comes from System.nanoTime, and the same value is used both as the intent extra
        // and as the map key.
        final long requestId = System.nanoTime();
        if (intent != null) {
            intent.putExtra("bcRequestId", requestId);
        }
        // Stored before the request goes out, so that a quick reply finds its callback.
        if (resultCallback != null) {
            requestCallbacks.put(requestId, resultCallback);
        }

        BroadcastAgent.sendBroadcast(context, intent);

        Logger.d("PushClientResponHandler", "sendRequet requestID:" + requestId + " , requestIntent:" + intent.toString());
 
        // A timeout is scheduled only when there is a callback to notify.
        if (resultCallback != null) {
            TTask t = new TTask() {
                @Override
                public void TRun() {
                    // The map is read again when the task fires. If a reply has already removed
                    // the entry, only a log line is written.
                    ResultCallback resultCallback = requestCallbacks.get(requestId);
                    if (resultCallback != null) {
                        Logger.d("PushClientResponHandler", "onRequest timeOut requestID:" + requestId + " , requestIntent:" + intent.toString());
                        requestCallbacks.remove(requestId);
                        timeoutTasks.remove(requestId);
                        resultCallback.onTimeout(context, intent);
                    } else {
                        Logger.d("PushClientResponHandler", "onRequest timeOut check requestID:" + requestId + " , requestIntent:" + intent.toString());
                    }
                }
            };

            timeoutTasks.put(requestId, t);
 
            // 180000 ms means the timeout fires three minutes after the request was sent.
            CommonWorkingThread.getInstance().execute(t, 180000L);
        } else {
            Logger.w("PushClientResponHandler", "sendRequet, resultReceiverCallBack was null");
        }
    }
 
    /**
     * If either argument is null, nothing is stored. A key that is already present has its
     * callback replaced by Map.put.
     */
    public void addDelayRequest(Object timeOutRunnable, ResultCallback resultCallback) {
        if (timeOutRunnable != null && resultCallback != null) {
            delayRequests.put(timeOutRunnable, resultCallback);
        } else {
            Logger.w("PushClientResponHandler", "addDelaySendRequest, timeOutRunnable or resultReceiverCallBack was null");
            return;
        }
    }
 
    /**
     * Removing a key that is not present does nothing.
     */
    public void removeDelayRequest(Object timeOutRunnable) {
        Logger.d("PushClientResponHandler", "onDelayRequestTimeOut:" + timeOutRunnable);
        try{
            delayRequests.remove(timeOutRunnable);
        } catch (Throwable tr) {
            Logger.d("PushClientResponHandler", "onDelayRequestTimeOut:" + timeOutRunnable);
        }
    }
 
    /**
     * For each entry, a key that is a TTask is cancelled on the worker thread, and the callback
     * then receives the service-start intent through onResult. iterable.remove in the finally
     * block drops the entry even if the callback throws. Entries added while the loop runs may or
     * may not be visited, because ConcurrentHashMap iterators are weakly consistent.
     */
    public void resendDelayRequests(Context context, Intent intent) {
        try {
            Logger.d("PushClientResponHandler", "safeReSendDelayRequestndRemove start === delaySendRequestCallbackList.size():" + delayRequests.size());
            Iterator<Map.Entry<Object, ResultCallback>> iterable = delayRequests.entrySet().iterator();
            while (iterable.hasNext()) {
                Map.Entry<Object, ResultCallback> entry = iterable.next();
                try {
                    Object key = entry.getKey();
                    if (key instanceof TTask) {
                        CommonWorkingThread.getInstance().remove((TTask) key);
                    }
                } catch (Throwable t) {
                    // ignore error
                }
                try {
                    ResultCallback delaySendRequestCallback = entry.getValue();
                    Logger.d("PushClientResponHandler", "safeReSendDelayRequestndRemove callback:" + delaySendRequestCallback);
                    if (delaySendRequestCallback != null) {
                        delaySendRequestCallback.onResult(context, intent);
                    }
                } catch (Throwable t) {
                    Logger.e("PushClientResponHandler", "safeExecuteAndRemove execute delay request fail,e: ", t);
                } finally {
                    iterable.remove();
                }
            }
            Logger.d("PushClientResponHandler", "safeReSendDelayRequestndRemove end ======delaySendRequestCallbackList.size():" + delayRequests.size());
        } catch (Throwable t) {
            Logger.e("PushClientResponHandler", "safeExecuteAndRemove fail, error: ", t);
        }
    }
 
    /**
     * Null means the receiver is not yet registered. The field stays null if registration throws,
     * so the next sendRequest tries again.
     */
    private volatile Boolean receiverRegistered;
    public void registerReceiver(Context context) {
        if (receiverRegistered == null) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.tencent.android.xg.vip.action.REGISTER.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.FLUSH.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.TAG.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.ACCOUNT.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.QUERYTAGS.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.ATTRIBUTE.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.UNREGISTER.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.UPDATE.OTHER.TOKEN.RESULT.V4");
                filter.addAction("com.tencent.android.xg.vip.action.SERVICE_START.V4");
                filter.addAction("com.tencent.android.xg.vip.action.CHECK_CONNECT_STATE.RESULT.V4");
                // The shared instance is registered here, whichever instance made the call.
                BroadcastAgent.registerReceiver(context, PushClientResponHandler.getInstance(), filter, 4);
                receiverRegistered = new Boolean(true);
            } catch (Throwable tr) {
                Logger.e("PushClientResponHandler", "initRegisterReceiver failed, e:", tr);
            }
        }
    }
 
    /**
     * onResult is called with the matching reply, or with the service-start intent for delay
     * requests. onTimeout is called with the original request once 180 seconds pass without a
     * reply.
     */
    public interface ResultCallback {
        void onResult(Context context, Intent intent);
        void onTimeout(Context context, Intent intent);
    }
 
}
