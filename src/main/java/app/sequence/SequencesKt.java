package app.sequence;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Static entry points that add no logic of their own. Each one forwards to
 * kotlin.sequences.SequencesKt, or for generateSequence and joinToString to the ConnectRequest
 * helper, with the same arguments in the same order.
 */
public final class SequencesKt extends ConnectRequest{
    public static Sequence asSequence(Function2 receiver) {
        Sequence sequence = kotlin.sequences.SequencesKt.sequence(receiver);

        return sequence;
    }

    public static Sequence asSequence(final Iterator receiver) {
        Sequence sequence = kotlin.sequences.SequencesKt.asSequence(receiver);

        return sequence;
    }

    /**
     * Both functions go to ConnectRequest as given, and this method calls neither of them.
     */
    public static Sequence generateSequence(final Function0 seedFunction, final Function1 nextFunction) {
        Sequence sequence = ConnectRequest.generateSequence(seedFunction, nextFunction);

        return sequence;
    }
    public static Iterable asIterable(final Sequence receiver) {
        return kotlin.sequences.SequencesKt.asIterable(receiver);
    }

    /**
     * n is passed on unchecked, so any range check belongs to kotlin.sequences.SequencesKt.drop.
     */
    public static Sequence drop(final Sequence receiver, final int n) {
        return kotlin.sequences.SequencesKt.drop(receiver, n);
    }

    // mask and marker are handed on unchanged to the variant that fills in default arguments
    public static String joinToString(final Sequence receiver, final CharSequence separator, final CharSequence prefix, final CharSequence postfix, final int limit, final CharSequence truncated, final Function1
            transform, final int mask, final Object marker) throws IOException {
        // The IOException is declared here only so the delegate's exception can pass through.
        return ConnectRequest.joinToString(receiver, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static Sequence filter(final Sequence receiver, final Function1
                                                       predicate) {
        return kotlin.sequences.SequencesKt.filter(receiver, predicate);
    }
    public static List toList(final Sequence receiver) {
        return kotlin.sequences.SequencesKt.toList(receiver);
    }
}
