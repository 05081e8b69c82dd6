package tasks

/**
 * The completion handed to an alarm's handling: running it runs finish. kind is the caller's kind
 * of task (the alarm receiver's is 2).
 */
class WakeTask(val kind: Int, private val finish: Runnable) : Runnable {

    override fun run() = finish.run()
}
