package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * This function creates new coroutine without a receiver and with the given [completion] continuation
 * and starts its execution.
 */
public fun <T> (suspend () -> T).startCoroutine(
    completion: Continuation<T>
) {
    // Interception is applied before resuming so the body starts on the context's dispatcher; the
    // Unit only triggers the first step.
    createCoroutineUnintercepted(completion).intercepted().resumeWith(Result.success(Unit))
}

/**
 * Creates coroutine with receiver type [R] and [completion] continuation.
 * This function creates new coroutine with a receiver of type [R] and the given [completion] continuation
 * and starts its execution.
 */
public fun <R, T> (suspend R.() -> T).startCoroutineWithReceiver(
    receiver: R,
    completion: Continuation<T>
) {
    // Same start sequence; the receiver becomes this inside the body.
    createCoroutineUnintercepted(receiver, completion)
        .intercepted().resumeWith(Result.success(Unit))
}
