/*
 * Runs doWork once on its own looper thread as soon as the looper is ready. It releases the given
 * wake lock when run() exits, normally or by exception, and calls onWorkFinished only once the
 * lock is no longer held.
 */
package com.lannomex.android.bormdm.app.location;

import android.os.HandlerThread;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.AppLogger;

public class WakeLockThread extends HandlerThread {

    private PowerManager.WakeLock wakeLock;


    WakeLockThread(PowerManager.WakeLock wakeLock, String locationListener) {
        super(locationListener);
        this.wakeLock = wakeLock;
    }

    /**
     * Releases one hold. A lock that is still held afterwards, because it is reference-counted and
     * was acquired more than once, does not trigger onWorkFinished.
     */
    protected void releaseWakeLock() {
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }

        if(!wakeLock.isHeld()) {
            onWorkFinished();
        }
    }

    @Override
    protected void onLooperPrepared() {

        try {
            this.doWork();
        } catch (RuntimeException e) {
            AppLogger.logException("WakefulThread", "Exception onLooperPrepared()", e);
            this.releaseWakeLock();
            // Rethrown after the release; run()'s finally then calls releaseWakeLock again, which
            // releases only if the lock is still held.
            throw e;
        }
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            releaseWakeLock();
        }
    }

    protected void doWork(){
        throw null;
    }

    protected void onWorkFinished() {
        throw null;
    }
}
