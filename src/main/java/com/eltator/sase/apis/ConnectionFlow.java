/*
 * Holds the current connection step as a State and pushes every change to registered listeners.
 * The query methods group states into in-progress and stopping sets.
 */
package com.eltator.sase.apis;

import java.util.ArrayList;
import java.util.List;

public class ConnectionFlow
{
    List<StateListener> listeners = new ArrayList<>();
    private State state = State.NOT_STARTED;

    public State getState()
    {
        return state;
    }

    public boolean isAuthFailed()
    {
        return (getState() == State.AUTH_FAILED);
    }

    public boolean isStopping()
    {
        // AUTH_FAILED counts as stopping, so isStopping and isAuthFailed overlap for that state.
        return (getState() == ConnectionFlow.State.AUTH_FAILED || getState() == ConnectionFlow.State.DISCONNECTING);
    }

    public boolean isInProgress()
    {
        return (getState() == State.STARTED || getState() == State.RUNNING || getState() == State.PREPARE_VPN || getState() == State.DISCONNECTING);
    }
    /**
     * Listeners run synchronously on the caller's thread in the order they were added, even when
     * the new state equals the old one.
     */
    public void setState(State state)
    {
        this.state = state;
        for (StateListener listener : listeners)
        {
            listener.onStateChanged(state);
        }
    }

    public interface StateListener {
        public void onStateChanged(State state);
    }

    public void addListener(StateListener listener)
    {
        listeners.add(listener);
    }
     public   enum State{
        NOT_STARTED,STARTED,COMPLETED,RUNNING,FAILED,AUTH_FAILED,PREPARE_VPN,DISCONNECTING,TRUSTED_NETWORK,ALLOW_DISCONNECT,
         BLOCK_COMPLETED
    }
}
