package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dorririx.wakeup_alarm.WakeAlarmReceiver

/**
 * Arms the wake-up alarms and stores them, so that WakeBootReceiver can rearm them after a reboot.
 */
object AlarmScheduler {

    /** The SharedPreferences file of the stored alarms: id -> trigger time in epoch milliseconds. */
    const val PREFS = "wakeup_alarm.alarms"

    /**
     * Arms an exact alarm that wakes the device at triggerAt and broadcasts the id to
     * WakeAlarmReceiver; an alarm of the same id is replaced.
     */
    @JvmStatic
    fun schedule(context: Context, id: Int, triggerAt: Long) {
        val intent = Intent(context, WakeAlarmReceiver::class.java).putExtra("wakeup_alarm.id", id)
        val operation = PendingIntent.getBroadcast(context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(id.toString(), triggerAt).apply()
    }
}
