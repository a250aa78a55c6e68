/*
 * Checks whether the current requester holds an operation's own privilege or its cluster
 * privilege. Implementers supply only the two privilege names. Each default check sends the chosen
 * name to haveAccess, with either the caller's authorization or the one taken from the thread in
 * ThreadContainer.
 */
package com.lanritec.platform.pegamanagement.systemoperation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import org.apache.commons.lang3.StringUtils;

public interface SystemOperation {

    LogHelper O_LOG = new LogHelper(SystemOperation.class);

    String PZ_CLUSTER_OBSERVER = "pzClusterObserver";
    String PZ_CLUSTER_ADMINISTRATOR = "pzClusterAdministrator";
    String DEFAULT_PRIVILEGE_CLASS = "@baseclass";

    String getPrivilegeName();

    String getClusterPrivilegeName();

    /**
     * Logs and throws PRRuntimeException when no thread is in the container, so the no-argument
     * checks fail with an exception instead of returning false.
     */
    static PRAuthorization getAuthorization() {
        PRThread thread = ThreadContainer.get();
        PRAuthorization auth = null;
        if (thread != null) {
            auth = thread.getAuthorization();
            return auth;
        }

        String errorMessage = "Unable to get thread from container";
        O_LOG.error(errorMessage);
        throw new PRRuntimeException(errorMessage);
    }

    default boolean checkClusterPrivilege(PRAuthorization authorization) {
        return haveAccess(getClusterPrivilegeName(), authorization);
    }

    default boolean checkPrivilege(PRAuthorization authorization) {
        return haveAccess(getPrivilegeName(), authorization);
    }

    default boolean checkClusterPrivilege() {
        return haveAccess(getClusterPrivilegeName(), getAuthorization());
    }

    default boolean checkPrivilege() {
        return haveAccess(getPrivilegeName(), getAuthorization());
    }

    /**
     * A blank or null name is logged and denied, so an empty name never grants access. Once the
     * name passes, authorization must be non-null.
     */
    static boolean haveAccess(String privilegeName, PRAuthorization authorization) {
        if (StringUtils.isBlank(privilegeName)) {
            String error = "Invalid privilege for api " + privilegeName;
            O_LOG.error(error);
            return false;
        }

        if (O_LOG.isDebugEnabled()) {
            O_LOG.debug("checking privilege " + privilegeName + " with class " + DEFAULT_PRIVILEGE_CLASS);
        }

        // The privilege is always looked up against the fixed base class, with the first and last
        // arguments null.
        return authorization.havePrivilege(null, privilegeName, DEFAULT_PRIVILEGE_CLASS, null);
    }
}
