/*
 * Tenant identity keyed by tenant name, carrying both the name and a hash of it. The one-argument
 * constructor rejects a null or empty name and derives the hash through the engine's crypto
 * utilities. The two-argument constructor takes both values as given.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSecurityException;

public final class TenantIdentifier        
  extends RulesetListMetadata
{
  private static final String VERSION = ModuleVersion.register("$Id: TenantIdentifier.java 118898 2015-01-04 20:36:34Z DevUserEight $");

  /**
   * Built with the one-argument constructor, so its hash is the literal "shared" and no digest is
   * computed.
   */
  public static final TenantIdentifier oDefaultShared = new TenantIdentifier("shared");
  
  private final String mTenantID;
  private final String mTenantIDHashed;
  
  public TenantIdentifier(String aTenantName)
  {
    super(aTenantName);
    if ((aTenantName == null) || (aTenantName.length() == 0)) {
      throw new PRSecurityException("Tenant was not specified for TenantIdentifier");
    }
    mTenantID = aTenantName;
    // "shared" in any letter case keeps "shared" as its hash; any other name goes through the
    // one-argument digestString.
    mTenantIDHashed = (mTenantID.equalsIgnoreCase("shared") ? "shared" : PREngineProvider.getExec().getPRCryptoUtils().digestString(aTenantName));
  }
  
  /**
   * Uses the given hash directly, without calling the engine.
   */
  public TenantIdentifier(String aTenantName, String aTenantHash)
  {
    super(aTenantName);
    mTenantID = aTenantName;
    mTenantIDHashed = aTenantHash;
  }
  
  public final String getTenantName()
  {
    return mTenantID;
  }
  
  public final String getTenantHash()
  {
    return mTenantIDHashed;
  }
}
