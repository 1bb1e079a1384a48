// Stand-in for the TPNS SDK's TTask: a task for CommonWorkingThread.
package com.tencent.tpns.baseapi.base.util;

public abstract class TTask implements Runnable {
  public abstract void TRun();

  @Override
  public final void run() {
    TRun();
  }
}
