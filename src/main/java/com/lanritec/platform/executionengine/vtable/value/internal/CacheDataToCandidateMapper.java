/*
 * Folds a stream of cache rows into VirtualTableCandidates keyed by handle and tenant. Each add
 * call loads the row's key into a reusable scratch BuilderKey and looks it up. On a miss it asks
 * the RuleSpecificCandidateBuilderFactory for a builder and stores the new candidate under a copy
 * of that key. When assembly is not forced, the row's stored package and class name for its aspect
 * are then attached to the candidate as a class name container. collect returns the candidates in
 * the order their keys first appeared, and rows whose key or candidate cannot be read are logged
 * and dropped.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.value.RuleSpecificCandidateBuilderFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class will convert each VirtualTableCacheDataAccessor to a VirtualTableCandidate, one
 * candidate per handle and tenant, and attach the stored assembly information to it.
 *
 */
public class CacheDataToCandidateMapper implements ResultCollector<VirtualTableCacheDataAccessor, Collection<VirtualTableCandidate>> {
    private static final String VERSION = ModuleVersion.register(
            "$Id: CacheDataToCandidateMapper.java 109575 2014-10-17 12:58:16Z devuser $");
    /** Used for messaging out. */
    protected final static LogHelper oLog = new LogHelper(CacheDataToCandidateMapper.class);

    /**
     * Mutable handle-and-tenant key; the tenant may be null and is then left out of toString.
     */
    public static class BuilderKey {
        String mHandle;

        String mTenantId;

        BuilderKey()
        {
        }

        /**
         * Copy constructor, so the stored map key is detached from the scratch key that add keeps
         * overwriting.
         */
        BuilderKey(BuilderKey aOther)
        {
            init(aOther.mHandle, aOther.mTenantId);
        }

        /**
         * Returns this so a key can be reset and used in one expression; since the hash follows
         * the handle, a key must not be re-initialised while it sits in a map.
         */
        public BuilderKey init(String aHandle, String aTenantId)
        {
            mTenantId = aTenantId;
            mHandle = aHandle;
            return this;
        }

        @Override
        public int hashCode()
        {
            // Hashes only the handle, so keys differing only by tenant share a bucket and equals
            // tells them apart; keysAreEqual must therefore never call keys with different handles
            // equal, and the handle must be non-null.
            return mHandle.hashCode();
        }

        @Override
        public boolean equals(Object aObj)
        {
            if (aObj == null)
                return false;
            BuilderKey other = (BuilderKey) aObj;
            return VirtualTableCandidate.keysAreEqual(mHandle, mTenantId, other.mHandle, other.mTenantId);
        }

        @Override
        public String toString()
        {
            // For handle H1 and tenant T1 this yields H1//T1; with a null tenant it yields just
            // H1.
            StringBuilder buff = StringBuilderFactory.acquire();
            buff.append(mHandle);
            if (mTenantId != null)
                buff.append("//").append(mTenantId);
            return StringBuilderFactory.exchangeForString(buff);
        }
    }

    private final VirtualTableConfig mConfig;

    private final RuleContainerFactory mContainerFactory;


    /**
     * When true, stored class names are not attached in add, and the flag is also passed on to
     * each builder.
     */
    private final boolean mForceAssembly;

    /**
     * Scratch key reused by every add call for lookups, avoiding an allocation per row; it is
     * never put into mCandidates itself.
     */
    private final BuilderKey mQueryKey;
    
    private final IPRThread mThread;
    
    /**
     * Insertion-ordered, so collect returns candidates in the order their keys first appeared.
     */
    private final Map<BuilderKey, VirtualTableCandidate> mCandidates;
    
    private final ClassNameGeneratorFactory classNameGeneratorFactory;

    private final PRGenProviderForModules genProvider;

    private final ClassMap classMap;

    private final InstanceNameAPI instanceNameProvider;

    private final RuleSpecificCandidateBuilderFactory ruleSpecificCandidateBuilderFactory;


    public CacheDataToCandidateMapper(IPRThread aThread, VirtualTableConfig aConfig, RuleContainerFactory aFactory, boolean aForceAssembly, ClassNameGeneratorFactory classNameGeneratorFactory, PRGenProviderForModules genProvider, ClassMap classMap, InstanceNameAPI instanceNameProvider, RuleSpecificCandidateBuilderFactory ruleSpecificCandidateBuilderFactory) {
        this.ruleSpecificCandidateBuilderFactory = ruleSpecificCandidateBuilderFactory;
        this.mCandidates = new LinkedHashMap<BuilderKey, VirtualTableCandidate>();
        mContainerFactory = aFactory;
        mForceAssembly = aForceAssembly;
        mQueryKey = new BuilderKey();
        this.mThread = aThread;
        mConfig = aConfig;
        this.classNameGeneratorFactory = classNameGeneratorFactory;
        this.genProvider = genProvider;
        this.classMap = classMap;
        this.instanceNameProvider = instanceNameProvider;
        
    }
    

    @Override
    public void add(VirtualTableCacheDataAccessor aDAO) {
        // A row whose key cannot be read is dropped before any lookup.
        try {
            mQueryKey.init(aDAO.getHandle(), aDAO.getTenantId());
        } catch (Exception ex) {
            oLog.warnForced("Unable to read candidate's KEY information; This may cause the wrong rule to run during rule execution.", ex);
            return;
        }
        // Rows repeating a key reuse the first row's candidate. For example, rows (H1,T1,aspect
        // A), (H1,T1,aspect B) and (H2,no tenant,A) give two candidates, and the first gets
        // containers for A and B if assembly is not forced and the config stores both aspects.
        VirtualTableCandidate candidateBuilder = mCandidates.get(mQueryKey);
        if (candidateBuilder == null) {
            try {
                candidateBuilder = createVirtualCandidate(aDAO);
                // Copied because mQueryKey is overwritten by the next add; storing it directly
                // would change the key of an entry already in the map and break later lookups.
                BuilderKey creationKey = new BuilderKey( mQueryKey);
                mCandidates.put(creationKey, candidateBuilder);
            } catch (Exception ex) {
                // Nothing is stored on failure, so a later row with the same key tries to build
                // the candidate again; the stack trace is logged only when warn is enabled,
                // otherwise only the message is forced out.
                String message = "Unable to load " + mQueryKey + " due to " + ex.getMessage() +
                        "; This may cause the wrong rule to run during rule execution.";
                if (oLog.isWarnEnabled()) {
                    oLog.warn(message, ex);
                } else {
                    oLog.warnForced(message );
                }

                return;
            }
        }
        // With forced assembly, stored class names are ignored and the candidate keeps whatever
        // containers its builder gave it.
        if (mForceAssembly == false) {
            // Attach the stored generated class name for this aspect to the candidate
            try {

                String aspect = aDAO.getAspect();
                // Only aspects the configuration marks as stored in the table are attached; a row
                // with a null aspect adds nothing here.
                if (aspect != null && mConfig.doesVTableStoreAspect(aspect)) {
                    String p_sNamePackage = aDAO.getJavaPackage();
                    String classname = aDAO.getJavaClassName();
                    // Goes ahead when at least one of package and class name is non-blank, so a
                    // row carrying only one of them still yields a container.
                    if (!StringUtils.isBlank(p_sNamePackage) || !StringUtils.isBlank(classname)) {

                        // Interned so the same aspect text from many rows resolves to one shared
                        // String instance.
                        aspect = aspect.intern();
                        VirtualRuleContainer container = mContainerFactory.createClassNameContainer(aspect, p_sNamePackage, classname);
                        // False means the candidate has no slot for this aspect; the container is
                        // discarded and a warning is logged.
                        boolean set = candidateBuilder.updateContainer(aspect, container);
                        if (set == false && oLog.isWarnEnabled()) {
                            oLog.warn("Candidate " + mQueryKey + " has no such aspect: " + aspect);
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures here leave the candidate in the map without this aspect's container,
                // and they stay silent unless warn logging is enabled.
                if (oLog.isWarnEnabled()) {
                    oLog.warn("Unable to read assembly information for " + candidateBuilder, ex);
                }
            }
        }
    }

    private VirtualTableCandidate createVirtualCandidate(VirtualTableCacheDataAccessor aDAO) throws BadRulesetException, BadClassDefinitionException, Exception {
        // A builder is looked up afresh for each new key by the row's instance class, then handed
        // the mapper's configuration, thread, factories and flags.
        return ruleSpecificCandidateBuilderFactory.getCandidateBuilder(aDAO.getInstanceClass(), mConfig).createCandidate(aDAO, mConfig,  mThread, mContainerFactory, mForceAssembly, classNameGeneratorFactory, genProvider, classMap, instanceNameProvider);
    }

    @Override
    public Collection<VirtualTableCandidate> collect() {
        // Returns the live values view of the map, so rows added after this call also appear in
        // it.
        return mCandidates.values();
    }

    @Override
    public Collection<VirtualTableCandidate> empty() {
        // Returns an immutable empty set that does not depend on anything added.
        return Collections.emptySet();
    }

}
