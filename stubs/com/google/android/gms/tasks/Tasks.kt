// Stand-in for Google Play services' tasks (com.google.android.gms.tasks): complete tasks only.
package com.google.android.gms.tasks

/** A finished task: it holds a result, or the exception it failed with. */
class Task<T>(private val result: T?, private val exception: Exception?) {
    fun isSuccessful(): Boolean = exception == null

    fun getException(): Exception? = exception

    fun getResult(): T? = result
}

object Tasks {
    @JvmStatic
    fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
}

fun interface Continuation<TResult, TContinuationResult> {
    fun then(task: Task<TResult>): TContinuationResult
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
