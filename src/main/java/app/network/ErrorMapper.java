package app.network;

import android.content.Context;

import com.verizon.trustedconnection.R;

import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Turns transport failures and HTTP error codes into Throwables whose message is shown to the
 * user or compared by callers. TLS failures keep their exception's simple name as the message
 * ("SSLHandshakeException", "CertPathValidatorException", "SSLPeerUnverifiedException").
 */
public class ErrorMapper {
    private final Context context;

    public ErrorMapper(Context context) {
        this.context = context;
    }

    /**
     * The first TLS exception in the cause chain, by simple name; otherwise the failed-to-connect
     * text.
     */
    public Throwable mapThrowable(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof SSLPeerUnverifiedException || t instanceof CertPathValidatorException
                    || t instanceof SSLHandshakeException) {
                return new Throwable(t.getClass().getSimpleName(), throwable);
            }
        }
        return new Throwable(context.getString(R.string.failed_to_connect), throwable);
    }

    /**
     * Timeouts (408, 504) give the time-out text; other codes the failed-to-connect text with the
     * code.
     */
    public Throwable mapStatusCode(int code) {
        if (code == 408 || code == 504) {
            return new Throwable(context.getString(R.string.register_504_error));
        }
        return new Throwable(context.getString(R.string.failed_to_connect) + " (" + code + ")");
    }
}
