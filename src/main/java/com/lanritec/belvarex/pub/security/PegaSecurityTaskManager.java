package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * Interface for accessing, approving and unapproving security tasks in Dev Studio
 */

public interface PegaSecurityTaskManager {

    /**
     * This method returns Security Analysis report for the security task requested.
     *
     * @param enumValue SecurityAnalysisTasks value for which security recommendations are needed
     * @param publicAPI   Access to public Pega Platform interfaces.
     * @return SecurityAnalysisReport containing recommended DSS settings and other current settings for the task as HashMaps
     */
    public SecurityAnalysisReport getCurrentSecurityTaskDetails(SecurityAnalysisTasks enumValue, PublicAPI publicAPI);

    /**
     * This method returns Security Analysis report for the security task requested.
     *
     * @param enumValue SecurityAnalysisTasks value for which security recommendations are needed
     * @param publicAPI   Access to public Pega Platform interfaces.
     * @return HashMap of DSS settings with key as DSS name and value as DSS value
     */
    public Map<String, String> getRecommendedSettings(SecurityAnalysisTasks enumValue, PublicAPI publicAPI);

    /**
     * This method sets the security settings as recommended by Pega.
     *
     * @param eValue    value of "SecurityAnalysisTasks" enum
     * @param publicAPI Access to public Pega Platform interfaces.
     * @return true if the recommended settings were applied successfully, else false.
     */
    public boolean setRecommendedSettings(SecurityAnalysisTasks eValue, PublicAPI publicAPI);

    /**
     * This method approves a security task which has been marked as not recommended
     * Note - The task should not be "Approved" beforehand, this will be checked internally
     * @param eValue SecurityAnalysisTasks value for which approval is needed
     * @param publicAPI   Access to public Pega Platform interfaces.
     * @return True if audit field is updated successfully, else false.
     */
    public boolean approveTask(SecurityAnalysisTasks eValue, PublicAPI publicAPI);

    /**
     * This method un-approves a security task which has been marked as not recommended
     * Note - The task should not be in an un-approved state beforehand, this will be checked internally
     * @param eValue SecurityAnalysisTasks value for which unapproval is needed
     * @param publicAPI Access to public Pega Platform interfaces.
     * @return True if audit field is updated successfully, else false.
     */
    public boolean unApproveTask(SecurityAnalysisTasks eValue, PublicAPI publicAPI);

    /**
     * This method will get you approval id or comment for input security task enum and version.
     * @param publicAPI PublicAPI instance to access required APIs for property validation.
     * @param securityAnalysisTaskKey String value for which approvalID or comment value has to be fetched.
     * @param rulesetVersionNumber String value aaccording to which data needs to be fetched.
     * @param resultPropertyValue String value based on which response is returned.
     * @return String value of audit record field requested for given SecurityAnalysisTaskKey.
     */
    public String getApprovalStatus(PublicAPI publicAPI, String securityAnalysisTaskKey, String rulesetVersionNumber,int resultPropertyValue);

    /** This method updates the security tasks information in the Audit report record.
     * @param publicAPI  Access to public Pega Platform interfaces.
     * @return true if security field is updated successfully, else false.
     */
    public boolean updateSecurityTaskStatusInAuditRecord(PublicAPI publicAPI);
    
    
    /** This method is to UNAPPROVE all the security task which
     * are currently APPROVE for audit purposes.
     * @param publicAPI  Access to public Pega Platform interfaces.
     * @return true if security field is updated for all security tasks successfully, else false.
     *          false if audit reocrd not found.
     */
    public boolean unApproveAllSecurityTask(PublicAPI publicAPI);
    
    
    

}
