/*
 * Holds the authorization context for one access group: its ruleset list, roles and their encoded
 * hash, the stored access group and application definition pages, and the data of the first
 * ancestor application. A context is built from an access group definition page, which resolves
 * the tenant, builds the application stack, derives the ruleset list and role hash, and records
 * the first-ancestor rulesets. A shared bootstrap instance uses a fixed name, role and base
 * ruleset list instead, and has no definition pages. Localized editions are kept per user
 * specialization and count as uses, and the first use registers the context with
 * GlobalContextCache while the last release deregisters it. The use count and edition map are
 * changed only under bacLock.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.jsr166backport.java.util.concurrent.atomic.AtomicBoolean;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.api.ISystemRuntimeContextAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.context.ApplicationSettings;
import com.lanritec.belvarex.session.external.authorization.context.IContextUtils;
import com.lanritec.belvarex.session.external.authorization.context.PulseKeyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Most fields are written only while a constructor runs. The use count and edition map change
 * under bacLock, the dirty and deleted flags are atomic, and the define-time wrapper data and
 * first-ancestor locale set can be replaced after construction.
 */
public class BasicApplicationContextImmutableImpl extends AbstractApplicationContextImmutable implements BasicApplicationContext {

	private static final String VERSION = ModuleVersion
			.register("$Id: BasicApplicationContextImmutableImpl.java 192380 2016-05-11 21:17:38Z DevUser $");
	private static final LogHelper oLog = new LogHelper(BasicApplicationContextImmutableImpl.class);
	/**
	 * Guards mLocalizedEditions and mInSessionUseCount. Registration and deregistration take the
	 * write lock, and lookups and the locale snapshot take the read lock; registerLocalizedEdition
	 * calls registerUse while already holding the write lock, which a ReentrantReadWriteLock
	 * allows for the same thread.
	 */
	private ReentrantReadWriteLock bacLock = new ReentrantReadWriteLock();

	/**
	 * Built by the private constructor during class initialization, so the engine provider and the
	 * ruleset cache must already be usable when this class is first loaded.
	 */
	private static final BasicApplicationContextImmutableImpl oInitialization = new BasicApplicationContextImmutableImpl();

	/**
	 * Final, so both constructors assign it before anything else: the access group name from
	 * pyAccessGroup, or the fixed bootstrap name.
	 */
	private final String mName;
	private String mAppName;
	private String mAppVersion;
	private String mAppAlias;

	/**
	 * Its localized hash seeds both ContextHash fields, and getValidContextForSharedEntry compares
	 * it against the first-ancestor rulesets.
	 */
	private RulesetList mDefinedList;
	private List<String> mRoles;
	/**
	 * Used as the suffix of the access cache key built in getAccess.
	 */
	private String mEncodedRoleList;

	/**
	 * A plain HashMap holding one edition per UserSpecializations, so every read and write goes
	 * through bacLock.
	 */
	private final Map<UserSpecializations, LocalizedApplicationContext> mLocalizedEditions = new HashMap<UserSpecializations, LocalizedApplicationContext>();
	/**
	 * Maps "name!version" keys to placeholders for getOrBuildDefineTimeWrapper, and is emptied
	 * whenever updateDefineTimeWrapper rebuilds the main wrapper.
	 */
	private ConcurrentHashMap<String, DefineTimeWrapperPlaceHolder> mDefineTimeWrapperSeen = new ConcurrentHashMap<String, DefineTimeWrapperPlaceHolder>();
	private ClipboardPageAPI mAccessGroupDefinition = null;
	private ClipboardPageAPI mApplicationDefinition = null;

	private boolean mIsClipboardCompatEnabled = false;
	private String mApplicationPath;
	/**
	 * Cleared at the start of initializeBaseOnDefinition; otherwise it changes only through
	 * setDirty.
	 */
	private AtomicBoolean mDirty = new AtomicBoolean(false);

	// hash of the ruleset list for the application level of the context.
	private final ContextHash mApplication = new ContextHash();

	// hash of the ruleset list for the access group level of the context.
	private final ContextHash mAccessGroup = new ContextHash();
	/**
	 * When the count moves from 0 to 1, the context registers with GlobalContextCache, and when it
	 * reaches 0 the context deregisters.
	 */
	private int mInSessionUseCount = 0;
	/**
	 * Replaced with the application stack's rulesets on the app-centric path, or filled by
	 * getRuleSetListForAccessGroup otherwise; getProductionRuleSetList returns this list itself.
	 */
	private final List<RuleSetSpecification> mProductionRuleSets = new ArrayList<RuleSetSpecification>();
	/**
	 * Filled as an out-parameter while the application stack is built; on the app-centric path
	 * mAccessGroupKey is then taken from the definition's pzInsKey.
	 */
	private final PulseKeyInfo mKeysForPulse = new PulseKeyInfo();
	/**
	 * Filled by createAppStackForAccessGroup, which supplies mApplicationDef and mWorkIdMap, both
	 * read later in initializeBaseOnDefinition.
	 */
	private final ApplicationSettings mAppSettings = new ApplicationSettings();
	private AtomicBoolean mDeleted = new AtomicBoolean(false);

	/**
	 * Resolved in initializeBaseOnDefinition only while it is still null or empty.
	 */
	private String mRegisteredTenant = null;
	/**
	 * Set together with the three fields below from the first-ancestor lookup; all four stay null
	 * on the bootstrap context and whenever that lookup returns null.
	 */
	protected List<String> mFirstAncestorApplicationRuleSets = null;
	private List<String> mFirstAncestorApplicationRuleSetsAndVersion = null;
	protected String mFirstAncestorApplicationRuleSetsHash = null;
	protected String mFirstAncestorApplicationVersion = null;

	// A flag to indicate if current context can be used to accommodate shared
	// rules in a tenant. It is computed by checking whether the current ruleset
	// list contains the first ancestor application's rulesets and versions.
	private boolean mValidContextForSharedEntry = false;

	/**
	 * A lazy cache for getAllSpecializedRuleSetListForFirstAncestorApplication; null means not
	 * computed yet.
	 */
	protected Set<String> mFirstAncestorALLLocaleApplicationRuleSets = null;

	/**
	 * An unmodifiable view of the application settings' work id map; it stays null on the
	 * bootstrap context.
	 */
	private Map<String, String> mWorkIdPrefixMap;

	/**
	 * The bootstrap context has no access group or application definition page, so the getters
	 * that read those pages return null for it.
	 */
	private BasicApplicationContextImmutableImpl() {
		this.mAccessGroupDefinition = null;
		this.mApplicationDefinition = null;
		this.mIsClipboardCompatEnabled = false;
		this.mName = "BelvaRex:System-Bootstrap";
		this.mAppName = "BelvaRex";
		// Parsing drops leading zeros, so a major version "08" and minor "1" give "8.1"; a
		// non-numeric part throws NumberFormatException during class initialization.
		this.mAppVersion = Integer.parseInt(BuildInfo.getMajorVersion()) + "."
				+ Integer.parseInt(BuildInfo.getMinorVersion());
		this.mAppAlias = "BelvaRex";
		RulesetList rslApp = null;
		// A BadRulesetException while adding the base ruleset is only logged at debug level, and
		// construction continues with the list obtained before the failure.
		try {
			rslApp = PREngineProvider.getExec().ctorStandardRulesetListUnlocalized();
			rslApp.append(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RULES:"));
		} catch (BadRulesetException brsEx) {
			oLog.debug("error adding Pega-RULES", brsEx);
		}
		this.mDefinedList = rslApp;
		// Both levels share one hash because the bootstrap context has no separate access group
		// and application levels.
		this.mApplication.setHash(rslApp.getLocalizedHash());
		this.mAccessGroup.setHash(rslApp.getLocalizedHash());

		final ArrayList<String> alRoles = new ArrayList<String>();
		alRoles.add("BelvaRex:System-Bootstrap");
		this.mRoles = Collections.unmodifiableList(alRoles);

		// The tenant hash is passed as null here, whereas a normal context passes the tenant hash
		// of its application stack.
		this.mEncodedRoleList = ContextUtils.calculateRoleHash(ThreadContainer.get(), this.mRoles, null);

		this.mKeysForPulse.mAccessGroupKey = null;
		this.mKeysForPulse.mApplicationKey = null;

		this.mApplicationPath = "webwb";

		// Computed while the first-ancestor data is still null, because no application is resolved
		// for this context.
		this.mValidContextForSharedEntry = this.getValidContextForSharedEntry();

		// Records the ruleset list in the tenant index, as the end of initializeBaseOnDefinition
		// also does for a normal context.
		RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mDefinedList, true);
	}

	/**
	 * Builds the context from an access group definition page.
	 */
	protected BasicApplicationContextImmutableImpl(final PRThread aThread, final ClipboardPage aDefinition)
			throws LegacyConfigurationException, InvalidConfigurationException, DatabaseException {
		// Any exception thrown by initializeBaseOnDefinition aborts construction, so no half-built
		// context is returned to the caller.
		this.mName = aDefinition.getString("pyAccessGroup");

		initializeBaseOnDefinition(aThread, aDefinition);
	}

	/**
	 *
	 * This method retrieves the context that is used for bootstrapping
	 * operations.
	 *
	 * @return the context that is used for bootstrapping operations.
	 */
	final public static IAuthorizationContext getBootstrapContext() {
		// Every call returns the same shared instance.
		return oInitialization;
	}

	public String getAlias() {
		return this.mAppAlias;
	}

	public String getAccessGroupName() {
		return this.mName;
	}

	@Override
	public RulesetList getRuleSetList() {
		return this.mDefinedList;
	}

	@Override
	public IAccessInfo getAccess(final TenantIdentifier aForTenant, final String aClassName, final int aDepLevel, final PRThread aThread) {
		final StringBuilder sb = StringBuilderFactory.acquire(256);
		// The key is the class name, a space, then the encoded role list; for example, class
		// "Work-Order" with role hash "R1" gives "Work-Order R1".
		sb.append(aClassName).append(" ").append(this.getEncodedRoleList());

		final String combinedKey = StringBuilderFactory.exchangeForString(sb);
		// The lookup is scoped by tenant and dependency level, so the same key can give different
		// results for different tenants.
		IAccessInfo aicClass = PREngineProvider.getExec().getConclusionCache().getAccessInfo(aForTenant, combinedKey, aDepLevel, aThread);

		if (aicClass != null) {
			return aicClass;
		}

		aicClass = PREngineProvider.getExec().getConclusionCache().getAccessInfo(aForTenant, combinedKey, aDepLevel, aThread);

		return aicClass;
	}

	@Override
	public boolean registerLocalizedEdition(final LocalizedApplicationContext aLocalized) {

		this.bacLock.writeLock().lock();
		try {
			// A second edition for specializations that are already registered is refused without
			// counting a use.
			if (this.mLocalizedEditions.containsKey(aLocalized.getSpecializations())) {
				return false;
			}
			// Each new edition counts as one use. If the global cache refuses the first
			// registration, the edition is not stored and false is returned.
			boolean bRegister = this.registerUse();
			if (bRegister) {
				this.mLocalizedEditions.put(aLocalized.getSpecializations(), aLocalized);
			}
			return bRegister;
		} finally {
			this.bacLock.writeLock().unlock();
		}
	}

	public void deregisterLocalizedEdition(final LocalizedApplicationContext aLocalized) {

		this.bacLock.writeLock().lock();
		try {
			// Only a known specialization releases a use, so deregistering an unknown edition, or
			// the same one twice, leaves the count unchanged. Matching is by specializations, so
			// another edition object with equal specializations removes the stored one.
			if (this.mLocalizedEditions.containsKey(aLocalized.getSpecializations())) {
				this.mLocalizedEditions.remove(aLocalized.getSpecializations());
				// Passing false means the release is not an agent's, so the count can drop to zero
				// and remove the context from the global cache.
				this.deregisterUse(false);
			}
		} finally {
			this.bacLock.writeLock().unlock();
		}
	}

	/**
	 * Read under the read lock, while registration and deregistration take the write lock.
	 */
	public LocalizedApplicationContext getLocalizedEdition(final UserSpecializations specializations) {
		this.bacLock.readLock().lock();
		try {
			// Returns null when no edition is registered for these specializations.
			return this.mLocalizedEditions.get(specializations);
		} finally {
			this.bacLock.readLock().unlock();
		}
	}

	public String getApplicationName() {
		return this.mAppName;
	}

	public String getApplicationVersion() {
		return this.mAppVersion;
	}

	public ClipboardPage getAccessCacheSnapshot(final PRThread aThread) {
		final ClipboardPage cpCache = aThread.getPage("");
		return cpCache;
	}

	public boolean hasRole(final String aRoleName) {
		// This is an exact, case-sensitive match against the roles from pyUserRoles, or against
		// the single bootstrap role.
		return this.mRoles.contains(aRoleName);
	}

	public List<String> getRoles() {
		// Both constructors wrap the list with Collections.unmodifiableList, so callers cannot
		// change it.
		return this.mRoles;
	}

	@Override
	public List<String> getRuleSetListForFirstAncestorApplication() {
		return this.mFirstAncestorApplicationRuleSets;
	}

	@Override
	public List<String> getFirstAncestorApplicationRuleSetsAndVersion() {
		return this.mFirstAncestorApplicationRuleSetsAndVersion;
	}

	@Override
	public String getRuleSetListHashForFirstAncestorApplication() {
		return this.mFirstAncestorApplicationRuleSetsHash;
	}

	/**
	 * get the first ancestor application NAME for current application context.
	 *
	 * @return "BelvaRex" when a first ancestor application version is known,
	 * or null
	 */
	@Override
	public String getFirstAncestorApplicationName() {

		// A name is reported only when a first-ancestor version is known, and it is always
		// "BelvaRex".
		return (this.mFirstAncestorApplicationVersion != null) ? "BelvaRex" : null;

	}

	/**
	 * get the first ancestor application VERSION for current application
	 * context (ONLY means how it is encoded in context cache)
	 *
	 * @return the appVersion for first ancestor application for current
	 * context, or null
	 */
	@Override
	public String getFirstAncestorApplicationVersion() {
		return this.mFirstAncestorApplicationVersion;
	}

	@Override
	public Set<String> getAllSpecializedRuleSetListForFirstAncestorApplication() {
		// The rulesets are computed on the first call and reused afterwards.
		// initializeBaseOnDefinition resets the cache to null when it loads new ancestor data. The
		// list is copied into a HashSet, which drops duplicates, and the thread comes from
		// ThreadContainer rather than from a caller.
		if (this.mFirstAncestorALLLocaleApplicationRuleSets == null) {
			final Set<String> ruleSetListForApplication = new HashSet<String>();
			ruleSetListForApplication.addAll(this.mFirstAncestorApplicationRuleSets);
			this.mFirstAncestorALLLocaleApplicationRuleSets = PREngineProvider.getSession().static_ContextUtils()
					.getAllSpecializedRuleSetsForApplicationRuleSetList((IPRThread) ThreadContainer.get(), ruleSetListForApplication);
		}
		return this.mFirstAncestorALLLocaleApplicationRuleSets;
	}

	public String toString() {

		// The identity hash tells apart contexts that share the same access group name.
		return "BasicApplicationContextImmutableImpl(" + System.identityHashCode(this) + ") for " + this.mName + "(" + this.mAppName + " " + this.mAppVersion
				+ "), mDefinedList = " + this.mDefinedList.toString() + ", mRoles = " + this.mRoles.toString() + ", mDirty = " + this.mDirty
				+ ", mDeleted = " + this.mDeleted + ", mInSessionUseCount = " + this.mInSessionUseCount + ", mFirstAncestorApplicationRuleSets = "
				+ this.mFirstAncestorApplicationRuleSets;
	}

	/**
	 * This method changes the state for a requestor to that specified by this
	 * context. It does so through an update of the clipboard.
	 *
	 * @param aThread
	 *            the thread associated with the requestor
	 */
	public void applyApplicationProperties(final IPRThread aThread, final boolean aSkipReplaceStandardPages) {
		// first retrieve the requestor authentication reference
		final IAuthentication authRef = aThread.getRequestor().getAuthentication(false);
		ClipboardPage cpCommonAG = null;
		ClipboardPage cpCommonApp = null;

		// treat the requestor as a guest when it is not authenticated, unless
		// the skip flag is set.
		if (!aSkipReplaceStandardPages && (authRef == null || !authRef.isAuthenticated())) {
			// clean up all page data
			aThread.removePage("Application");
			aThread.removePage("AccessGroup");
			aThread.getRequestor().removePage("AccessGroup");

			// guest may have changed AG (example: bundle install in guest AG)
			ContextUtils.cleanupGuestRequestor(aThread);

			ClipboardPage cpDefReference = null;
			cpDefReference = this.mAccessGroupDefinition;
			// A guest gets only the limited work object properties derived from the access group
			// definition; on the bootstrap context that definition is null.
			ContextUtils.applyLimitedGuestWorkObjectProperties(aThread, cpDefReference);
		} else if (!aSkipReplaceStandardPages) {
			// the Application and AccessGroup pages are replaced with the
			// definitions held by this context
			cpCommonAG = aThread.getPage("AccessGroup");

			cpCommonApp = aThread.getPage("Application");

			ClipboardPage cpDefReference = null;
			ClipboardPage cpAppReference = null;
			cpDefReference = this.mAccessGroupDefinition;
			cpAppReference = this.mApplicationDefinition;

			// The existing thread pages receive the stored definitions first.
			// applyChangesForAccessGroupPage runs afterwards, so its changes are not overwritten
			// by the replace.
			cpCommonAG.replace(cpDefReference);
			cpCommonApp.replace(cpAppReference);

			// next, we perform modifications specific to the framework in the
			// AG.
			ContextUtils.applyChangesForAccessGroupPage(aThread);
		}
	}

	/**
	 * This method only populates the base properties of a new context object.
	 */
	private void initializeBaseOnDefinition(final PRThread aThread, final ClipboardPage aDefinition) throws LegacyConfigurationException,
			InvalidConfigurationException, DatabaseException {
		this.mDirty.set(false);
		// The definition must be a ClipboardPageAPI, or the cast throws ClassCastException.
		final String tenantIdHash = ((ClipboardPageAPI) aDefinition).getTenantId();

		// Tenant resolution has four outcomes. A shared hash, compared case-insensitively, gives
		// the shared tenant name. A hash equal to the requestor's gives the requestor's tenant
		// name. A null or empty hash defaults to shared. Any other hash throws and aborts
		// construction. A null hash fails the first two comparisons and so reaches the default
		// branch.
		if (this.mRegisteredTenant == null || this.mRegisteredTenant.isEmpty()) {
			if (TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantIdHash)) {
				if (GlobalContextCache.oContextChange.isDebugEnabled()) {
					GlobalContextCache.oContextChange.debug("Setting mRegistered tenant to SHARED for the access group " + aDefinition.getString("pyAccessGroup")
							+ " as clipboard page tenantId is SHARED");
				}
				this.mRegisteredTenant = TenantIdentifier.oDefaultShared.getTenantName();
			} else if (((IPRRequestor) aThread.getRequestor()).getTenantIDHash().equals(tenantIdHash)) {
				if (GlobalContextCache.oContextChange.isDebugEnabled()) {
					GlobalContextCache.oContextChange.debug("Current requestor tenandId is same as tenant ID on ClipboardPage = "
							+ ((IPRRequestor) aThread.getRequestor()).getTenantName());
				}
				this.mRegisteredTenant = ((IPRRequestor) aThread.getRequestor()).getTenantName();
			} else {
				if (tenantIdHash == null || tenantIdHash.length() == 0) {
					this.mRegisteredTenant = TenantIdentifier.oDefaultShared.getTenantName();
					if (GlobalContextCache.oContextChange.isDebugEnabled()) {
						GlobalContextCache.oContextChange
								.debug("Defaulting the tenant Id for the access group  " + aDefinition.getString("pyAccessGroup")
										+ " to be " + this.mRegisteredTenant + " since the tenandId on clipboard definition is null or empty");
					}
				} else {
					throw new RuntimeException("The retrieved tenantid hash '" + tenantIdHash + "' does not match either the shared hash '"
							+ TenantIdentifier.oDefaultShared.getTenantHash() + "' or the cueerent reeuestor's tenantid hash '"
							+ ((IPRRequestor) aThread.getRequestor()).getTenantIDHash() + "'");
				}
			}
		}

		final String sAppName = aDefinition.getString("pyDefaultAppName");
		final String sAppVersion = aDefinition.getString("pyDefaultAppVersion");

		final ClipboardProperty propRoles = aDefinition.getProperty("pyUserRoles");

		// A missing or empty application name leads to the LegacyConfigurationException below, and
		// a name without a version is rejected here.
		if (sAppName != null && !sAppName.equals("")) {
			if ((sAppVersion == null) || sAppVersion.equals("")) {
				throw new InvalidConfigurationException("Application \"" + sAppName + "\" is not valid. It "
						+ "does not contain a version");
			}
			RulesetList rslApp = null;
			// Fills mKeysForPulse and mAppSettings, so it must run before
			// mAppSettings.mApplicationDef is read for the alias and the application definition.
			final AppInfo tempAppInfo = this.createAppStackForAccessGroup(aThread, aDefinition, this.mKeysForPulse, this.mAppSettings);
			// Rebuilds the main define-time wrapper from this definition and empties the
			// per-version wrapper cache.
			this.updateDefineTimeWrapper(aThread, aDefinition);

			this.mAccessGroupDefinition = (ClipboardPageAPI) aDefinition;
			this.mAccessGroupDefinition.expandAll(true, true);
			this.mAppAlias = this.mAppSettings.mApplicationDef.getString("pyProductAlias");

			final boolean supportsAppCentric = this.supportsAppCentric();

			if (supportsAppCentric) {
				// On the app-centric path, the ruleset list, production rulesets and AppInfo all
				// come from the same application stack, and the inherited branch ruleset cache is
				// reset.
				rslApp = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(tempAppInfo);

				// use app info this context was built on.
				this.mAppInfo = tempAppInfo;
				this.allBranchRuleset = null;
				this.mProductionRuleSets.clear();
				this.mProductionRuleSets.addAll(this.mAppInfo.getRuleSets());
				this.mKeysForPulse.mAccessGroupKey = aDefinition.getString("pzInsKey");
			}

			if (!supportsAppCentric) {
				this.mAppInfo = tempAppInfo;
				this.allBranchRuleset = null;
				// On this path, getRuleSetListForAccessGroup fills the hash objects, production
				// rulesets, keys and settings through its arguments.
				final RulesetList lstRuleSets = ((ContextUtils) PREngineProvider.getSession().static_ContextUtils()).getRuleSetListForAccessGroup(aThread,
						aDefinition, this.mApplication, this.mAccessGroup, this.mProductionRuleSets, this.mKeysForPulse, this.mAppSettings);
				rslApp = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyListUnlocalized(lstRuleSets);
			}
			// Both levels get the hash of the final list, replacing any hash set earlier.
			this.mApplication.setHash(rslApp.getLocalizedHash());
			this.mAccessGroup.setHash(rslApp.getLocalizedHash());

			final ArrayList<String> alRoles = new ArrayList<String>(propRoles.size());

			IContextUtils.IBelvaRexRuleApplicationInfo appInfo = null;

			// Roles are read 1-based up to and including size, so a property with two values reads
			// indexes 1 and 2.
			for (int i = 1; i <= propRoles.size(); i++) {
				alRoles.add(propRoles.getStringValue(i));
			}

			// The lookup uses the engine's default specializations, not a user's locale. A null
			// result leaves the first-ancestor fields unchanged.
			appInfo = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForFirstAncestorApplication(aThread, sAppName, sAppVersion, true,
					PREngineProvider.getExec().getDefaultSpecializations());
			this.mAppName = sAppName;
			this.mAppVersion = sAppVersion;
			this.mApplicationDefinition = (ClipboardPageAPI) this.mAppSettings.mApplicationDef;
			this.mApplicationDefinition.expandAll(true, true);
			// Collections.unmodifiableMap gives a read-only view, so later changes to the settings
			// map still show through it.
			this.mWorkIdPrefixMap = Collections.unmodifiableMap(this.mAppSettings.mWorkIdMap);

			this.mApplicationPath = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).getApplicationPath(aDefinition);

			this.mIsClipboardCompatEnabled = ContextUtils.getClipboardCompatSetting(this.mApplicationDefinition);
			this.mDefinedList = rslApp;
			this.mRoles = Collections.unmodifiableList(alRoles);

			// The role hash is computed after mRoles and mAppInfo are set, because it reads both.
			this.mEncodedRoleList = ContextUtils.calculateRoleHash(aThread, this.mRoles, this.mAppInfo.getTenantIDHash());

			if (appInfo != null) {
				this.mFirstAncestorApplicationVersion = appInfo.getRuleApplicationVersion();
				this.mFirstAncestorApplicationRuleSets = appInfo.getRuleApplicationRuleSets();
				this.mFirstAncestorApplicationRuleSetsAndVersion = appInfo.getRuleApplicationRuleSetsAndVersion();
				this.mFirstAncestorApplicationRuleSetsHash = appInfo.getRuleApplicationRuleSetsHash();

				// reset this, will be re-calculate when asked
				this.mFirstAncestorALLLocaleApplicationRuleSets = null;
			}

			// Must follow the assignments of mDefinedList and the first-ancestor fields, because
			// it compares the two.
			this.mValidContextForSharedEntry = this.getValidContextForSharedEntry();

			RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mDefinedList, true);

		} else {
			// Reached when pyDefaultAppName is null or empty.
			throw new LegacyConfigurationException("Requestor definition AccessGroup \"" + aDefinition.getString("pyAccessGroup") + "\"");
		}
	}

	private AppInfo createAppStackForAccessGroup(final PRThread aThread, final ClipboardPage aDefinition, final PulseKeyInfo aKeys, final ApplicationSettings aSettings) throws BadRulesetException, InvalidConfigurationException {

		try {
			// getAppStackForApplication also fills aKeys and aSettings. createProductionSynthetic
			// then builds the production stack from that base, and the context keeps the stack it
			// returns.
			final AppInfo base = ((ContextUtils) PREngineProvider.getSession().static_ContextUtils()).getAppStackForApplication(aThread, aDefinition, aKeys, aSettings);
			return ContextUtils.createProductionSynthetic(aThread, aDefinition, base);
		} catch (final DatabaseException e) {
			oLog.error("Exception attempting to open an application.", e);
			throw new NullPointerException("Exception attempting to open an application. " + e.getMessage());
		}
	}

	public ContextHash getContextHash(int aLevel) {
		// level 2 is the access group, level 3 the application
		switch (aLevel) {
		case 2:
			return this.mAccessGroup;
		case 3:
			return this.mApplication;
		default:
			// Any other level, such as 1 or 4, gives null.
			return null;
		}
	}

	public boolean registerUse() {
		boolean bSuccessful = true;

		this.bacLock.writeLock().lock();
		try {
			// Only the first use consults the global cache. If the cache refuses, the count stays
			// at 0 and false is returned; for example, a count of 0 becomes 1 after registration,
			// while 1 becomes 2 with no cache call.
			if (this.mInSessionUseCount == 0) {
				bSuccessful = GlobalContextCache.getInstance().registerBasicAppContext(this);
			}
			if (bSuccessful) {
				this.mInSessionUseCount++;
			}
		} finally {
			this.bacLock.writeLock().unlock();
		}

		return bSuccessful;
	}

	public void deregisterUse(final boolean aIsAgent) {
		this.bacLock.writeLock().lock();
		try {
			// An agent release never takes the count below one, so an agent alone cannot push a
			// context out of the global cache; any other caller decrements while above zero.
			if (this.mInSessionUseCount > 0 && (!aIsAgent || this.mInSessionUseCount > 1)) {
				this.mInSessionUseCount--;
			}
			// This check also runs when the count was already zero, so a release at zero
			// deregisters again. For example, at count 1 an agent release keeps 1, while any other
			// release drops it to 0 and deregisters.
			if (this.mInSessionUseCount == 0) {
				GlobalContextCache.getInstance().deregisterBasicAppContext(this);
			}
		} finally {
			this.bacLock.writeLock().unlock();
		}
	}

	@SuppressWarnings("rawtypes")
	public Map passivateData() {
		return null;
	}

	public List<String> getRegisteredLocales() {
		ArrayList<String> alLocales = null;

		// A snapshot of the keys is taken under the read lock; mobile editions get a " (mobile)"
		// suffix, for example "en_US (mobile)".
		final UserSpecializations[] oKeys;
		this.bacLock.readLock().lock();
		try {
			oKeys = this.mLocalizedEditions.keySet().toArray(new UserSpecializations[0]);
		} finally {
			this.bacLock.readLock().unlock();
		}

		// Locales are formatted outside the lock from the snapshot. Their order follows the
		// HashMap's key order, which is unspecified.
		alLocales = new ArrayList<String>(oKeys.length);

		for (int i = 0; i < oKeys.length; i++) {
			String rep = oKeys[i].getLocale().toString();

			if (oKeys[i].getDevice().isMobile()) {
				rep += " (mobile)";
			}
			alLocales.add(rep);
		}

		return alLocales;
	}

	@SuppressWarnings("rawtypes")
	public List getProductionRuleSetList() {
		// Returns the internal list itself, not a copy.
		return this.mProductionRuleSets;
	}

	public String getApplicationKey() {
		return this.mKeysForPulse.mApplicationKey;
	}

	public String getApplicationPath() {
		return this.mApplicationPath;
	}

	public String getEncodedRoleList() {
		return this.mEncodedRoleList;
	}

	public boolean isClipboardCompatibilityEnabled() {
		return this.mIsClipboardCompatEnabled;
	}

	public String getFromAccessGroupDefinition(final String aReference) {
		ClipboardPage cpAccessGroupDef = null;
		cpAccessGroupDef = this.mAccessGroupDefinition;

		// The bootstrap context has no access group definition, so it always gets null here.
		if (cpAccessGroupDef == null) {
			return null;
		}
		return cpAccessGroupDef.getStringIfPresent(aReference, true);
	}

	public String getFromApplicationDefinition(final String aReference) {
		if (this.mApplicationDefinition == null) {
			// A null definition is expected for the instance returned by
			// ApplicationContextFactory.getBootstrapContext(), so it is logged only for other
			// contexts.
			if (this != ApplicationContextFactory.getBootstrapContext()) {
				oLog.infoForced("mApplicationDefinition is null, this context = " + this.toString());
			}
			return null;
		}
		return this.mApplicationDefinition.getStringIfPresent(aReference, true);
	}

	public Map<String, String> getWorkIdMap() {
		return this.mWorkIdPrefixMap;
	}

	public void markDeleted() {
		// No method shown here clears this flag once it is set.
		this.mDeleted.set(true);
	}

	public boolean isDeleted() {
		return this.mDeleted.get();
	}

	public boolean isValidContextForSharedEntry() {
		return this.mValidContextForSharedEntry;
	}

	@Override
	public boolean supportsAppCentric() {
		switch (PREngineProvider.getGen().getAssemblyCacheType()) {
		case AC:
			return true;
		default:
			return true;
		}
	}

	private boolean getValidContextForSharedEntry() {
		// The shared-entry flag is true when the defined ruleset list, as strings, contains the
		// first ancestor application's rulesets and versions.
		final boolean verdict = PREngineProvider.getSession().static_ContextUtils().doesRuleSetListHasFirstAncestorApplicationRuleSets(
				this.mFirstAncestorApplicationRuleSetsAndVersion, this.mDefinedList.toListOfStrings());

		return verdict;
	}

	public SessionAuthorization.RuleSetListUpdateBehavior getRuleSetListUpdateBehavior() {

		// an application without this property is treated as "Eager"
		if ((mApplicationDefinition != null) && (mApplicationDefinition.containsKey("pyRuleSetListUpdateBehavior"))) {
			return SessionAuthorization.RuleSetListUpdateBehavior.valueOf(this.mApplicationDefinition.getString("pyRuleSetListUpdateBehavior"));
		} 

		return SessionAuthorization.RuleSetListUpdateBehavior.Eager;
	}

	
	private void updateDefineTimeWrapper( final PRThread aThread, final ClipboardPage aDefinition) throws InvalidConfigurationException, DatabaseException {

		String sLookupName = null;
		String sLookupVersion = null;
		List<RuleSetSpecification> prodRuleSets = null;
		String objclass = aDefinition.getString("pxObjClass");

		// An access group page supplies the default application name and version plus its
		// production rulesets. A Rule-Application page supplies the product name and version, with
		// no production rulesets. Any other class is rejected.
		if (objclass.equals("Data-Admin-Operator-AccessGroup")) {
			sLookupVersion = aDefinition.getString("pyDefaultAppVersion");
			sLookupName = aDefinition.getString("pyDefaultAppName");
			prodRuleSets = ContextUtils.getProductionRulesetsFromAccessGroupDefinition(aThread, aDefinition);
		} else {
			if (objclass.equals("Rule-Application")) {
				sLookupVersion = aDefinition.getString("pyProductVersion");
				sLookupName = aDefinition.getString("pyProductName");
			} else {

				oLog.error("Unable to find the pxObjClass");
				throw new InvalidConfigurationException("Unable to find the pxObjClass, " + aDefinition);
			}
		}

		mDefineTimeWrapper = PREngineProvider.getSession().static_ContextUtils().buildDefineTimeWrapper(sLookupName, sLookupVersion, prodRuleSets, aThread);

		// clear the wrappers cached for the previous definition
		mDefineTimeWrapperSeen.clear();
	}

	@Override
	public DefineTimeWrapper getOrBuildDefineTimeWrapper(String aAppName, String aAppVersion, PRThread aThread) throws DatabaseException,
			InvalidConfigurationException {
		// For example, application "Orders" at version "01.02.01" gives the key "Orders!01.02.01".
		String key = aAppName + '!' + aAppVersion;

		DefineTimeWrapperPlaceHolder defineTimeWrapperPlaceHolder = mDefineTimeWrapperSeen.get(key);

		// A placeholder is created for an unseen key, and a wrapper is built only while the
		// placeholder is empty. After that, the key reuses the same wrapper until
		// updateDefineTimeWrapper clears the map.
		if (defineTimeWrapperPlaceHolder == null) {
			defineTimeWrapperPlaceHolder = new DefineTimeWrapperPlaceHolder();
			mDefineTimeWrapperSeen.put(key, defineTimeWrapperPlaceHolder);
		}

		DefineTimeWrapper defineTimeWrapper = defineTimeWrapperPlaceHolder.getDefineTimeWrapper();

		if (defineTimeWrapper == null) {
			// Per-version wrappers are built without production rulesets, unlike the main wrapper
			// that is built from an access group page.
			defineTimeWrapper = PREngineProvider.getSession().static_ContextUtils().buildDefineTimeWrapper(aAppName, aAppVersion, null, aThread);
			defineTimeWrapperPlaceHolder.setDefineTimeWrapper(defineTimeWrapper);
		}

		return defineTimeWrapperPlaceHolder.getDefineTimeWrapper();
	}

	public boolean isRefreshNeeded(final ClipboardPage aDefinition) {
		boolean updateNeeded = false;
		final String appName = aDefinition.getString("pyProductName");
		final String appVersion = aDefinition.getString("pyProductVersion");

		// Do a context based check
		AppInfo appInfo = this.getAppInfo();

		// Walks the built-on chain from this context's stack to its root. For a chain Orders 2 →
		// Base 1, a definition for Base version 1 returns true, while an application outside the
		// chain returns false.
		do {
			if (appInfo.getName().equals(appName) && appInfo.getVersion().equals(appVersion)) {
				updateNeeded = true;
				break;
			}
		} while ((appInfo = appInfo.getBuiltOn()) != null);
		return updateNeeded;
	}

	@Override
	public boolean isRefreshNeeded(final String sApplicationKey) {
		boolean updateNeeded = false;
		AppInfo appInfo = this.getAppInfo();

		do {
			// This is the same chain walk as above, but it matches the key that constructAppString
			// forms from each level's name and version.
			if (ContextUtils.constructAppString(appInfo.getName(), appInfo.getVersion()).equals(sApplicationKey)) {
				updateNeeded = true;
				break;
			}
		} while ((appInfo = appInfo.getBuiltOn()) != null);
		return updateNeeded;

	}

	public String getRegisteredTenant() {
		return this.mRegisteredTenant;
	}

	public boolean isDirty() {
		return this.mDirty.get();
	}

	public void setDirty(final boolean aIsDirty) {
		this.mDirty.set(aIsDirty);
	}

	public List<ClipboardPage> getFlatennedAppStack(final PRThread aThread) throws DatabaseException, InvalidConfigurationException {
		// A thread page flagged to run in the system runtime context takes its stack from that
		// context; otherwise the stack comes from this context's application name and version.
		if ((aThread.getThreadPage() != null) && (aThread.getThreadPage().getBoolean("pzRunInSystemRuntimeContext"))) {
			final ISystemRuntimeContextAPI srcAPI = ((PegaAPI) aThread.getPublicAPI()).getSystemOperationsProvider().getSystemRuntimeContextAPI();
			final ClipboardPage appFormContext = srcAPI.getSystemRuntimeContextAsApplication();

			return PREngineProvider.getSession().static_ContextUtils().getFlattenedApplicationStack(appFormContext, aThread);
		} else {
			return PREngineProvider.getSession().static_ContextUtils().getFlattenedApplicationStack(this.mAppName, this.mAppVersion, aThread);
		}
	}


	@Override
	public void resetDesignTimeWrapper(String appName, String appVersion) {
		try {
			// Rebuilds the main wrapper with an empty production ruleset list, leaving
			// mDefineTimeWrapperSeen unchanged. Checked failures are rethrown as
			// PRRuntimeException.
			this.mDefineTimeWrapper = PREngineProvider.getSession().static_ContextUtils().buildDefineTimeWrapper(appName, appVersion, Collections.emptyList(), ThreadContainer.get());
		} catch (DatabaseException | InvalidConfigurationException e) {
			throw new PRRuntimeException("Error building TimeWrapper ",e);
		}
	}

}
