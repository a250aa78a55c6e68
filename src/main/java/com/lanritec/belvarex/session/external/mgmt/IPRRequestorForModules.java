package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.pub.context.PRNode;

/**
 * Interface incapsulate all request APIs which can/should be used by modules
 *
 */
public interface IPRRequestorForModules {
    
    /**
     * Minimal set of requestor operations for module code, kept narrow so modules need not depend
     * on IPRRequestor itself.
     */
    String getTenantName();
    
    String getId();
    
    PRNode getNode();
    
    TenantIdentifier getTenantIdentifier();
    
    /**
     * Hashed form of the tenant identifier, for places where a short or non-readable tenant key is
     * needed.
     */
    String getTenantIDHash();

}
