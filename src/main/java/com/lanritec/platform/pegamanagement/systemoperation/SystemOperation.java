package com.lanritec.platform.pegamanagement.systemoperation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * SystemOperation includes the methods to provide various operations on the Pega Web server
 * </p>
 *
 */
public interface SystemOperation {

    /**
     * Logging
     */
    LogHelper O_LOG = new LogHelper(SystemOperation.class);

    /**
     * The string naming the administration role for observing cluster
     */
    String PZ_CLUSTER_OBSERVER = "pzClusterObserver";

    /**
     * The string naming the administration role for administrating cluster
     */
    String PZ_CLUSTER_ADMINISTRATOR = "pzClusterAdministrator";

    /**
     * The string naming the default class to look for a privilege
     */
    String DEFAULT_PRIVILEGE_CLASS = "@baseclass";

    /**
     * Convenience method for returning the name of the privilege required to operate the web service
     *
     * @return privilege name
     */
    String getPrivilegeName();

    /**
     * Convenience method for returning the name of the privilege required to observe the cluster
     *
     * @return privilege name
     */
    String getClusterPrivilegeName();

    /**
     * Defines if the system operation has to be disabled during upgrade. Default is not to disable.
     *
     * @return boolean to flag whether system operation is enabled during upgrade
     */
    default boolean disableDuringUpgrade() {
        // Operations stay available during upgrade unless an implementation overrides this to
        // return true.
        return false;
    }


    /**
     * Gets the current active requester authorization from java thread context
     *
     * @return PRAuthorization
     * @throws PRRuntimeException if unable to get thread from pega thread container
     */
    static PRAuthorization getAuthorization() {
        // The cast assumes the container holds a PRThread; any other type fails here with a
        // ClassCastException.
        PRThread thread = ThreadContainer.get();
        PRAuthorization auth = null;
        if (null != thread) {
            auth = thread.getAuthorization();
        } else {
            // A missing thread is an error here, unlike
            // getBackgroundProcessControllerForUpgradeApi, which logs and returns null.
            String errorMessage = "Unable to get thread from container";
            O_LOG.error(errorMessage);
            throw new PRRuntimeException(errorMessage);
        }
        return auth;
    }


    /**
     * Convenience method for checking user has the cluster privilege
     *
     * @param authorization user authorization
     * @return if user has the cluster privilege
     */
    default boolean checkClusterPrivilege(PRAuthorization authorization) {
        // Passes the given authorization as is; a null authorization fails inside haveAccess.
        return haveAccess(getClusterPrivilegeName(), authorization);
    }


    /**
     * Convenience method for checking user has the web server privilege
     *
     * @param authorization user authorization
     * @return if user has the web server privilege
     */
    default boolean checkPrivilege(PRAuthorization authorization) {
        return haveAccess(getPrivilegeName(), authorization);
    }

    /**
     * Convenience method for checking user has the cluster privilege
     *
     * @return if user has the cluster privilege
     */
    default boolean checkClusterPrivilege() {
        // Throws PRRuntimeException when no thread is bound, so callers outside a requester
        // context cannot use this overload.
        return haveAccess(getClusterPrivilegeName(), getAuthorization());
    }


    /**
     * Convenience method for checking user has the web server privilege
     *
     * @return if user has the web server privilege
     */
    default boolean checkPrivilege() {
        return haveAccess(getPrivilegeName(), getAuthorization());
    }


    /**
     * Check if the authorized user has requested privilege for the default privilege class
     *
     * @param aPrivilegeName privilege name
     * @param authorization  user authorization
     * @return true if the privilege is granted else false
     */
    static boolean haveAccess(String aPrivilegeName, PRAuthorization authorization) {
        // A blank name denies access instead of throwing, so an implementation returning null or
        // "" from a privilege getter locks everyone out.
        if (StringUtils.isBlank(aPrivilegeName)) {
            String error = "Invalid privilege for api " + aPrivilegeName;
            O_LOG.error(error);
            return false;
        }
        if (O_LOG.isDebugEnabled()) {
            O_LOG.debug("checking privilege " + aPrivilegeName + " with class " + DEFAULT_PRIVILEGE_CLASS);
        }
        // The privilege is always looked up on DEFAULT_PRIVILEGE_CLASS; authorization must be
        // non-null or this throws NullPointerException.
        return authorization.havePrivilege(null, aPrivilegeName, DEFAULT_PRIVILEGE_CLASS, null);
    }

    /**
     * Checks whether the operation is authorized, considering whether it can be disabled during upgrade.
     *
     * @param backgroundProcessControllerForUpgradeAPI api to control background processes
     * @return true if unauthorized and false if authorized
     */
    default boolean isUnAuthorizedDuringUpgrade(BackgroundProcessControllerForUpgradeAPI backgroundProcessControllerForUpgradeAPI) {
        // True only when all three hold: the operation opts in, a controller is available, and the
        // controller reports admin operations disabled. A null controller means the operation is
        // allowed.
        return disableDuringUpgrade() && null != backgroundProcessControllerForUpgradeAPI && backgroundProcessControllerForUpgradeAPI.disableAdminOperations();
    }


    /**
     * Checks whether the operation is authorized, considering whether it can be disabled during upgrade.
     *
     * @return true if unauthorized and false if authorized
     */
    default boolean isUnAuthorizedDuringUpgrade() {
        // No bound thread yields a null controller, so the operation is then treated as
        // authorized.
        return isUnAuthorizedDuringUpgrade(getBackgroundProcessControllerForUpgradeApi());
    }


    /**
     * Gets the BackgroundProcessControllerForUpgradeAPI from the PRThread API
     *
     * @return BackgroundProcessControllerForUpgradeAPI, or null if no thread is available
     *
     */
    static BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeApi() {
        PRThread thread = ThreadContainer.get();
        BackgroundProcessControllerForUpgradeAPI backgroundProcessControllerForUpgradeAPI = null;
        if (null != thread) {
            // The cast assumes the public API object is a PegaAPI.
            backgroundProcessControllerForUpgradeAPI = ((PegaAPI)thread.getPublicAPI()).getBackgroundProcessControllerForUpgradeAPI();
        } else {
            // Only logged, not thrown, so upgrade gating degrades to "allowed" instead of failing
            // the request.
            String errorMessage = "Unable to get thread from container";
            O_LOG.error(errorMessage);
        }
        return backgroundProcessControllerForUpgradeAPI;
    }

}
