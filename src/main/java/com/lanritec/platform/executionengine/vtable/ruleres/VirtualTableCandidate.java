package com.lanritec.platform.executionengine.vtable.ruleres;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidateImpl;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.generation.external.cache.IVirtualTableCandidate;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Ruleset traversal helper class containing all instance-specific data that does not change frequently, such as instance class names, visibility (ruleset data), aspect(s)
 */
@Deprecated
public class VirtualTableCandidate extends RuleCandidateImpl implements IVirtualTableCandidate
	{
	private static final String VERSION = ModuleVersion.register("$Id: VirtualTableCandidate.java 130392 2015-04-03 06:05:11Z jsmith $");
	protected static final LogHelper oLog = new LogHelper(VirtualTableCandidate.class);
	
	/**
	 * Diagnostic logger (Debug level) for tracing Virtual Table Candidate lifecycle.
	 */
	public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");
	
	/** 
	 * Global flag indicating whether or not assembly upgrades should be thread-isolated. */
	private final boolean gIsolateAssembly;
	/**
	 * List of aspect-specific runnable rule table containers.
	 */
	private final AtomicReferenceArray<VirtualRuleContainer> mContainers;
	
	/**
	 * Tenant ID, if available -- null means this candidate applies to ALL tenants! 
	 */
	private final String mTenantId;
	/**
	 * Rule checksum, or <code>0</code> if not applicable.
	 */
	private final int mChecksum;
	
	/**
	 * Constructor for {@link VirtualTableCandidate} instances.
	 * 
	 * If {@link VirtualTableConfig#doesClassNeedAssemblyParameters} is true for the instance class,
	 * no aspect containers are created.
	 * 
	 * @param aThread																active PRThread
	 * @param aConfig                                  	 current {@link VirtualTableConfig}
	 * @param aFactory                                    current {@link RuleContainerFactory}
	 * @param aForceAssembly                             indicates if force assembly flag is true or false; if so, assembly starts immediately
	 * @param insId														INS_ID column from database query or NULL
	 * @param aRulesetName                           Ruleset name
	 * @param aRulesetVersion                         Ruleset version
	 * @param aInstanceClass                        instance class name 
	 * @param aObjectClass                            object class name if defined; <code>null</code> if not defined 
	 * @param aHandle                                   instance handle 
	 * @param aAvailability                            availability of the instance
	 * @param aStartDate                              user-specified start date or empty string
	 * @param aEndDate                                user-specified end date or empty string
	 * @param aCircumstanceType                     circumstance type; empty string if not circumstanced
	 * @param aCircumstanceProperty                 property for circumstancing; empty string if not circumstanced
	 * @param aCircumstanceVal                      value for circumstancing; empty string if not circumstanced
	 * @param aCircumstanceDateProperty             date property for circumstancing; empty string if not date circumstanced
	 * @param aCircumstanceDateVal                   date value for circumstancing; empty string if not date circumstanced
	 * @param aHidesCircumstancedRules           hide circumstanced rules rule resolution property; 
	 * if <code>null</code>; assumes this property is set to <code>true</code>
	 * @param aBaseDateCircumstanceSort 	    the 'Sort date-circumstanced after unsorted' property; if <code>null</code>, assumes <code>false</code>
	 * @param aTenantId									A Multi-Tenant identifier, or <code>null</code>
	 * @param aChecksum									A checksum value (or <code>0</code>)
	 * @param genProviderForModules						provider used to look up the aspects of the instance class
	 * @param classMap										An in-memory version of the CLASS-MAP table
	 * @throws BadRulesetException If any data is invalid.
	 * @throws BadClassDefinitionException If the class is not found.
	 */
	public VirtualTableCandidate(
    		IPRThread aThread,
			VirtualTableConfig aConfig, 
			RuleContainerFactory aFactory,
			boolean aForceAssembly,
			String insId,
			String aRulesetName, 
			String aRulesetVersion, 
			String aInstanceClass, 
			String aObjectClass, 
			String aHandle, 
			String aAvailability, 
			String aStartDate, 
			String aEndDate, 
			String aCircumstanceType, 
			String aCircumstanceProperty, 
			String aCircumstanceVal, 
			String aCircumstanceDateProperty, 
			String aCircumstanceDateVal, 
			String aHidesCircumstancedRules, 
			String aBaseDateCircumstanceSort,
			String aTenantId, 
			int aChecksum, 
			PRGenProviderForModules genProviderForModules,
			ClassMap classMap) 
			throws BadRulesetException, BadClassDefinitionException {

		// The superclass is built first, so getInstanceClass() used for the aspect lookup below
		// already reflects the values passed here.
		super(insId, aRulesetName, aRulesetVersion, aInstanceClass, aObjectClass, aHandle, aAvailability, aStartDate, aEndDate, aCircumstanceType, aCircumstanceProperty, aCircumstanceVal, aCircumstanceDateProperty, aCircumstanceDateVal, classMap);
		
		// Always hide circumstanced rules if hidesCircumstancedRule
		// property is not supplied as input argument.
		setHidesCircumstancedRules(aHidesCircumstancedRules==null ? true : (!aHidesCircumstancedRules.equals("false")));
		
		// Any non-null value other than exactly "false" turns the sort on, so "False" or "no"
		// count as true; the hides-circumstanced flag above follows the same rule.
		setSortDateCircumstancesWithinRulesetMajorVersion(aBaseDateCircumstanceSort==null ? false : (!aBaseDateCircumstanceSort.equals("false")));

		// Interning gives one shared String per tenant across many candidates; equality checks
		// elsewhere still use equals, not identity.
		mTenantId = (aTenantId == null) ? null : aTenantId.intern();
		// With multi-tenancy on, a null tenant would make this candidate visible to every tenant,
		// so construction fails instead.
		if (aConfig.isMultiTenantEnabled() && (mTenantId == null)) {
			throw new IllegalStateException("Constraint violated. Tenant ID must not be NULL when Multi-Tenancy is enabled");
		}
		mChecksum = aChecksum;
		
		gIsolateAssembly = aConfig.isIsolateAssembly();

		// Classes that vary by assembly parameters keep a zero-length container array, so
		// getExecutableContainerFor always throws "Invalid aspect" for them.
		if (aConfig.doesClassNeedAssemblyParameters(aInstanceClass)) {
			// If a class explicitly needs assembly parameters, don't waste
			// space by initializing a useless list of containers
			mContainers = new AtomicReferenceArray<VirtualRuleContainer>(0);
		} else {
			
			// The array is sized for every aspect, but only aspects the vtable stores are filled;
			// containersAdded counts the filled prefix that is copied below.
			VirtualRuleContainer[] containers = null;
			int containersAdded = 0;
			try {
				// aspects.get(i) is indexed by the array index, so aspects and containers stay
				// aligned even when some aspects are skipped.
				List<String> aspects = genProviderForModules.getAspectsForClass(aThread , super.getInstanceClass());
				containers = new VirtualRuleContainer[aspects.size()];
				for (int i = 0; i < containers.length; i++) {
					String aspect = aspects.get(i);
					if (aConfig.doesVTableStoreAspect(aspect)) {
						// Forced assembly only changes which factory method builds the container;
						// the fallback below always uses a plain aspect container, even when
						// forcing was requested.
						VirtualRuleContainer container =  aForceAssembly ? aFactory.createForcedAssemblyContainer(aspect)
																						 	 : aFactory.createAspectContainer(aspect); 
						containers[containersAdded++] = container;
					}
				}
			} catch (FirstUseAssemblerException aFUAE) {
				// The aspects of this class could not be loaded, so fall back
				// to assuming that only the "Action" aspect exists.
				oLog.error("Unable to load aspects for class "+getInstanceClass()+"; assuming it has the following aspects: "+"Action", aFUAE);
				// On lookup failure a single "Action" container is used, regardless of whether the
				// vtable would normally store that aspect.
				containers = new VirtualRuleContainer[] {
					aFactory.createAspectContainer("Action")
				};
				containersAdded = 1;
			}
			// The atomic array is sized exactly to the containers kept, e.g. 5 aspects with 3
			// stored gives length 3, so no null slots reach the lookup loops.
			mContainers = new AtomicReferenceArray<VirtualRuleContainer>(containersAdded);
			for (int i = 0; i < containersAdded; i++) {
				mContainers.set(i, containers[i]);
			}
		}
	}
	
	/**
	 * @return current tenant ID or <code>null</code>
	 */
	@Override
	public String getTenantId() {
		return mTenantId;
	}
	
	/**
	 * Get the rule checksum (may be <code>0</code> if not applicable)
	 */
	public int getChecksum()
	{
		return mChecksum;
	}
	
	/**
	 * Determines the availability of this candidate for the current tenant
	 * @return the availability for this candidate, or "No" if the tenant does not match
	 * @see ClassMap
	 */
	@Override
	public String getAvailability() {
		// We use parent method to check availability, but by returning "No" this candidate
		// will not be available in case tenant is not matching.
		String avail = null;
		// A candidate from another tenant reports "No" so that rule resolution treats it as
		// unavailable without removing it from shared lists.
		if (this.matchesTenantId()) {
			avail = super.getAvailability();
		} else {
			avail = "No";
		}
		return avail;
	}
	
	/**
	 * Compares two VirtualTableCandidate objects on the basis of their handles
	 * @param aOther The object to be compared against.
	 * @return <code>true</code> if both the objects have identical handles and their tenantId are equal.
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object aOther) {
		// Any non-null object that is not a VirtualTableCandidate causes a ClassCastException here
		// rather than returning false.
		if (aOther == null) {
			return false;
		}
		boolean answer = false;
		if (aOther == this) {
			answer = true;
		}
		else {
			VirtualTableCandidate other = (VirtualTableCandidate) aOther;
			// Only handle and tenant take part; all other candidate fields are ignored.
			answer = keysAreEqual(getHandle(), mTenantId, other.getHandle(), other.mTenantId);
		}
		return answer;
	}
	
	/**
	 * Quick method of checking functional equality of key data members without the necessity of constructing
	 * an empty object before comparing
	 * 
	 * @param aInsKey1 Key data from one
	 * @param aTenantId1 Tenant data from one
	 * @param aInsKey2 Key data from two
	 * @param aTenantId2 Tenant data from two
	 * @return True if key data members are functionally equal.
	 */
	public static boolean keysAreEqual(String aInsKey1, String aTenantId1, String aInsKey2, String aTenantId2)
	{
		// aInsKey1 must be non-null.
		boolean result = aInsKey1.equals(aInsKey2);
		// When the first tenant is null, the second tenant is not checked, so the result can
		// differ depending on argument order.
		if (result && (aTenantId1 != null))
		{
			result = aTenantId1.equals(aTenantId2); 
		}
		return result;
	}

	/**
	 * Generates the hashCode for the VirtualTableCandidate.
	 * @return Generated hashcode
	 */
	@Override 
	public int hashCode() {
		// Combines the same two fields as equals, so equal candidates hash equally whenever both
		// tenants are set.
		int hashCode = 17;
		hashCode = 31 * hashCode + getHandle().hashCode();
		hashCode = 31 * hashCode + ((mTenantId == null) ? 0 : mTenantId.hashCode());
		return hashCode;
	}
	
	/**
	 * Obtain the executable container for the input aspect
	 * @param aAspect                          Aspect string
	 * @param aOnThread                      Current PR Thread envelope
	 * @param aUsingHandler                 Virtual table's assembly handler
	 * @param aAssemblyParams              Assembly parameters, which must be <code>null</code>
	 * @return Executable container
	 * @throws FirstUseAssemblerException  invalid aspect or assembly error
	 */
	public VirtualRuleContainer getExecutableContainerFor(
			String aAspect, 
			IPRThread aOnThread, 
			AssemblyHandler aUsingHandler, 
			AssemblyParameters aAssemblyParams)
			throws FirstUseAssemblerException {
		
		VirtualRuleContainer result = null;
		int index = -1;
		
		// The container cannot be assembled or retrieved if the assembly parameters 
		// are non-<code>null</code>.
		if (aAssemblyParams != null) {
			// Containers here do not vary by assembly parameters, so any non-null parameters are
			// rejected instead of being silently ignored.
			throw new IllegalStateException(
				String.format("Container cannot vary/upgrade based on AssemblyParameters:%s for candidate %s", 
					aAssemblyParams, this));
		}
		
		// Linear scan; the array is short, one entry per stored aspect.
		for (int i = 0; i < mContainers.length(); i++) {
			VirtualRuleContainer current = mContainers.get(i);
			if (current.getAspect().equals(aAspect)) {
				result = current;
				index = i;
				break;
			}
		}
		
		// Some classes don't define any aspects at all. For these, the aspect is
		// undefined; we still want to store them so we can potentially upgrade them
		// to executable during assembly
		if ((result == null) && (mContainers.length() == 1)) {
			VirtualRuleContainer current = mContainers.get(0);
			if (current.getAspect().equals("(undefined)")) {
				result = current;
				index = 0;
			}
		}
		
		// Reject unknown aspects.
		if (result == null) {
			throw new FirstUseAssemblerException("Invalid aspect specified: "+aAspect);
		}
		
		// isExecutable is checked without the lock; upgradeContainerFor rechecks it, so a thread
		// that waited for the lock returns the already upgraded container.
		if (!result.isExecutable()) {
			if (gIsolateAssembly) {
				// Synchronize on candidate to guarantee thread-safe upgrade -- if our
				// thread is executing the container upgrade, no other threads will be able to.
				// Once another thread receives synch lock, container will have already been
				// upgraded and we can just return it.
				synchronized (this)
				{
					// Holding the candidate lock means at most one upgrade per candidate runs at a
					// time, across all its aspects.
					result = upgradeContainerFor(index, aOnThread, aUsingHandler);
				}
			} else {
				result = upgradeContainerFor(index, aOnThread, aUsingHandler);
			}
		} else if (oVTableTrace.isDebugEnabled()) {
			oVTableTrace.debug("Found existing executable container "+result+" for "+aAspect+" in candidate "+toString());
		}
				
		return result;
	}

	/**
	 * Compares handles and tenant information to determine
	 * if this candidate data matches what is requested; ignores all other fields!
	 * @param aHandle Handle to match
	 * @return <code>true</code> for matches, <code>false</code> otherwise
	 */
	public boolean matchesHandleAndTenant(String aHandle) {
		boolean matches = false;
		if (getHandle().equals(aHandle)) {
			matches = matchesTenantId();
		}
		return matches;
	}
		
	/**
	 * Determines if candidate applies to current tenant (multitenant only)
	 * @return <code>true</code> if candidate has no tenant information, is shared, or
	 *   if the candidate tenant information matches this requestor's tenant information
	 */
	public boolean matchesTenantId() {
		boolean matches = true;
		if (mTenantId != null) {
			// The literal "shared" tenant matches every requestor; otherwise the requestor's
			// tenant ID hash must equal mTenantId.
			matches = "shared".equals(mTenantId) || mTenantId.equals(getCurrentTenantId());
		}
		return matches;
	}
	
	/**
	 * true if the candidate's insid matches the given id
	 * 
	 */
	public boolean matchesInsId(String aInsId){
		// A null argument matches only a candidate whose insId is also null.
		return aInsId== null ? getInsId()==null : aInsId.equals(getInsId());
	}
	
	
	public boolean matchesInsIdAndTenant(String aInsId){
		return matchesTenantId() && matchesInsId(aInsId);
	}
	/**
	 * Determines if candidate applies to argument tenant (multitenant only)
	 * @param aTenantID Tenant ID to match
	 * @return <code>true</code> only if the candidate has tenant information
	 *   and it matches aTenantID
	 */
	public boolean matchesTenantId(String aTenantID) {
		// Unlike the no-argument form, a candidate without a tenant or a "shared" one never
		// matches here.
		boolean matches = false;
		if (mTenantId != null) {
			matches = mTenantId.equals(aTenantID);
		}
		return matches;
	}
	
	/**
	 * Obtains the current tenant ID
	 * @return Tenant ID or <code>null</code>
	 */
	private String getCurrentTenantId() {
		String currentTenantId = null;
		// The thread and requestor are only looked up when the candidate is tenant-specific; null
		// at any step returns null, which then fails the match.
		if (mTenantId != null) {
			PRThread thread = ThreadContainer.get();
			if (thread != null) {
				IPRRequestor requstor = (IPRRequestor) thread.getRequestor();
				if (requstor != null) {
					currentTenantId = requstor.getTenantIDHash();
				}
			}				
		}
		return currentTenantId;
	}
	
	/**
	 * Upgrades the container at the given index to an executable one.
	 * @param aIndex								index to compare and set on
	 * @param aOnThread							PRThread context for upgrade
	 * @param aUsingHandler					Handler for assembly spooling
	 * @return executable VRC
	 * @throws FirstUseAssemblerException	bad handle or assembly error
	 */
	private VirtualRuleContainer upgradeContainerFor(int aIndex, IPRThread aOnThread, AssemblyHandler aUsingHandler)
		throws FirstUseAssemblerException {
			
		VirtualRuleContainer current = mContainers.get(aIndex);
		VirtualRuleContainer upgrade = null; 
		if (!current.isExecutable()) {
			// Upgrade runs before the swap; when several threads race without isolation, each may
			// assemble, but only one result is stored.
			upgrade = current.upgrade(aOnThread, this, aUsingHandler);
			boolean set = false;
			if (gIsolateAssembly) {
				// Plain set is enough in isolated mode because the caller holds the candidate
				// lock.
				mContainers.set(aIndex, upgrade);
				set = true;
			} else {
				// Attempt to set the new value.  Only one thread
				// needs to succeed.
				set = mContainers.compareAndSet(aIndex, current, upgrade);
				if (!set) {
					// Couldn't set the value; re-get it. 
					upgrade = mContainers.get(aIndex);
				}
			}
			
			if (oVTableTrace.isDebugEnabled()) {
				oVTableTrace.debug("Upgrade from "+current+" to "+upgrade+" successful? "+set+" for "+toString());
			}
		} else {
			upgrade = current;
			if (oVTableTrace.isDebugEnabled()) {
				oVTableTrace.debug("No need to upgrade container; Existing container "+current+" found for "+toString());
			}
		}
				
		return upgrade;
	}
		
	/**
	 * Replaces the VirtualRuleContainer for the given aspect.
	 * 
	 * @param aAspect 					Aspect for which the container holds
	 * @param aContainer				Container to replace current instance; <code>null</code> is ignored
	 * @return									<code>true</code> if update succeeded
	 */
	public boolean updateContainer(String aAspect, VirtualRuleContainer aContainer) {
		boolean matched = false;
		if (aContainer != null) {
			for (int i = 0; i < mContainers.length(); i++) {
				// Only the first container with a matching aspect is replaced; no match leaves the
				// array unchanged and returns false.
				if (aAspect.equals(mContainers.get(i).getAspect())) {
					mContainers.set(i, aContainer);
					matched = true;
					break;
				}
			}
		}
		return matched;
	}
	
	public VirtualRuleContainer removeContainer(String aHash) {
		// Always returns null and removes nothing.
		return null;
	}

	/**
	 * Collects the instance class names of all containers in this candidate into aResult.
	 */
	public void collectClassNames(Set<String> aResult) {
		for (int i = 0; i < mContainers.length(); i++) {
			String name = mContainers.get(i).getInstanceClassName();
			if (name != null) {
				aResult.add(name);
			}
		}
	}
	
	/**
	 * Debug-friendly method to return current, unsynchronized listing of all assembled aspects
	 * and instance classes in this candidate. 
	 */
	@Override
	public Map<String,String> aspectInfo() {
		Map<String,String> info = new HashMap<String,String>();
		for (int i = 0; i < mContainers.length(); i++) {
			String name = mContainers.get(i).getAspect();
			if (name != null) {
				String aImplementationClassName = mContainers.get(i).getInstanceClassName();
				if (aImplementationClassName == null)
				{
					// Placeholder name shown when a container has no implementation class yet.
					aImplementationClassName  = StringUtils.concat(0, "com.belvarex.generated.", "EMPTY_IMPL_NAME");
				}
				info.put(name, aImplementationClassName);
			}
		}			
		return info;
	}

	/**
	 * Estimates the total memory consumption by this object.
	 * @return Size of this object in bytes.
	 */
	@Override
	public int estimateDataSize()
	{
		int estimatedSize = super.estimateDataSize();
		// Adds a fixed 12 bytes on top of the superclass size plus each container's own estimate.
		estimatedSize += 3 * 4; // 3 32-bit integers
		for (int i = 0; i < mContainers.length(); i++)
		{
			estimatedSize += mContainers.get(i).getEstimatedSize();
		}
		return estimatedSize;
	}
	
	/**
	 * @return the number of aspect containers this candidate is managing
	 */
	public int getContainerCount() {
		return mContainers.length();
	}
	
	/**
	 * Reflectionless, log-friendly dump of this candidate.  Lacks structure, but easy to read if you know what you are looking for.
	 * Includes aspects and their implementation class names.
	 * @return String for logging
	 */
	@Override
	public String toDebugString() {
		String superDebugText = super.toDebugString();
		// The builder starts at twice the superclass text length, leaving room for checksum,
		// tenant and aspect entries.
		StringBuilder builder = StringBuilderFactory.acquire(2*superDebugText.length());
		builder.append(superDebugText);
		builder.append('\t').append(mChecksum).append('\t').append(mTenantId);
		for (Map.Entry<String,String> aspect : aspectInfo().entrySet()) {
			builder.append('\t').append(aspect.getKey()).append(':').append(aspect.getValue());
		}
		return StringBuilderFactory.exchangeForString(builder);
	}

	/**
	 * @param aDatabase Database to obtain the page from.
	 * @param aControlParams Ignored.
	 * @return The clipboard page for this candidate.
	 */
	public ClipboardPage getPage(EngineDatabase aDatabase, AssemblyParameters aControlParams)
	{
		return getPage(aDatabase);
	}

}
