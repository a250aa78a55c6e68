package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.authorization.ContextConfigTuple;
import com.lanritec.belvarex.session.external.authorization.IContextMap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context strings of URLs: each access group of a tenant is named in URLs by a short string
 * ending in '*' (Authorization recognizes such names by the '*'), and the string leads back to
 * the access group and tenant. The string is derived from the access group and tenant name
 * (URL-safe Base64 of their SHA-256, 16 characters), so every node gives the same one; a string
 * leads back once this node has made it.
 */
public final class ContextMap implements IContextMap
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final int CONTEXT_LENGTH = 16;
  private static final ContextMap gInstance = new ContextMap();

  private final Map<String, ContextConfigTuple> mByContext = new ConcurrentHashMap<String, ContextConfigTuple>();

  private ContextMap()
  {
  }

  public static ContextMap getInstance()
  {
    return gInstance;
  }

  /**
   * The context string of an access group of a tenant (the shared tenant when none is given).
   */
  @Override
  public String getString(String aAccessGroup, TenantIdentifier aTenantID)
  {
    String tenantName = (aTenantID == null ? TenantIdentifier.oDefaultShared : aTenantID).getTenantName();
    String context = contextOf(aAccessGroup, tenantName);
    mByContext.putIfAbsent(context, new ContextConfigTuple(aAccessGroup, tenantName));
    return context;
  }

  /**
   * The access group and tenant a context string names, or null for one this node did not make.
   */
  @Override
  public ContextConfigTuple getContextConfig(String aContext)
  {
    return (aContext == null) ? null : mByContext.get(aContext);
  }

  private static String contextOf(String aAccessGroup, String aTenantName)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((aTenantName + "\u0000" + aAccessGroup).getBytes(StandardCharsets.UTF_8));
      String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
      return encoded.substring(0, CONTEXT_LENGTH) + "*";
    }
    catch (NoSuchAlgorithmException e)
    {
      // Every Java platform has SHA-256.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, ContextConfigTuple> entry : new TreeMap<String, ContextConfigTuple>(mByContext).entrySet())
    {
      sb.append(entry.getKey()).append(" -> ").append(entry.getValue().getAccessGroup())
        .append(" (").append(entry.getValue().getTenantID()).append(")\n");
    }
    return sb.toString();
  }
}
