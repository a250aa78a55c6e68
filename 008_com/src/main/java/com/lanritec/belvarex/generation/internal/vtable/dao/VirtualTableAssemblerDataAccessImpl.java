/*
 * Persists and looks up compiled assembly class names for virtual table rules in a database cache
 * table, and deletes those cache entries per rule. lookupClassName runs a generic cross-tenant
 * query for a candidate and aspect. saveAssemblyToCache turns a successful compilation result plus
 * rule data into a cache-entry page and hands it to save, while deleteCacheForRule delegates to a
 * deleter keyed by rule handle. All three share the config and table locator given at
 * construction, and save and delete do nothing when the locator reports no cache class. Database
 * failures during lookup and save are logged rather than thrown, while delete lets them propagate.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.generation.internal.vtable.dao.impl.CacheEntryDeleter;
import com.lanritec.belvarex.generation.internal.vtable.dao.impl.LookupClassNameQuery;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.asm.CacheDataToClassNameMapper;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableAssemblerDataAccess;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryFactory;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Concrete implementation for the {@link VirtualTableAssemblerDataAccess} interface.
 *
 */
public class VirtualTableAssemblerDataAccessImpl implements VirtualTableAssemblerDataAccess {
  private static final String VERSION = ModuleVersion.register("$Id: VirtualTableAssemblerDataAccessImpl.java $");

  private static final LogHelper oLog = new LogHelper(VirtualTableAssemblerDataAccessImpl.class);
  private static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

  final VirtualTableConfig                 mConfig;
  final VirtualTableDbTableLocator         mDbTableLocator;
  final RuleSpecificQueryFactory           mRuleSpecificQueryFactory;

  /**
   * Construct an instance of the DAO.
   * @param aConfig Configuration for the accessor
   * @param aDbTableLocator Locator for virtual table DB tables
   */
  public VirtualTableAssemblerDataAccessImpl(VirtualTableConfig aConfig, VirtualTableDbTableLocator aDbTableLocator, RuleSpecificQueryFactory ruleSpecificQueryFactory) {
    mConfig = aConfig;
    mDbTableLocator = aDbTableLocator;
    mRuleSpecificQueryFactory = ruleSpecificQueryFactory;
  }

  @Override
  public String lookupClassName(IPRThread aOnThread, VirtualTableCandidate aCandidate, String aAspect) {
    String className = null;
    try {

      // The template is requested with a null class and cross-tenant set to true, and that same
      // template drives the lookup query built next.
      RuleSpecificQueryTemplate genericQueryFactory = mRuleSpecificQueryFactory.getConcreteQuery(null, true, mConfig, mDbTableLocator);
      LookupClassNameQuery<String> lookup = new LookupClassNameQuery<>(mConfig, mDbTableLocator, new CacheDataToClassNameMapper(), aCandidate, aAspect, genericQueryFactory);
      className = lookup.query(aOnThread);
    }
    catch (DatabaseException e) {
      // On a database error the failure is logged and null is returned to the caller.
      oLog.error("Error while looking up class name for " + aCandidate, e);
    }
    return className;
  }

  @Override
  public boolean saveAssemblyToCache(IPRThread aThread, StringMap aRule, String aAspect, JavaCompilationResults aResults) {
    boolean success = false;
    // Only a compilation whose status is SUCCESS is cached; any other result returns false without
    // touching the database.
    if (aResults.is("SUCCESS")) {
      String handle = aRule.getString("pzInsKey");
      String className = aResults.getClassName();
      // The checksum comes from the rule's own pzChecksum value, normalised by
      // extractChecksumFromBlob so it is never 0.
      int checksum = extractChecksumFromBlob(aRule);

      boolean isRuleInSharedTenant = isRuleInSharedTenant(aRule);
      success = save(aThread, handle, aAspect, className, checksum, isRuleInSharedTenant);
    }
    return success;
  }

  boolean save(IPRThread aThread, String aRuleInsKey, String aAspect, String aClassName, int aRuleChecksum, boolean aIsRuleInSharedTenant) {
    boolean success = false;
    // Without a cache class nothing is written and false is returned.
    if (mDbTableLocator.isCacheClassDefined()) {
      // Splits a package-qualified name at its last dot, e.g. com.x.Foo gives package com.x and
      // class Foo; the name is expected to contain a dot.
      int lastDot = aClassName.lastIndexOf('.');
      String pakage = aClassName.substring(0, lastDot);
      String clazz = aClassName.substring(lastDot + 1);

      ClipboardPage instance = aThread.createPage("System-Vtable-Cache-Entry", null);
      instance.putString("pzRuleInsKey", aRuleInsKey);
      instance.getProperty("pzChecksum").setValue(aRuleChecksum);
      instance.putString("pzAspect", aAspect);
      instance.putString("pzpackage", pakage);
      instance.putString("pzclass", clazz);

      // The trace flag is read once here and reused in the catch block below.
      boolean trace = oVTableTrace.isDebugEnabled();
      if (trace)
        oVTableTrace.debug("Saving cache entry into " + (aIsRuleInSharedTenant ? "SHARED cache" : "cache") + " with values " + instance.getXML());
      try {
        // Shared-tenant entries need the option-array save of the concrete database type, hence
        // the cast; other entries use the plain two-flag save.
        if (aIsRuleInSharedTenant) {
          ((PegaDatabase) aThread.getDatabase()).save(instance, new PegaDatabase.PegaSaveOption[]{PegaDatabase.PegaSaveOption.oSaveInShared, PegaDatabase.PegaSaveOption.oNotCheckSecurity, PegaDatabase.PegaSaveOption.oNotOnlyIfNew});
        } else {
          aThread.getDatabase().save(instance, false, false);
        }
        success = true;
      }
      catch (DatabaseException e) {
        // A failed save is not rethrown: the thread's step status is backed out, a warning is
        // logged and false is returned.
        aThread.getStepStatus().backoutWorst();
        if (oLog.isWarnEnabled()) {
          oLog.warn("Unable to save assembly results. ", e);
        }
        if (trace) {
          // This extra debug entry goes to the class logger but is gated on the trace logger's
          // level.
          oLog.debug("Non-fatal error while persisting cache entry", e);
        }
      }
    }
    return success;
  }

  /**
   * Returns 1 for a blank, unparsable or zero checksum, so the result is never 0; for example "42"
   * gives 42, "abc" gives 1 (logged at debug) and "0" gives 1 (logged as an error with a stack
   * trace).
   */
  public static int extractChecksumFromBlob(StringMap aRuleData) {
    String csString = aRuleData.getString("pzChecksum");
    int checksum = 1; // it would be silly to initialize this with 0
    if (!StringUtils.isBlank(csString)) {
      try {
          checksum = Integer.parseInt(csString);
          if (checksum == 0) {
            checksum = 1;
            oLog.error("Encountered 0 checksum in rule data -- forcing to 1", new Throwable());
          }
      }
      catch (NumberFormatException e) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Unable to parse rule checksum", e);
        }
      }
    }
    return checksum;
  }

  boolean isRuleInSharedTenant(StringMap aRule) {
      // True only when multi-tenancy is on and the page's tenant id is exactly "shared"; the cast
      // assumes the rule map is that concrete clipboard page type, and it is skipped when
      // multi-tenancy is off.
      return mConfig.isMultiTenantEnabled() && "shared".equals(((PegaClipboardPage) aRule).getTenantId());
    }

  @Override
  public int deleteCacheForRule(String aRuleHandle, IPRThread aOnThread) throws DatabaseException {
    // Returns 0 deleted entries, with a warning, when no cache class is defined.
    if (!mDbTableLocator.isCacheClassDefined()) {
      oLog.warn(String.format("Virtual table cache class is not defined, so skipping deletion of cache in database for <%s>", aRuleHandle));
      return 0;
    }
    // The deleter is told whether multi-tenancy is on and works on the table symbol the locator
    // supplies; its count is returned as is and DatabaseException propagates.
    CacheEntryDeleter cacheDeleter = new CacheEntryDeleter(mConfig.isMultiTenantEnabled());
    return cacheDeleter.deleteCacheForRuleHandle(aRuleHandle, mDbTableLocator.getDatabaseCacheTableSymbol(), aOnThread);
  }

}
