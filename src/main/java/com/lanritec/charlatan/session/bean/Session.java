/*
 * Holds a client's session as a mutable record: the constructor fixes the start time and counts it
 * as the first sighting, callers then set the id and timeout and move the last-seen time forward,
 * and isExpired compares that time plus the timeout with a given clock value.
 */
package com.lanritec.charlatan.session.bean;

/**
 * A client's session: when it started, its id, how long (milliseconds) it may go unseen before it
 * expires and when it was last seen.
 */
public class Session {

    private final long startTime;
    private long sessionId;
    private int timeout;
    private long lastTimeSeen;

    public Session(long startTime) {
        this.startTime = startTime;
        this.lastTimeSeen = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getLastTimeSeen() {
        return lastTimeSeen;
    }

    public void setLastTimeSeen(long lastTimeSeen) {
        this.lastTimeSeen = lastTimeSeen;
    }

    /**
     * Whether the session went unseen longer than its timeout at the given time.
     */
    public boolean isExpired(long now) {
        // Expiry needs the clock to be strictly later: last seen 1000 with timeout 500 is still
        // live at 1500 and expired at 1501.
        return lastTimeSeen + timeout < now;
    }

    @Override
    public String toString() {
        return "Session{id=0x" + Long.toHexString(sessionId) + ", timeout=" + timeout + ", lastTimeSeen=" + lastTimeSeen + '}';
    }
}
