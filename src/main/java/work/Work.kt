package work

import java.util.concurrent.ConcurrentHashMap

/** Names a unit of work; equal ids are the same work. */
data class WorkId(val id: String)

/** Runs the work registered under a [WorkId]. */
class Processor {
    private val works = ConcurrentHashMap<WorkId, (Boolean, Int) -> Unit>()

    fun register(id: WorkId, work: (Boolean, Int) -> Unit) {
        works[id] = work
    }

    /** Runs the work of [id] with [flag] and [reason]; false when none is registered. */
    fun startWork(id: WorkId, flag: Boolean, reason: Int): Boolean {
        val work = works[id] ?: return false
        work(flag, reason)
        return true
    }
}
