/*
 * Keeps, per tenant and per class, the client data policy pages read from the database, so
 * repeated lookups skip the query. getPolicies resolves the requestor's tenant and finds or
 * creates that tenant's map. On a miss it reads the policies through readPolicies and stores the
 * list as unmodifiable; getAllPolicies and getPolicyOfClass both go through it. noteChange and
 * pulseChange drop a tenant's map so that the next lookup reads again. A single shared instance
 * holds the state, and its maps are concurrent so lookups and flushes can run on different
 * threads.
 */
package com.lanritec.belvarex.session.internal.security.cbac;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Per tenant cache of the client based access policies (Rule-Access-Clientdata): for a class, the
 * policies that resolve on it (its own and those of its ancestors), as the policy rules list them
 * (pyClassName, pyPurpose, pyIdentityInfo, pyDataInfo, pyCustomActivities).  A changed policy, or
 * a changed property encryption policy (Rule-Access-Policy of action PropEncrpt), drops the
 * tenant's entries, since the classes it affects include descendants.
 */
public class ClientBasedAccessPolicyCache
{
  private static final String VERSION = ModuleVersion.register("$Id: ClientBasedAccessPolicyCache.java $");
  private static final LogHelper oLog = new LogHelper(ClientBasedAccessPolicyCache.class);

  private static final ClientBasedAccessPolicyCache gInstance = new ClientBasedAccessPolicyCache();

  /**
   * Maps the tenant name to a map keyed by upper-cased class name, or "*" for all classes, holding
   * the policies read for that key. Every caller of the tenant shares the stored lists, which is
   * why they are unmodifiable.
   */
  private final ConcurrentMap<String, ConcurrentMap<String, List<ClipboardPage>>> mPolicies = new ConcurrentHashMap<String, ConcurrentMap<String, List<ClipboardPage>>>();

  public static ClientBasedAccessPolicyCache getInstance()
  {
    return gInstance;
  }

  /** @return the client data policies of every class */
  public List<ClipboardPage> getAllPolicies(PublicAPI tools) throws DatabaseException
  {
    return getPolicies(tools, null);
  }

  /** @return the client data policies resolved on the class, read once per tenant and class */
  public List<ClipboardPage> getPolicies(PublicAPI tools, String aClassName) throws DatabaseException
  {
    String tenant = ((IPRRequestor) tools.getRequestor()).getTenantName();
    // Null and blank tenant names fold into one key, so requestors without a tenant share one set
    // of entries.
    tenant = StringUtils.isBlank(tenant) ? "" : tenant;
    ConcurrentMap<String, List<ClipboardPage>> tenantPolicies = mPolicies.get(tenant);
    if (tenantPolicies == null)
    {
      ConcurrentMap<String, List<ClipboardPage>> created = new ConcurrentHashMap<String, List<ClipboardPage>>();
      // putIfAbsent settles two threads that create the tenant map at once: the loser gets back
      // the winner's map and drops its own, so both write into the same map.
      tenantPolicies = mPolicies.putIfAbsent(tenant, created);
      if (tenantPolicies == null)
      {
        tenantPolicies = created;
      }
    }
    // Upper-casing makes lookups ignore case, so "Data-X" and "DATA-X" share one entry; a null
    // class, meaning every class, is keyed as "*".
    String key = aClassName == null ? "*" : aClassName.toUpperCase();
    List<ClipboardPage> policies = tenantPolicies.get(key);
    if (policies == null)
    {
      // On a miss the policies are read from the database; if two threads miss at once, both read
      // and the later put replaces the earlier.
      policies = readPolicies(tools, aClassName);
      tenantPolicies.put(key, policies);
    }
    return policies;
  }

  /** @return the policy of the class itself, or null */
  public ClipboardPage getPolicyOfClass(PublicAPI tools, String aClassName) throws DatabaseException
  {
    // The resolved list also holds ancestors' policies, so the first policy whose pyClassName
    // equals the class, ignoring case, is the one returned.
    for (ClipboardPage policy : getPolicies(tools, aClassName))
    {
      if (aClassName.equalsIgnoreCase(policy.getString("pyClassName")))
      {
        return policy;
      }
    }
    return null;
  }

  private List<ClipboardPage> readPolicies(PublicAPI tools, String aClassName) throws DatabaseException
  {
    // Builds a list page that carries the query settings and prepared values, runs the query into
    // it, then copies the pxResults pages out.
    ClipboardPage listPage = tools.createPage("Code-Pega-List", "cbacPolicyCacheList");
    listPage.putString("pyRuleResolveResults", "true");
    listPage.putString("pyMaxRecords", "0");
    listPage.putString(".pyPreparedValues(1)", "Rule-Access-Clientdata");
    listPage.putString(".pyPreparedValues(2)", "%@%");
    // Without a class no resolve class is set; getAllPolicies reads this way.
    if (aClassName != null)
    {
      listPage.putString(".pyResolveOnClass", aClassName);
    }
    // The class and ruleset filters reach the statement as prepared values referenced from the
    // list page by name.
    tools.getDatabase().executeRDB("select * from {CLASS:Rule-Access-Clientdata} where pxObjClass = {cbacPolicyCacheList.pyPreparedValues(1)}"
        + " AND pyRuleSet NOT LIKE {cbacPolicyCacheList.pyPreparedValues(2)}", listPage);
    List<ClipboardPage> policies = new ArrayList<ClipboardPage>();
    ClipboardProperty results = listPage.getIfPresent("pxResults");
    if (results != null)
    {
      Iterator<ClipboardProperty> it = results.iterator();
      while (it.hasNext())
      {
        policies.add(it.next().getPageValue());
      }
    }
    // Removing the list page keeps repeated reads from leaving named pages behind on the
    // clipboard.
    listPage.removeFromClipboard();
    return Collections.unmodifiableList(policies);
  }

  /** A policy changed on this node. */
  public void noteChange(ClipboardPage aKeys, IPRThread aThread)
  {
    // Whatever policy changed, the whole tenant map is dropped rather than the one class.
    flushTenant(aThread);
  }

  /** A policy changed on another node. */
  public void pulseChange(StringMap aKeys, IPRThread aThread)
  {
    flushTenant(aThread);
  }

  private void flushTenant(IPRThread aThread)
  {
    // Without a thread, or when the requestor has no tenant name, every tenant is cleared;
    // otherwise only that tenant is removed, and the next getPolicies creates its map again.
    String tenant = aThread == null ? null : aThread.getRequestor().getTenantName();
    if (tenant == null)
    {
      mPolicies.clear();
    }
    else
    {
      mPolicies.remove(tenant);
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Client based access policies flushed for tenant " + tenant);
    }
  }
}
