package com.dorririx.wakeup_alarm

import scheduling.AlarmScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import scheduling.AlarmStore

/**
 * Reschedules all persisted alarms after a device reboot or app replacement.
 * AlarmManager clears all pending alarms on reboot, so every alarm that was
 * still in the future must be rearmed here.
 */
class WakeBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Any other broadcast action leaves the stored alarms untouched.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> Unit
            else -> return
        }
        val appContext = context.applicationContext
        // Read once so every alarm is compared against the same instant.
        val now        = System.currentTimeMillis()
        for ((id, triggerAt) in AlarmStore.getAll(appContext)) {
            // Strictly later only: an alarm due exactly now counts as passed.
            if (triggerAt > now) {
                AlarmScheduler.schedule(appContext, id, triggerAt)
            } else {
                // Trigger time has already passed.
                AlarmStore.remove(appContext, id)
            }
        }
    }
}
