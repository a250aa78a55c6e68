package com.lanritec.platform.pegamanagement.systemoperation;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface that exposes APIs to carry out Authorization for System Operation Rules.
 * 
 */
public interface ISystemOperationsAuthorizationHelper {
    /**
     * Interface constants are implicitly public static final.
     */
    String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
    /**
     * The value comes from the register call and is set once, when this interface is first
     * initialized.
     */
    String VERSION = ModuleVersion.register("$Id: ISystemOperationsAuthorizationHelper.java 0 2019-10-10 14:59:58Z - $");

    /**
     * Checks the authorization for system operation rules.
     */
    boolean hasAccessToSystemOperation(final String ruleIARepoSnapshotJsonList, final String ruleIARequestorJsonList);
}
