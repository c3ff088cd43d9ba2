package executors

import java.util.concurrent.Executors

/** Runs tasks one at a time, in order, on a thread of its own. */
class TaskExecutor {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
