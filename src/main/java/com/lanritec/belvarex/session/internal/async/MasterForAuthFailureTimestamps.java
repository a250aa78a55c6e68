/*
 * Prunes this node's authentication failure timestamps in place, leaving each user's list object
 * where it is. The age limit comes from getExpirySeconds(), and each entry is compared with the
 * current timestamp. The map's lock is taken first and then each list's lock, so logins that
 * synchronize on the same objects cannot change them while entries are being removed. On the web
 * tier the agent constructor leaves the task id unset.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Master task that drops, on this node, the authentication failure timestamps older than the
 * period that the lockout policy counts (authPolicy/delay/expireTimestamps, seconds). A user's
 * list stays in place even when emptied, since a login may already hold it to add a failure.
 * The agent schedules it; the lockout policy also runs it at once.
 */
public class MasterForAuthFailureTimestamps
        extends PRTimerTask
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** The period, in seconds, that the lockout policy counts when the setting is missing. */
    private static final long DEFAULT_EXPIRY_SECONDS = 3600L;

    public MasterForAuthFailureTimestamps()
    {
    }

    MasterForAuthFailureTimestamps(Agent aAgent, PRTimer aTimer)
    {
        super(aTimer);
        if (!PRSessionProvider.bWebTier) {
            this.setId(true, "MasterForAuthFailureTimestamps", "0", 0L, aAgent.getNodeID());
        }
    }

    @Override
    public void run()
    {
        // The limit is read on every run, so a change to the setting applies from the next run on.
        long expirySeconds = getExpirySeconds();
        PRDateTimeUtils dateTimeUtils = PREngineProvider.getExec().getDateTimeUtils();
        String now = dateTimeUtils.getCurrentTimeStamp();
        Map timestampsByUser = PREngineProvider.getSession().static_PRNodeImpl().getAuthFailureTimestamps();
        // A node without the map has nothing to prune.
        if (timestampsByUser == null) {
            return;
        }
        synchronized (timestampsByUser) {
            Iterator users = timestampsByUser.values().iterator();
            while (users.hasNext()) {
                List timestamps = (List) users.next();
                synchronized (timestamps) {
                    Iterator it = timestamps.iterator();
                    while (it.hasNext()) {
                        // Only a difference strictly above the limit removes an entry: with 3600
                        // seconds, an entry 3601 seconds old goes and one exactly 3600 seconds old
                        // stays.
                        if (dateTimeUtils.dateTimeDifference((String) it.next(), now, "s") > expirySeconds) {
                            it.remove();
                        }
                    }
                }
            }
        }
        Agent.oLog.debug("MasterForAuthFailureTimestamps removed expired authentication failure timestamps.");
    }

    private long getExpirySeconds()
    {
        // The value is not trimmed, so one with surrounding spaces fails to parse and falls back
        // to 3600.
        String value = PREngineProvider.getExec().getSettings().getSetting("authPolicy/delay/expireTimestamps", String.valueOf(DEFAULT_EXPIRY_SECONDS));
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            Agent.oLog.warn("Unable to convert authPolicy/delay/expireTimestamps value " + value + " to long. Hence, using the default value, " + DEFAULT_EXPIRY_SECONDS);
            return DEFAULT_EXPIRY_SECONDS;
        }
    }
}
