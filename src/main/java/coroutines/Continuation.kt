/*
 * Declares a resumable callback: its coroutine context plus a method that receives each result.
 */
package coroutines

import kotlin.coroutines.CoroutineContext

/**
 * Continuation interface
 */
interface Continuation<in T> {
    val context: CoroutineContext
    fun resumeWith(result: Result<T>)
}
