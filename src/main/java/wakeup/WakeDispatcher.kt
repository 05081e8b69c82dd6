package wakeup

import android.os.Handler
import android.os.Looper

/** Where a wake-up alarm is handed on: the main thread. */
object WakeDispatcher {
    val main = Handler(Looper.getMainLooper())
}
