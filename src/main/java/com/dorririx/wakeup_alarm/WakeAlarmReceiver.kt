/*
 * Handles a fired alarm broadcast by dropping a valid id from the store, keeping the broadcast
 * alive with goAsync, and holding a partial wake lock capped at 60 seconds. One shared flag ties
 * together the release object, a 60-second main-thread fallback and the dispatched task.
 */
package com.dorririx.wakeup_alarm

import tasks.WakeTask
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import scheduling.AlarmStore
import wakeup.AlarmRunnable
import wakeup.WakeDispatcher
import wakeup.WakeLockRelease
import kotlin.jvm.internal.Ref

class WakeAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("wakeup_alarm.id", -1)
        // A missing extra yields -1, so broadcasts without an id stop here before any store, lock
        // or async work.
        if (id < 0) return

        AlarmStore.remove(context.applicationContext, id)

        val pending = goAsync()

        // Keep the CPU awake for up to 60 s while the alarm is handled.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeup_alarm:wake")
        wakeLock.acquire(60_000L)

        // Both the release object and the fallback runnable get this same flag object, so each
        // sees the other's updates.
        val finished = Ref.BooleanRef()

        val finish = WakeLockRelease(finished, wakeLock, pending)

        // Fallback in case the dispatched work never finishes.
        val safetyRunnable = AlarmRunnable(finished, id, finish, 0)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(safetyRunnable, 60_000L)

        // The dispatched task and the fallback share one release object, and the fallback is
        // already scheduled before this work is posted.
        WakeDispatcher.main.post(AlarmRunnable(context, id, WakeTask(2, finish), 1))
    }

    companion object{
        const val defaultId = 0
    }
}
