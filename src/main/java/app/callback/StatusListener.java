/*
 * Receives status updates, each tagged with an int code, as either a number or a text message.
 */
package app.callback;

public interface StatusListener {
    public void onValue(int code, double value);
    public void onMessage(int code, String message);
}
