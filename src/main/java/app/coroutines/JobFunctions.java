package app.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * The job helpers that kotlinx.coroutines.JobKt offers no Java-callable form of: its
 * default-argument variants are synthetic.
 */
final class JobFunctions {

    private JobFunctions() {
    }

    /**
     * Registers a completion handler that does nothing and returns its handle; disposing the handle
     * removes the handler.
     */
    static DisposableHandle completionHandle(Job job) {
        return job.invokeOnCompletion(cause -> Unit.INSTANCE);
    }

    /**
     * The job is the only argument and has no default, so mask and marker change nothing.
     */
    static DisposableHandle completionHandle$default(Job job, int mask, Object marker) {
        return completionHandle(job);
    }

    /**
     * Bit 0 of mask stands for the default cause, null; marker is unused.
     */
    static void cancel$default(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            cause = null;
        }
        JobKt.cancel(context, cause);
    }

    /**
     * Cancels the job with no cause.
     */
    static void cancelJob(Job job) {
        job.cancel((CancellationException) null);
    }
}
