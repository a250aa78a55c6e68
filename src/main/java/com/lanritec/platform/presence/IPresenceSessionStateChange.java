package com.lanritec.platform.presence;

/**
 * The change of one presence session's state, as the count of active browser sessions sees it.
 */
public interface IPresenceSessionStateChange {

    /**
     * @return 1 when the session became active, -1 when it stopped being active, 0 otherwise
     */
    int getStateChange();

    /**
     * @return the requestor of the session; empty when not known
     */
    String getRequestorId();
}
