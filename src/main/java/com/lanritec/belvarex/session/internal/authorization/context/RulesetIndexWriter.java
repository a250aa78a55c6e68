/*
 * Keeps the ruleset index table and two in-memory caches in step. Per tenant, a writer notes which
 * list hashes contain each ruleset name and version, and returns copies of those hash sets on
 * request. Writing a list first checks a process-wide set of hashes already known to be written,
 * then queries the table, and only then saves one row per ruleset in a single all-or-none save.
 * Both table paths need the index class to exist and a current thread, and they return quietly
 * when either is missing.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the ruleset index (System-RuleSet-Index): one row per ruleset of a ruleset list, keyed by
 * the list's hash, which rule resolution joins on. Each tenant also keeps in memory which list
 * hashes hold a given ruleset name and version, so that a change to a ruleset version finds the
 * lists it affects.
 */
public class RulesetIndexWriter
{
  protected static final LogHelper oLog = new LogHelper(RulesetIndexWriter.class);

  /**
   * Class whose definition switches the index on; every row and the count query name it.
   */
  private static final String INDEX_CLASS = "System-RuleSet-Index";

  /** One writer per tenant name. */
  private static final ConcurrentHashMap<String, RulesetIndexWriter> gTenantInstances = new ConcurrentHashMap<String, RulesetIndexWriter>();

  /** Tenant hash and list hash ("tenant:hash") of the lists known to be in the index table already. */
  private static final Set<String> gWrittenHashes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** Set once the index class has been found; a failed lookup is repeated on the next call. */
  private static volatile boolean gIndexClassFound = false;

  /** "name:version" to the hashes of the ruleset lists holding that ruleset version. */
  private final ConcurrentHashMap<String, Set<String>> mNameVersionToListHashes = new ConcurrentHashMap<String, Set<String>>();

  private final String mTenantName;

  private RulesetIndexWriter(String aTenantName)
  {
    mTenantName = aTenantName;
  }

  /**
   * @param aTenantName tenant name
   * @return the writer of that tenant, created on first use
   */
  public static RulesetIndexWriter getTenantInstance(String aTenantName)
  {
    // The putIfAbsent step settles races: when two threads create writers for one tenant at once,
    // only the first stored is kept and both return it, so a tenant never has two name-version
    // maps.
    RulesetIndexWriter riw = gTenantInstances.get(aTenantName);
    if (riw == null)
    {
      RulesetIndexWriter created = new RulesetIndexWriter(aTenantName);
      riw = gTenantInstances.putIfAbsent(aTenantName, created);
      if (riw == null)
      {
        riw = created;
      }
    }
    return riw;
  }

  /**
   * @return true when the ruleset index class is defined, so rows can be written and read
   */
  public static boolean isRuleSetIndexActive()
  {
    if (!gIndexClassFound)
    {
      try
      {
        // A null definition and an exception both leave the flag false, so the lookup runs again
        // on every call until it succeeds; after that the flag never returns to false.
        gIndexClassFound = PREngineProvider.getData().getClassMap().getDefOrNull(INDEX_CLASS) != null;
      }
      catch (Exception ex)
      {
        oLog.debug(INDEX_CLASS + " class is not available, the ruleset index is not written");
      }
    }
    return gIndexClassFound;
  }

  /** @return the key of a list hash in the written set: the current requestor's tenant hash and the list hash */
  private static String writtenKey(String aHash)
  {
    PRThread thread = ThreadContainer.get();
    // Keys are scoped by the requestor's tenant hash, so a list hash written for one tenant does
    // not count as written for another.
    String tenant = thread == null || thread.getRequestor() == null ? "" : ((IPRRequestor) thread.getRequestor()).getTenantIDHash();
    return tenant + ":" + aHash;
  }

  private static String key(String aRuleSetName, String aRuleSetVersion)
  {
    // Example: name R1 and version 01-02-03 give the key R1:01-02-03.
    return aRuleSetName + ":" + aRuleSetVersion;
  }

  /**
   * Notes, for the tenant of the current requestor (or the shared tenant), each ruleset version of
   * the list against the list's hash.
   *
   * @param aRuleSetList the ruleset list
   * @param aForCurrentTenant true to note it for the current requestor's tenant, false for the shared tenant
   */
  public static void populateRuleSetNameVersionAndListHashMapForTenant(RulesetList aRuleSetList, boolean aForCurrentTenant)
  {
    if (aRuleSetList == null)
    {
      return;
    }
    // The shared tenant is used unless the caller asks for the current one and a requestor is
    // present; asking for it with no thread or requestor still falls back to the shared tenant.
    String tenantName = TenantIdentifier.oDefaultShared.getTenantName();
    PRThread thread = ThreadContainer.get();
    if (aForCurrentTenant && thread != null && thread.getRequestor() != null)
    {
      tenantName = ((IPRRequestor) thread.getRequestor()).getTenantName();
    }
    RulesetIndexWriter riw = getTenantInstance(tenantName);
    // Every ruleset of the list is noted against the same localized hash, so a list of three
    // rulesets adds this hash to three sets.
    String hash = aRuleSetList.getLocalizedHash();
    for (int i = 0; i < aRuleSetList.size(); i++)
    {
      RuleSetSpecification rss = aRuleSetList.get(i);
      Set<String> hashes = riw.mNameVersionToListHashes.get(key(rss.getName(), rss.getVersionString()));
      if (hashes == null)
      {
        // Sets are concurrent and installed with putIfAbsent, so threads noting lists that share a
        // ruleset version add to one set without locking.
        Set<String> created = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        hashes = riw.mNameVersionToListHashes.putIfAbsent(key(rss.getName(), rss.getVersionString()), created);
        if (hashes == null)
        {
          hashes = created;
        }
      }
      // Adding a hash that is already present changes nothing, so noting the same list twice is
      // harmless.
      hashes.add(hash);
    }
  }

  /**
   * @param aRuleSetName ruleset name
   * @param aRuleSetVersion ruleset version
   * @return the hashes of the lists of this tenant noted as holding that ruleset version
   */
  public Set<String> getRuleSetListHashSet(String aRuleSetName, String aRuleSetVersion)
  {
    Set<String> hashes = mNameVersionToListHashes.get(key(aRuleSetName, aRuleSetVersion));
    if (hashes == null)
    {
      // An unknown name and version yields an empty set rather than null.
      return Collections.emptySet();
    }
    // A copy is returned, so callers may change it freely, and it does not show hashes noted
    // afterwards.
    return new HashSet<String>(hashes);
  }

  /**
   * Writes one index row per ruleset of the list, unless the list's hash is already in the table.
   *
   * @param aRuleSetList the ruleset list, without its personal ruleset
   */
  public static void writeRuleSetListHashToDB(RulesetList aRuleSetList)
  {
    if (aRuleSetList == null || !isRuleSetIndexActive())
    {
      return;
    }
    String hash = aRuleSetList.getLocalizedHash();
    // Checked before any database work, as the cheap path for lists this process has already seen
    // for this tenant.
    if (gWrittenHashes.contains(writtenKey(hash)))
    {
      return;
    }
    PRThread thread = ThreadContainer.get();
    // The thread supplies the database and the requestor; the hash is not marked here, so a later
    // call made with a thread writes it.
    if (thread == null)
    {
      oLog.debug("No thread; the ruleset index for list hash " + hash + " is written later");
      return;
    }
    // Rows already in the table are only remembered, not written again.
    if (isRulesetListInDatabase(hash))
    {
      gWrittenHashes.add(writtenKey(hash));
      return;
    }
    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
    List<StringMap> instances = new ArrayList<StringMap>();
    try
    {
      // Rows carry the requestor's tenant hash, or the shared tenant's when there is no requestor,
      // but the column is filled only in a multi-tenant environment.
      String tenantHash = thread.getRequestor() == null ? TenantIdentifier.oDefaultShared.getTenantHash() : ((IPRRequestor) thread.getRequestor()).getTenantIDHash();
      boolean multiTenant = PREngineProvider.getData().isMultiTenantEnvironment();
      // One timestamp is used for all rows of the list, so they share a creation time.
      String now = PRDateFormat.formatIDT(System.currentTimeMillis());
      for (int i = 0; i < aRuleSetList.size(); i++)
      {
        RuleSetSpecification rss = aRuleSetList.get(i);
        StringMap instance = smFactory.acquire();
        instance.putString("pxObjClass", INDEX_CLASS);
        instance.putString("pxCreateDateTime", now);
        instance.putString("pzRuleSetListHash", hash);
        // Position of the ruleset in the list, counted from 0, so the order of the list can be
        // rebuilt from its rows.
        instance.putString("pzRuleSetIndex", Integer.toString(i));
        instance.putString("pzRuleSetName", rss.getName());
        instance.putString("pzRuleSetVersionMajor", Integer.toString(rss.getMajorVersion()));
        instance.putString("pzRuleSetVersionMinor", Integer.toString(rss.getMinorVersion()));
        instance.putString("pzRuleSetVersionPatch", Integer.toString(rss.getRevision()));
        // The minor-patch key that rule resolution compares, built as the app-centric index does:
        // -1 for an unversioned ruleset, "MM-999" for a major-minor version, "MM-PP" for a full one.
        String version = rss.getVersionString();
        if (rss.getMajorVersion() == -1)
        {
          instance.putString("pzRuleSetVersionMinorPatch", "-1");
        }
        else if (version != null && version.length() == 5)
        {
          // Example: version 01-02 has length 5; characters 3 to 4 are 02, which gives 02-999.
          instance.putString("pzRuleSetVersionMinorPatch", version.substring(3, 5) + "-999");
        }
        else if (version != null && version.length() == 8)
        {
          // Example: version 01-02-03 has length 8, which gives 02-03. A versioned ruleset whose
          // string has any other length gets no minor-patch value at all.
          instance.putString("pzRuleSetVersionMinorPatch", version.substring(3, 8));
        }
        if (multiTenant)
        {
          instance.putString("pzTenantId", tenantHash);
        }
        instances.add(instance);
      }
      // The rows are saved together or not at all. Only a reported success marks the hash as
      // written, so a failed or refused save is tried again on a later call. An empty list is
      // never saved or marked.
      if (!instances.isEmpty() && ((EngineDatabase) thread.getDatabase()).getTransactionalSaver().saveAllOrNone(instances.iterator()))
      {
        gWrittenHashes.add(writtenKey(hash));
      }
    }
    catch (DatabaseException ex)
    {
      // A database error is logged and not thrown, and the hash stays unmarked.
      oLog.error("Exception in writing out the ruleset index for list hash " + hash, ex);
    }
    finally
    {
      // Every map taken from the thread-local factory is given back, whether the save succeeded,
      // failed or threw.
      for (StringMap instance : instances)
      {
        smFactory.release(instance);
      }
    }
  }

  /**
   * @param aRulesetListHash a ruleset list hash
   * @return true when the index table holds rows for that hash
   */
  public static boolean isRulesetListInDatabase(String aRulesetListHash)
  {
    if (aRulesetListHash == null || !isRuleSetIndexActive())
    {
      return false;
    }
    // Only positive results are cached; a hash found missing is queried again on the next call.
    if (gWrittenHashes.contains(writtenKey(aRulesetListHash)))
    {
      return true;
    }
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      // Without a thread there is no database to ask, so the answer is false.
      return false;
    }
    ClipboardPage queryPage = thread.createPage("Code-Pega-List", "RuleSetIndexQueryPage");
    try
    {
      // The hash is passed as a page property that the query refers to, not pasted into the SQL
      // text.
      queryPage.putString("RuleSetListHash", aRulesetListHash);
      StringBuilder select = StringBuilderFactory.acquire(128);
      select.append("select count(*) as \"count\" from {Class:").append(INDEX_CLASS).append("} where ");
      select.append("pzRuleSetListHash = {RuleSetIndexQueryPage.RuleSetListHash}");
      ClipboardPage listPage = thread.createPage("Code-Pega-List", "");
      Database database = thread.getDatabase();
      database.executeRDB(StringBuilderFactory.exchangeForString(select), listPage);
      Iterator<ClipboardProperty> iter = listPage.getProperty("pxResults").iterator();
      // The count is read from the first result row; no rows and a zero count both mean absent.
      boolean present = iter.hasNext() && iter.next().getPageValue().getInteger("count") > 0;
      if (present)
      {
        gWrittenHashes.add(writtenKey(aRulesetListHash));
      }
      return present;
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error in looking up ruleset list hash " + aRulesetListHash + " in the ruleset index", ex);
      // A lookup error is reported as absent, so the writer goes on to try writing the rows.
      return false;
    }
    finally
    {
      // The named query page is removed however the lookup ends, so it does not stay on the
      // thread's clipboard.
      thread.removePage("RuleSetIndexQueryPage");
    }
  }

  @Override
  public String toString()
  {
    return "RulesetIndexWriter[" + mTenantName + ", " + mNameVersionToListHashes.size() + " ruleset versions]";
  }
}
