/*
 * Resolves a worker's settable future from constraint checks. The connected check completes it
 * with failure and the not-roaming check with retry, and each returns set's result.
 */
package work.constraints

import androidx.work.Logger
import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

val tag: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Both checks delegate to private matchers, each passing a different ListenableWorker.Result value to the
 * future's set.
 */
fun isConnectedConstraintMet(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return matchesConnected(future)
}

fun isNotRoamingConstraintMet(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return matchesNotRoaming(future)
}

private fun matchesConnected(future: SettableFuture<ListenableWorker.Result>): Boolean {
    // set returns false once the future is already complete, so only the first check to run
    // decides the outcome.
    return future.set(ListenableWorker.Result.failure())
}

private fun matchesNotRoaming(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.retry())
}
