package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Fills in the default arguments of kotlinx.coroutines.BuildersKt.launch, whose
 * default-argument variant is synthetic and so cannot be called from Java.
 */
final class LaunchBuilders {

    private LaunchBuilders() {
    }

    /**
     * Bit 0 of mask selects EmptyCoroutineContext and bit 1 CoroutineStart.DEFAULT, launch's own
     * defaults; marker is unused.
     */
    @SuppressWarnings("unchecked")
    static Job launch$default(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
            Function2 block, int mask, Object marker) {
        if ((mask & 1) != 0) {
            context = EmptyCoroutineContext.INSTANCE;
        }
        if ((mask & 2) != 0) {
            start = CoroutineStart.DEFAULT;
        }
        return BuildersKt.launch(scope, context, start, block);
    }
}
