package wakeup

import android.content.BroadcastReceiver
import android.os.PowerManager
import kotlin.jvm.internal.Ref

/**
 * The finish step of an alarm's handling, run once only: releases the wake lock and finishes the
 * broadcast.
 */
class WakeLockRelease(
    private val finished: Ref.BooleanRef,
    private val wakeLock: PowerManager.WakeLock,
    private val pending: BroadcastReceiver.PendingResult?
) : Runnable {

    override fun run() {
        if (finished.element) return
        finished.element = true
        if (wakeLock.isHeld) wakeLock.release()
        pending?.finish()
    }
}
