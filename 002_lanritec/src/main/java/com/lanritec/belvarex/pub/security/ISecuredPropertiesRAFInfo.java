/*
 * Holds a policy name and a RAF signature as two string get/set pairs, and registers its version
 * string through ModuleVersion.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ISecuredPropertiesRAFInfo
{
    final String VERSION = ModuleVersion.register("$Id: ISecuredPropertiesRAFInfo.java 0 " + "2019-10-10 14:59:56Z" + " - $");
    public String getPolicyName();
    public void setPolicyName( String policyName );
    public String getRAFSignature();
    public void setRAFSignature(String rafSignature);
}
