/*
 * Performs the database work of virtual table assembly: finding the generated class name recorded
 * for a rule candidate and aspect, storing the class from a successful compilation as a
 * System-Vtable-Cache-Entry instance, and deleting cache entries for a rule handle. The three
 * collaborators are fixed at construction and shared by every operation. Lookups run a
 * LookupClassNameQuery built on a template from the query factory, saves build a clipboard page
 * and persist it in the shared tenant or through the plain save, and deletion delegates to
 * CacheEntryDeleter. Saving and deleting do nothing when the table locator reports no cache class.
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
 * <p>Encapsulates data access operations for the virtual table assembler (VirtualTableAssembler) </p>
 *
 */
public class VirtualTableAssemblerDataAccessImpl  implements VirtualTableAssemblerDataAccess {
	
	private static final String VERSION = ModuleVersion.register("$Id: VirtualTableAssemblerDataAccessImpl.java $");
	
//
// ======================================================================================================
// static fields - constants and loggers
// ======================================================================================================
//
	private static final LogHelper oLog = new LogHelper(VirtualTableAssemblerDataAccessImpl.class);
	/**
	 * Separate trace logger whose debug level enables dumping each saved cache entry as XML and
	 * logging non-fatal save errors.
	 */
	private static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

//
// ======================================================================================================
// instance fields
// ======================================================================================================
//
	// Configuration reference
	final VirtualTableConfig mConfig;
	
	// Reference to the database table locator
	final VirtualTableDbTableLocator mDbTableLocator;
    
    // Rule specific query factory
    final RuleSpecificQueryFactory mRuleSpecificQueryFactory; 

//
// ======================================================================================================
// constructors and initialization methods
// ======================================================================================================
//

	public VirtualTableAssemblerDataAccessImpl(VirtualTableConfig aConfig, VirtualTableDbTableLocator aDbTableLocator, RuleSpecificQueryFactory ruleSpecificQueryFactory) {
		mConfig = aConfig;
		mDbTableLocator = aDbTableLocator;
        mRuleSpecificQueryFactory = ruleSpecificQueryFactory;
	}

//
// ======================================================================================================
// interface methods and their helpers
// ======================================================================================================
//

	@Override
	public String lookupClassName(IPRThread aOnThread, VirtualTableCandidate aCandidate, String aAspect) {
		String className = null;
		try {
		    // A new template and query object are built on every call, so nothing is reused
		    // between lookups.
		    RuleSpecificQueryTemplate genericQueryFactory = mRuleSpecificQueryFactory.getConcreteQuery(null, true, mConfig, mDbTableLocator);
            LookupClassNameQuery<String> lookup = 
				new LookupClassNameQuery<String>(mConfig, mDbTableLocator, new CacheDataToClassNameMapper(), aCandidate, aAspect, genericQueryFactory);
			// A DatabaseException is logged and becomes a null result rather than propagating to
			// the caller.
			className = lookup.query(aOnThread);
		} catch (DatabaseException e) {
			oLog.error("Error while looking up class name for " + aCandidate, e);
		}
		return className;
	}
	
    @Override
    public boolean saveAssemblyToCache(IPRThread aThread, StringMap aRule, String aAspect, JavaCompilationResults aResults) {
        boolean success = false;
        
        // Only a SUCCESS compilation is saved; any other status returns false without touching the
        // database.
        if (aResults.is("SUCCESS")) {
            String handle = aRule.getString("pzInsKey");
            String className = aResults.getClassName();
            // Derived from the rule data and never zero; see extractChecksumFromBlob.
            int checksum = extractChecksumFromBlob(aRule);
            boolean isRuleInSharedTenant = isRuleInSharedTenant(aRule);
            success = save(aThread, handle, aAspect, className, checksum, isRuleInSharedTenant);
        }

        return success;
    }

    boolean save(IPRThread aThread, String aRuleInsKey, String aAspect, String aClassName, int aRuleChecksum, boolean aIsRuleInSharedTenant) {
        boolean success = false;

        if (mDbTableLocator.isCacheClassDefined()) {
            // aClassName must contain a dot; for com.example.Foo the package is com.example and
            // the class is Foo.
            int lastDot = aClassName.lastIndexOf('.');
            String pakage = aClassName.substring(0, lastDot);
            String clazz = aClassName.substring(lastDot + 1);

            ClipboardPage instance = aThread.createPage("System-Vtable-Cache-Entry", null);

            instance.putString("pzRuleInsKey", aRuleInsKey);
            instance.getProperty("pzChecksum").setValue(aRuleChecksum);
            instance.putString("pzAspect", aAspect);
            instance.putString("pzpackage", pakage);
            instance.putString("pzclass", clazz);
            
            // Read once so the catch block makes the same logging decision as the trace above.
            boolean trace = oVTableTrace.isDebugEnabled();
            if (trace) {
                oVTableTrace.debug("Saving cache entry into " + (aIsRuleInSharedTenant ? "SHARED cache" : "cache") 
                        + " with values " + instance.getXML());
            }
            
            try {
                // Shared-tenant rules go through the PegaDatabase overload with explicit
                // shared-save options; all other rules use the plain database save.
                if (aIsRuleInSharedTenant) {
                    ((PegaDatabase)aThread.getDatabase()).save(instance, 
                            new PegaDatabase.PegaSaveOption[] {PegaDatabase.PegaSaveOption.oSaveInShared,
                            PegaDatabase.PegaSaveOption.oNotCheckSecurity, PegaDatabase.PegaSaveOption.oNotOnlyIfNew});
                } else {
                    aThread.getDatabase().save(instance, false, false);
                }
                // Set only after the save returns, so any DatabaseException leaves the result
                // false.
                success = true;
            } catch (DatabaseException e) {
                // Calls backoutWorst on the thread's step status, then logs; the exception is not
                // rethrown, so callers see only false.
                aThread.getStepStatus().backoutWorst();
                if (oLog.isWarnEnabled()) {
                    oLog.warn("Unable to save assembly results. ", e);
                }
                
                // Gated by the trace logger but written to the class logger, so the stack trace
                // appears at debug level only when tracing is on.
                if (trace) {
                    oLog.debug("Non-fatal error while persisting cache entry", e);
                }
            }
        }
        
        return success;
    }

    //
    // ===  helper methods for saveAssemblyToCache ===
    //

    public static int extractChecksumFromBlob(StringMap aRuleData) {
        // Defaults to 1: a blank or unparseable value gives 1 and a parsed 0 is forced to 1 with
        // an error log, so the result is never 0; for example "42" gives 42, "abc" gives 1 and "0"
        // gives 1.
        String csString = aRuleData.getString("pzChecksum");
        int checksum = 1;
        if (!StringUtils.isBlank(csString)) {
            try {
                checksum = Integer.parseInt(csString);
                if (checksum == 0) {
                    checksum = 1;
                    oLog.error("Encountered 0 checksum in rule data -- forcing to 1", new Throwable());
                }
            } catch (NumberFormatException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Unable to parse rule checksum", e);
                }
            }
        }
        return checksum;
    }

    boolean isRuleInSharedTenant(StringMap aRule) {
        // The cast runs only when multi-tenancy is enabled because && short-circuits, so in that
        // mode aRule must be a PegaClipboardPage.
        return mConfig.isMultiTenantEnabled() && "shared".equals(((PegaClipboardPage)aRule).getTenantId());
    }
    
    @Override
    public int deleteCacheForRule(String aRuleHandle, IPRThread aOnThread) throws DatabaseException {
        // Without a cache class there is nothing to delete, so a warning is logged and 0 is
        // returned without any database access.
        if (!mDbTableLocator.isCacheClassDefined()) {
            oLog.warn(String.format("Virtual table cache class is not defined, so skipping deletion of cache in database for <%s>", aRuleHandle));
            return 0;
        }
        
        // A deleter is created per call with the current multi-tenant flag, and its count for the
        // cache table symbol is returned unchanged.
        CacheEntryDeleter cacheDeleter = new CacheEntryDeleter(mConfig.isMultiTenantEnabled());
		return cacheDeleter.deleteCacheForRuleHandle(aRuleHandle, mDbTableLocator.getDatabaseCacheTableSymbol(), aOnThread);
    }
    
}
