/*
 * Drives reconnection attempts from state changes of its own ConnectionFlow. FAILED or AUTH_FAILED
 * reports an error code to the RetryCallback and, while retrying is enabled, calls scheduleRetry.
 * start enables retrying and makes the first attempt; stop cancels the timer, resets the count and
 * disables retrying. setCallback must come before start, because scheduleRetry and stop call the
 * callback directly. A positive maxRetries gives a counted mode, while zero gives a mode whose
 * delayed attempts run on a Timer thread.
 */
package com.eltator.sase.apis;

import android.content.Context;

import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class RetryManager implements ConnectionFlow.StateListener {
    RetryCallback callback;

    public ConnectionFlow.State getState() {
        return state;
    }

    public Queue<ConnectionFlow.State> getStateHistory() {
        return stateHistory;
    }

    /**
     * Starts as COMPLETED, so the zero-maxRetries mode can make an attempt before the flow has
     * reported any state.
     */
    public ConnectionFlow.State state =ConnectionFlow.State.COMPLETED;

    private Queue<ConnectionFlow.State> stateHistory = new LinkedList<>();

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    private boolean retryEnabled;

    Timer retryTimer = new Timer();
    int maxRetries =5;

    public void setCallback(RetryCallback callback) {
        this.callback = callback;
    }

    int retryCount = 0;

  public interface RetryCallback
  {
      public void onRetry(int retryCount);
      public void onError(int errorCode);
      public void onStart();
      public void onStopped();
  }

  ConnectionFlow connectionFlow =new ConnectionFlow();

    private Context context;

    public RetryManager()
    {
        retryEnabled=false;
        connectionFlow.addListener(this);
    }

 private synchronized void scheduleRetry()
 {
     try
     {
         int internetStatus = NetworkUtils.getNetworkTypeId(context);
         AppLogger.debug("RetryAttempt", "RetryAttempt Internet Connection Status: " + internetStatus);
         // A network type id of 0 ends retrying at once with error code 1, before any attempt is
         // counted.
         if (internetStatus == 0) {
           callback.onError(1);
           RetryManager.this.stop();
             return;
         }

         if(retryCount==0){
             callback.onStart();
         }
         // Counted mode. With maxRetries 5, the first call moves retryCount from 0 to 1 and
         // reports 4 left; the fifth call reaches 5, reports 0, then stop resets the count and
         // calls onStopped. A negative value matches neither branch.
         if (maxRetries > 0) {
             if (retryCount != maxRetries) {
                 retryCount++;
                 AppLogger.debug("RetryAttempt", "Retry Attempt: " + retryCount);
                 if (isRetryEnabled())
                     callback.onRetry(maxRetries - retryCount);

             }
             if (retryCount == maxRetries) {
                 AppLogger.debug("RetryAttempt", "Retry Attempt Count: " + retryCount + " Times: " + maxRetries);
                 RetryManager.this.stop();
             }
         } else if (maxRetries == 0) {
             // Always-on mode: retry up to 5 times with a growing delay
             AppLogger.debug("RetryAttempt", "Retry Attempt - Always On: " + getState());

             // Only COMPLETED or FAILED lead to an attempt. TRUSTED_NETWORK stops retrying, and
             // any other state, AUTH_FAILED included, does nothing here.
             if (getState() == ConnectionFlow.State.COMPLETED || getState() == ConnectionFlow.State.FAILED) {
                 if (retryCount < 5) {

                     if (retryCount != 0) {
                         // The delay grows ten seconds per attempt already made: retryCount 1
                         // waits 10 s, 4 waits 40 s. The count is raised when the task runs, not
                         // now.
                         int retryTime = retryCount * 10 * 1000;
                         AppLogger.debugAtLevel2("RetryAttempt", "Retry Attempt - Delay: " + retryTime / 1000 + " Seconds");
                         // A cancelled Timer rejects new tasks, so a fresh one replaces it each
                         // time.
                         retryTimer.cancel();
                         final Timer timer = new Timer();
                         retryTimer = timer;
                         timer.schedule(new TimerTask() {
                             @Override
                             public void run() {
                                 int count;
                                 // The task runs on the Timer thread, so it takes the same lock as
                                 // scheduleRetry and start before raising the count.
                                 synchronized (RetryManager.this) {
                                     retryCount++;
                                     count = retryCount;
                                 }
                                 AppLogger.debugAtLevel2("RetryAttempt", "Retry Attempt - Run: " + isRetryEnabled() + " Count: " + count);
                                 if (isRetryEnabled()) {

                                     callback.onRetry(count);
                                 }
                                 timer.cancel();
                             }
                         }, retryTime);
                     } else {
                         // The first attempt after start runs at once and reports 1.
                         retryCount++;
                         if (isRetryEnabled()) {

                             callback.onRetry(retryCount);
                         }
                     }
                 }
                 // This compares the count at scheduling time, so after the delayed fifth attempt
                 // raises it to 5, it is the next scheduleRetry call that stops.
                 if (retryCount == 5) {
                     AppLogger.debug("RetryAttempt", "Retry Attempt Count = 5");
                     RetryManager.this.stop();
                 }
             } else if (getState() == ConnectionFlow.State.TRUSTED_NETWORK) {
                 AppLogger.debug("RetryAttempt", "Retry Attempt State: " + ConnectionFlow.State.TRUSTED_NETWORK);
                 RetryManager.this.stop();
             }
         }
     }
     finally {
     }
 }

    @Override
    public void onStateChanged(ConnectionFlow.State state)
    {
        AppLogger.debug("RetryAttempt","ConnectionFlow stateChanged: "+state);
        // The state is stored before the switch so that scheduleRetry sees the state that
        // triggered it.
        setState(state);
        // History keeps at most six entries and skips a state equal to the newest one. A Queue
        // cannot read its tail, hence the copy to a list. With six entries, a new distinct state
        // evicts the oldest first.
        if(stateHistory.size() > 0)
        {
            List<ConnectionFlow.State> stateList = new ArrayList<>(stateHistory);
            ConnectionFlow.State currState = stateList.get(stateList.size()-1);
            if(!currState.equals(state))
           {
            if (stateHistory.size() >= 6)
            {
                stateHistory.remove();
            }
            stateHistory.add(state);
           }
        } else {
            stateHistory.add(state);
        }
        AppLogger.debugAtLevel2("RetryAttempt", stateHistory.toString());
        switch (state)
        {
            case COMPLETED:
            {
                if(isRetryEnabled())
                stop();
                break;
            }
            case AUTH_FAILED:
            {
                if(callback!=null)
                    callback.onError(9);

                if (isRetryEnabled())
                    scheduleRetry();
                break;
            }
            case FAILED:
            {
                if(callback!=null)
                callback.onError(8);

                if (isRetryEnabled())
                    scheduleRetry();
                break;
            }
            // Stored as COMPLETED for later retry checks, but the history keeps BLOCK_COMPLETED
            // and retrying is not stopped.
            case BLOCK_COMPLETED:
                setState(ConnectionFlow.State.COMPLETED);
                break;
         default:
              break;
        }

    }

    public void setState(ConnectionFlow.State state) {
        this.state = state;
    }
    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
    public synchronized void start(Context context)
    {
        AppLogger.debug("RetryAttempt", "RetryAttempt");
        retryTimer.cancel();
        this.context = context;
        setRetryEnabled(true);
        retryCount = 0;
        scheduleRetry();
    }

    public synchronized void stop()
    {
        AppLogger.debug("RetryAttempt", "Stop");
        retryTimer.cancel();
        retryCount = 0;
        callback.onStopped();
        setRetryEnabled(false);
    }
}
