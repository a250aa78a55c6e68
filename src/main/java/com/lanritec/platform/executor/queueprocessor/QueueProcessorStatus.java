/*
 * Queue processor states, each carrying a display name, whether it counts as running, and whether
 * it may move to running. fromName maps a display name back to its constant.
 */
package com.lanritec.platform.executor.queueprocessor;

public enum QueueProcessorStatus
{

    // @formatter:off
    DISABLED("Disabled", false, false), 
    RUNNING("Running", true, false), 
    NOT_RUNNING("Not running", false, true), 
    FAILED("Failed", false, true),     
    /**
     * Only NOT_RUNNING and FAILED allow a transition to running; RUNNING, DISABLED and
     * INCONSISTENT do not.
     */
    INCONSISTENT("-", false, false);
    // @formatter:on

    String name;

    boolean isRunning;

    boolean allowTransitionToRunning;

    QueueProcessorStatus(final String name, final boolean isRunning, final boolean allowTransitionToRunning)
    {
        this.name = name;
        this.isRunning = isRunning;
        this.allowTransitionToRunning = allowTransitionToRunning;
    }

    public String getName()
    {
        return name;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public boolean allowTransitionToRunning()
    {
        return allowTransitionToRunning;
    }

    /**
     * Matches the exact, case-sensitive display name rather than the constant name: "Not running"
     * gives NOT_RUNNING, while "NOT_RUNNING", an unknown name or null returns null.
     */
    public static QueueProcessorStatus fromName(String status)
    {
        if (status != null)
        {
            for (QueueProcessorStatus qpStatus : QueueProcessorStatus.values())
            {
                if (qpStatus.getName().equals(status))
                {
                    return qpStatus;
                }
            }
        }
        return null;
    }
}
