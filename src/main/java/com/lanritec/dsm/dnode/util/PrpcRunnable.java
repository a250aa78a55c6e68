/*
 * Wraps a unit of work so that, before it runs, the current thread's requestor is authenticated as
 * an optional user and switched to an optional access group. execute calls authenticate and then
 * the subclass's run; fromRunnable adapts a plain Runnable. When neither identity is given no
 * switch happens and the work runs in the existing context.
 */
package com.lanritec.dsm.dnode.util;

import com.lanritec.dsm.dnode.impl.prpc.PrpcThreadFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrpcRunnable<T> {

    private static final Logger log = LoggerFactory.getLogger(PrpcRunnable.class);

    private final String userId;
    private final String accessGroup;

    protected PrpcRunnable(String userId, String accessGroup) {
        this.userId = userId;
        this.accessGroup = accessGroup;
    }

    protected PrpcRunnable() {
        this.userId = null;
        this.accessGroup = null;
    }

    public static PrpcRunnable<Void> fromRunnable(Runnable runnable) {
        return fromRunnable(runnable, null, null);
    }

    public static PrpcRunnable<Void> fromRunnable(Runnable runnable, String userId, String accessGroup) {
        return new PrpcRunnable<Void>(userId, accessGroup) {
            @Override
            public Void run(PublicAPI tools) throws Exception {
                runnable.run();
                return null;
            }
        };
    }

    /**
     * Final so authentication always happens before run and subclasses cannot skip it.
     */
    public final T execute(PublicAPI tools) throws Exception {
        authenticate();
        return run(tools);
    }

    public abstract T run(PublicAPI tools) throws Exception;

    /**
     * Overridable hook for the message reported for a failed run; by default the exception's own
     * message.
     */
    public String exceptionMessage(Exception e) {
        return e.getMessage();
    }

    /**
     * True only for a non-blank access group; a null or whitespace-only group gives false.
     */
    public boolean runOnAccessGroupContext() {
        return !StringUtils.isBlank(accessGroup);
    }

    protected void authenticate() throws PRException {
        //if there is no user context to switch to, just run on current thread
        if (userId != null || accessGroup != null) {
            try {
                //only support authentication of the current thread
                IPRRequestor requestor = (IPRRequestor)ThreadContainer.get().getRequestor();
                authenticateUser(requestor);
                authenticateAccessGroup(requestor);
            } catch (Throwable e) {
                // Any failure, including unchecked errors, is reported as an
                // unauthenticated-thread exception carrying both identities.
                throw new PrpcThreadFactory.UnauthenticatedThreadException(accessGroup, userId, e);
            }
        }
    }

    private void authenticateUser(IPRRequestor requestor) {
        if (StringUtils.isNotBlank(userId)) {
            IAuthentication authentication = requestor.getAuthentication();
            // Forces authentication for the given user ID on the current requestor.
            authentication.forceAuthentication(userId, true);
            log.debug("Authenticated as user [{}]", userId);
        }
    }

    private void authenticateAccessGroup(IPRRequestor requestor) throws PRException {
        PRThread thread = requestor.getThread();
        String currentAccessGroup = thread.getThreadPage().getStringIfPresent("pxCurrentAccessGroup");
        // Skipped when the thread page already reports the same current access group, so no
        // replacement or data transform runs twice.
        if (StringUtils.isNotBlank(accessGroup) && !accessGroup.equals(currentAccessGroup)) {
            IAuthorization authorization = requestor.getAuthorization();
            authorization.replaceAccessGroup(thread, accessGroup);
            if (!requestor.getAuthentication().isAuthenticated()) {
                // An unauthenticated requestor gets only this one group as available and is marked
                // authenticated and as an agent so it can act in that group.
                authorization.setAvailableAccessGroups(Arrays.asList(accessGroup), accessGroup);
                requestor.getAuthentication().setUserAuthenticated(true);
                requestor.setIsAgent(true);
            }
            //apply application properties data transform to initialize *Prop* values
            ((IAuthorization)thread.getAuthorization())
                    .getContext()
                    .applyApplicationProperties((IPRThread)thread, false);

        }
    }
}
