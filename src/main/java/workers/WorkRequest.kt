package workers

import work.Processor
import work.WorkId

/** Has the processor start the work of [workId]. */
class WorkRequest(val processor: Processor, val workId: WorkId, val flag: Boolean, val reason: Int) : Runnable {
    override fun run() {
        processor.startWork(workId, flag, reason)
    }
}
