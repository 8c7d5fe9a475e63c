/*
 * Static helpers for coroutine jobs that forward each call to kotlinx.coroutines JobKt or to
 * JobFunctions without adding logic of their own.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Static entry points forwarding to kotlinx.coroutines.JobKt and JobFunctions.
 */
public final class JobHelpersKt {
    /**
     * Returns whatever handle JobFunctions.completionHandle produces for the job.
     */
    public static final DisposableHandle completionHandle(Job $this$completionHandle) {
        return JobFunctions.completionHandle($this$completionHandle);
    }

    /**
     * The int and Object arguments pass through untouched to JobFunctions.
     */
    public static DisposableHandle completionHandle$default(Job job, int i, Object obj) {
        return JobFunctions.completionHandle$default(job, i, obj);
    }

    /**
     * Forwards the receiver context and cause to JobKt.cancel; this class adds no checks or
     * logging of its own.
     */
    public static final void cancel(CoroutineContext receiver, CancellationException cause) {
        JobKt.cancel(receiver, cause);
    }

    public static void cancel$default(CoroutineContext coroutineContext, CancellationException cancellationException, int i, Object obj) {
        JobFunctions.cancel$default(coroutineContext, cancellationException, i, obj);
    }

    public static final void cancelChildren(CoroutineContext $this$cancelChildren) {
        // A null cause is passed, so children are cancelled without a specific exception.
        JobKt.cancelChildren($this$cancelChildren, null);
    }

    public static final void cancelJob(Job $this$cancelJob) {
        JobFunctions.cancelJob($this$cancelJob);
    }
}
