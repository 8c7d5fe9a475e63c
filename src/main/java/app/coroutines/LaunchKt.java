package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import kotlin.coroutines.CoroutineContext;

/**
 * Static entry points forwarding to kotlinx.coroutines.BuildersKt and LaunchBuilders.
 */
public final class LaunchKt {
    /**
     * Forwards unchanged to BuildersKt.launch and returns the Job it produces; this class adds
     * no behaviour.
     */
    public static final Job launch(CoroutineScope $this$launch, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        return BuildersKt.launch($this$launch, context, start, block);
    }

    /**
     * The trailing int and Object are passed through as they are, so LaunchBuilders alone decides
     * which defaults apply.
     */
    public static Job launch$default(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart coroutineStart, Function2 function2, int i, Object obj) {
        return LaunchBuilders.launch$default(coroutineScope, coroutineContext, coroutineStart, function2, i, obj);
    }
}
