// Stand-in for the landscape engine: a task that waits on the simulated clock, then calls back.
package rs.core.task

import platform.Platform

/** What a finished task tells its callback. */
class TaskEvent(val task: WaitTask)

class WaitTask(private val ms: Long) {
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    fun start() = checkNotNull(Platform.getMainThread()).schedule({ onFinishCallbackFun?.invoke(TaskEvent(this)) }, ms)
}
