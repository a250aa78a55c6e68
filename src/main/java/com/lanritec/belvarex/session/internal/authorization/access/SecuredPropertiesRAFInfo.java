/*
 * Plain holder of two strings, written by the setters and read by the getters with no checks; both
 * stay null until set.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.pub.security.ISecuredPropertiesRAFInfo;

/*
 * Holds the policy that secures a property and the report function (RAF) signature that masks it
 * in SQL.
 */
public class SecuredPropertiesRAFInfo implements ISecuredPropertiesRAFInfo
{
    /**
     * Neither field is final, so one instance can be filled again.
     */
    private String policyName;
    private String rafSignature;

    public String getPolicyName()
    {
        return policyName;
    }

    public void setPolicyName(final String policyName)
    {
        this.policyName = policyName;
    }

    public String getRAFSignature()
    {
        return rafSignature;
    }

    public void setRAFSignature(final String rafSignature)
    {
        this.rafSignature = rafSignature;
    }
}
