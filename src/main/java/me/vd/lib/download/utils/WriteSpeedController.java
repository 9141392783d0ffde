/*
 * Throttles file writes for the whole process by making the writing thread wait. Callers report
 * each chunk through write(). setWriteSpeed turns throttling on and clearWriteSpeed turns it off.
 * All state is static and shared by every thread, and write() works on it while holding the
 * bytesWritten monitor.
 */
package me.vd.lib.download.utils;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import me.vd.lib.log.glog.GLog;

public final class WriteSpeedController {
    public static final String TAG = "WriteHelper";
    /**
     * 500 × 1024 = 512,000 bytes.
     */
    public static final long WRITE_SPEED_THRESHOLD_SECOND = 500 * 1024L;
    private static volatile boolean enabled = false;
    private static volatile long speedLimit = Long.MAX_VALUE;
    private static volatile long startTime = 0; //当前计算速度的时间
    private static AtomicLong bytesWritten = new AtomicLong(0); //当前写入数量

    /**
     * write() divides by this value and multiplies by 1000 to get milliseconds, so speed is in
     * bytes per second. The counting window is not reset here.
     */
    public static void setWriteSpeed(long speed) {
        GLog.dTag(TAG,"setSpeed "+speed);
        enabled = true;
        speedLimit = speed;
    }

    public static void clearWriteSpeed() {
        GLog.dTag(TAG,"clearSpeed");
        enabled = false;
        speedLimit = Long.MAX_VALUE;
    }

    public static void write(long bytes) {
        if (enabled) {
            synchronized (bytesWritten) {
                bytesWritten.getAndAdd(bytes);
                // Checked again inside the lock, because clearWriteSpeed may have run since the
                // first check; the bytes are counted either way.
                if (!enabled) return;
                if (startTime == 0) startTime = SystemClock.elapsedRealtime();
                long elapsed = SystemClock.elapsedRealtime() - startTime;  // 到现在为止已经过去多少时间
                // A window is checked only after more than 17 ms have passed since it started.
                boolean calPer200ms = startTime !=0 && elapsed > 17;
                if (calPer200ms) {
                    // For example, with a limit of 512,000 B/s and 100 ms elapsed, the allowance
                    // is 51,200 bytes. If 102,400 bytes were written, needTime = 200 − 100 = 100
                    // ms.
                    if (bytesWritten.get() > speedLimit * elapsed / 1000) {
                        try {
                            //写入量与当前时间的比例已经超过限定的写入速度，进行等待一会。
                            //本次的理论时间 - 已提花掉的时间  就是要等待多少时间 (毫秒级别)
                            long needTime = 1000 * bytesWritten.get() / speedLimit - elapsed;
                            // wait(0) would block with no timeout
                            if (needTime > 0) {
                                // wait() releases the monitor, so other writers can enter and add
                                // bytes while this thread pauses.
                                bytesWritten.wait(needTime);
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that wait() cleared.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // A new window starts after every check, whether or not the thread waited.
                    bytesWritten.set(0);  //清空
                    startTime = SystemClock.elapsedRealtime(); // 重新计算开始时间
                }
                // If throttling was cleared during the wait, the window is reset so a later enable
                // starts fresh.
                if (!enabled) {
                    startTime = 0;
                    bytesWritten.set(0);
                }
            }
        }
    }
}
