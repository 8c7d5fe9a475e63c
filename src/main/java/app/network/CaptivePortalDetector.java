/*
 * Polls a connectivity-check endpoint on a fixed five-second timer to decide whether the device
 * has open internet access or sits behind a captive portal. startPolling resets the counters and
 * schedules ticks, and each tick that is still within the limits calls checkPortal. The
 * asynchronous callback of checkPortal reports success, stops on a failure or an unexpected code,
 * or records the redirect Location and opens it in a browser during the first cycle. The counters,
 * the timer and the redirect flags are shared between the timer thread and the HTTP callbacks.
 * setListener must be called before polling, because checkPortal calls the listener without a null
 * check.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.utils.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CaptivePortalDetector {
    Context context;
    DetectionListener listener;

    /**
     * These are the checks per cycle and the number of cycles. With the 5000 ms period they give
     * 25 checks, one every five seconds, before the tick that reports false.
     */
    int maxCount = 5;

    int maxCycles = 5;
    /**
     * count is the number of checks sent in the current cycle (0..maxCount), and cycle is the
     * number of cycles completed. elapsedTicks only feeds the seconds figure in the debug log.
     */
    int count = 0;
    int cycle = 0;
    int elapsedTicks = 0;
    Timer timer = new Timer();

    /**
     * Read by the 302/307 branch of the checkPortal callback. It is true only for checks sent
     * during cycle 0 while no browser has been opened.
     */
    boolean redirectDetected = false;

    /**
     * Set once a portal URL is handed to the browser. resetCounters does not clear it, so later
     * pollings on the same instance no longer set redirectDetected.
     */
    boolean browserOpened = false;
    private boolean polling = false;
    String redirectUrl;

    /**
     * Only http and https Location values are opened. Any other scheme returns early without
     * setting browserOpened, so a later cycle-0 redirect can try again. The context is the one
     * saved by startPolling.
     */
    private void openInBrowser(Context context) {
        if (redirectUrl != null) {
            Uri uri = Uri.parse(redirectUrl);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                AppLogger.debug("CaptivePortalDetection", "Test Location URL scheme not supported: " + scheme);
                return;
            }
            AppLogger.debug("CaptivePortalDetection",  "Test Open in Browser: " + redirectUrl);
            browserOpened = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(uri);
            context.startActivity(intent);
        }else {
            AppLogger.debug("CaptivePortalDetection", "Test Location URL is Null");
        }
    }

    /**
     * maxCount and maxCycles are restored along with the counters, so every start uses limits of
     * five and five.
     */
    private void resetCounters() {
        maxCount = 5;
        maxCycles = 5;
        count = 0;
        cycle = 0;
        elapsedTicks = 0;
    }

    /**
     * Each call builds a fresh service and sends one asynchronous request, and the outcome is
     * handled entirely in the callback.
     */
    public void checkPortal() {
        ConnectApi connectService = ApiServiceFactory.createTrustingService(ConnectApi.class, "http://connectivitycheck.gstatic.com", null, null, true);

        Call<String> request = connectService.captivePortalDetect();

        listener.onStart();
        ApiCallHelper.enqueue(request, 0, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                AppLogger.debug("CaptivePortalDetection", "Response Code: " + response.code());
                // Both 200 and 404 count as open internet. A 302 or 307 means the request was
                // redirected and leaves the timer running, so the next tick checks again. Any
                // other code stops polling without calling the listener.
                switch (response.code()) {
                    case 200:
                    case 404:
                        // Internet success
                        setPolling(false);
                        listener.onResult(true);
                        timer.cancel();
                        redirectUrl = null;
                        call.cancel();
                        break;
                    case 302:
                    case 307:
                        // A missing Location header gives null, which openInBrowser logs and
                        // ignores.
                        redirectUrl = response.headers().get("Location");
                        AppLogger.debug("CaptivePortalDetection", "Test Location: " + redirectUrl);
                        if(redirectDetected){
                            AppLogger.debug("CaptivePortalDetection", "Test redirection: true");
                            openInBrowser(context);
                        }
                        call.cancel();
                        break;
                    default:
                        AppLogger.debug("CaptivePortalDetection", "Default Case");
                        setPolling(false);
                        timer.cancel();
                        redirectUrl = null;
                        call.cancel();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error("CaptivePortalDetection", "Test onFailure: " + t.getMessage());
                // A transport failure ends polling and passes the throwable to the listener
                // instead of a result.
                setPolling(false);
                listener.onFailure(t);
                timer.cancel();
                call.cancel();
            }
        }, true);
    }

    public boolean isPolling() {
        return polling;
    }

    public void startPolling(Context context) {
        AppLogger.debug("CaptivePortalDetection","pollingForConnection");
        // Saved for openInBrowser, which starts the browser activity from this context.
        this.context = context;
        resetCounters(); // call before re-init the Timer

        // A fresh Timer is needed because checkPortal and the final tick cancel the old one, and a
        // cancelled Timer rejects new tasks. The first tick runs after 100 ms and then every 5000
        // ms at a fixed rate.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                setPolling(true);
                AppLogger.debug("CaptivePortalDetection", "Test mCount: " + count + " mCycle: " + cycle + " Seconds: " + (5 * elapsedTicks));

                if (count != maxCount && cycle != maxCycles) {
                    // Both branches set redirectDetected the same way: true only in cycle 0 before
                    // any browser has been opened, so the portal page is offered only during the
                    // first five checks.
                    if (count == 0) {
                        redirectDetected = cycle == 0 && !browserOpened;
                        count = count + 1;
                        checkPortal();
                    } else {
                        if (cycle == 0 && !browserOpened) {
                            redirectDetected = true;
                        } else {
                            redirectDetected = false;
                        }
                        count = count + 1;
                        checkPortal();
                    }
                }

                // This is tested before the cycle increment below. After 25 checks (tick 25), tick
                // 26 sends no further check and reports false, about 125 seconds after start.
                if (cycle == maxCycles) {
                    // All cycles done, stop polling
                    AppLogger.debug("CaptivePortalDetection", "Test All Cycle Completed");
                    cycle = 0;
                    count = 0;
                    listener.onResult(false);
                    setPolling(false);
                    timer.cancel();
                }
                // Rolls over after the fifth check of a cycle. Tick 5 sends check 5, then count
                // goes to 0 and cycle to 1, so cycle reaches 5 right after tick 25.
                if (count == maxCount && cycle != maxCycles) {
                    count = 0;
                    cycle = cycle + 1;
                    AppLogger.debug("CaptivePortalDetection", "Test Cycle " + cycle + " Completed");
                }
                elapsedTicks++;
            }
        }, 100, 5000);
    }
    public void setListener(DetectionListener listener){
        this.listener = listener;
    }


    public void setPolling(boolean polling) {
        this.polling = polling;
    }

    public interface DetectionListener {
        void onStart();
        void onResult(boolean isAuthenticated);
        void onFailure(Throwable t);
    }
}
