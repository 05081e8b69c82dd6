package wakeup

import android.content.BroadcastReceiver
import android.os.PowerManager
import kotlin.jvm.internal.n_2

/**
 * The finish step of an alarm's handling, run once only: releases the wake lock and finishes the
 * broadcast.
 */
class WakeLockRelease(
    private val finished: n_2,
    private val wakeLock: PowerManager.WakeLock,
    private val pending: BroadcastReceiver.PendingResult?
) : Runnable {

    override fun run() {
        if (finished.finished) return
        finished.finished = true
        if (wakeLock.isHeld) wakeLock.release()
        pending?.finish()
    }
}
