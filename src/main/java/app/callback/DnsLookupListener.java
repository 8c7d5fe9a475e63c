package app.callback;

/**
 * Result of DnsLookupHelper.resolveHost: the chosen IP, or the reason the lookup failed.
 */
public interface DnsLookupListener {
    void onSuccess(String ip);

    void onError(String message);
}
