// Stand-in for the TPNS SDK's CommonWorkingThread: one worker thread that runs tasks, now or later.
package com.tencent.tpns.baseapi.base.util;

import android.os.Handler;
import android.os.HandlerThread;

public final class CommonWorkingThread {
  private static final CommonWorkingThread INSTANCE = new CommonWorkingThread();
  private final Handler mHandler;

  private CommonWorkingThread() {
    HandlerThread thread = new HandlerThread("TPNS-CommonWorkingThread");
    thread.start();
    mHandler = new Handler(thread.getLooper());
  }

  public static CommonWorkingThread getInstance() {
    return INSTANCE;
  }

  public void execute(TTask task) {
    mHandler.post(task);
  }

  public void execute(TTask task, long delayMs) {
    mHandler.postDelayed(task, delayMs);
  }

  public void remove(TTask task) {
    mHandler.removeCallbacks(task);
  }
}
