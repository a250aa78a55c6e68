package com.lanritec.platform.executionengine.vtable.dependency.internal;

import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Supporting interface through which the dependency tracker reaches the
 * virtual table for state token handling.
 * 
 * 
 */
public interface VirtualTableForStateToken
{
    /**
     * Invalidates a virtual table because a state token changed.
     * 
     * @param aKey
     *            a key the table cache contains
     * @param aCandidate
     * @param aClazz
     *            the Java class of the EA
     */
    void invalidateDueToStateTokenChange(VirtualRuleKey aKey, VirtualTableCandidate aCandidate,
            Class<GeneratedJava> aClazz);

    /**
     * Handle state token verification. If successful it must return an
     * up-to-date {@link VirtualRuleKeyStateToken}.
     * 
     * @param aThread
     *            the current thread
     * @param aTokenData
     * @param aChecksum
     * @return the up-to-date token, or <tt>null</tt> if the token is stale
     */
    VirtualRuleKeyStateToken verifyStateToken(IPRThread aThread, StringMap aTokenData, int aChecksum);
}
