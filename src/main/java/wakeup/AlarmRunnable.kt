package wakeup

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * The two jobs of an alarm, picked by mode.
 * Mode 0, the fallback: target is the finished flag and finish the finish step, run when handling
 * has not finished in time.
 * Mode 1, hand the alarm on: target is the context and finish the completion; the app's own
 * receivers get the ordered broadcast "wakeup_alarm.ALARM", and finish runs once they all have
 * handled it.
 */
class AlarmRunnable(
    private val target: Any,
    private val id: Int,
    private val finish: Runnable,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> if (!(target as Ref.BooleanRef).element) {
                Log.w(TAG, "alarm $id timed out")
                finish.run()
            }
            1 -> {
                val context = target as Context
                val intent = Intent(ACTION_ALARM).setPackage(context.packageName).putExtra("wakeup_alarm.id", id)
                val done = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) = finish.run()
                }
                context.sendOrderedBroadcast(intent, null, done, WakeDispatcher.main, Activity.RESULT_OK, null, null)
            }
        }
    }

    companion object {
        const val ACTION_ALARM = "wakeup_alarm.ALARM"
        private const val TAG = "WakeAlarm"
    }
}
