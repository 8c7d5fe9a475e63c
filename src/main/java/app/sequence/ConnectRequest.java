package app.sequence;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Base of SequencesKt, holding the two stdlib sequence entry points that Java cannot call
 * directly on kotlin.sequences.SequencesKt.
 */
public class ConnectRequest {

    /**
     * The stdlib's generateSequence(seedFunction, nextFunction): Java cannot name it, as its
     * generateSequence(seed, nextFunction) overload makes the call ambiguous. Neither function is
     * called here; each iteration asks seedFunction for its first value.
     */
    @SuppressWarnings("unchecked")
    public static Sequence generateSequence(Function0 seedFunction, Function1 nextFunction) {
        return () -> kotlin.sequences.SequencesKt.generateSequence((Object) seedFunction.invoke(),
                nextFunction).iterator();
    }

    /**
     * The stdlib's default-argument joinToString, which is compiled as a synthetic method. Each bit
     * set in mask replaces one argument by its Kotlin default, in order: ", ", "", "", -1 (no
     * limit), "..." and no transform; marker is unused. IOException is declared only because
     * SequencesKt's method of the same signature, which hides this one, declares it.
     */
    @SuppressWarnings("unchecked")
    public static String joinToString(Sequence receiver, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask,
            Object marker) throws IOException {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            limit = -1;
        }
        if ((mask & 16) != 0) {
            truncated = "...";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return kotlin.sequences.SequencesKt.joinToString(receiver, separator, prefix, postfix, limit,
                truncated, transform);
    }
}
