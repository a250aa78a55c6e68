package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface is used by the Explorer page in PRPC administration area.
 * It provides a way to obtain Execute Right info per role present in Operator List
 */
public interface IExecuteRightInfo
{
    /**
     * Registered when the interface is first initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IExecuteRightInfo.java 69724 2013-09-24 19:19:02Z dev05 $");
    /**
     * Get the Role Execute Right info for a particular role (ReportRequestor, ComponentDesigner, 
     * PortalDesigner, OperatorProfile)
     * @param roleName This is the name of the role for which the Explorer 
     * settings need to be retrieved.
     * @return IRoleAccessRightInfo instance of the role with the provided roleName
     */
    public IRoleAccessRightInfo getRoleExecuteRightInfo(String roleName);
     /**
     * Adds all the individual Role AccessRights until one encounters a "No"
     * in the process, gets these combined ExecuteRights into and create an 
     * instance of a consolidated IRoleExecuteRightInfo. It returns 
     * this instance to the caller. 
     * @return IRoleAccessRightInfo Consolidated role Explorer Settings as an 
     * instance of IRoleAccessRightInfo.
     */
    public IRoleAccessRightInfo getConsolidatedRoleExecuteRightInfo();

}
