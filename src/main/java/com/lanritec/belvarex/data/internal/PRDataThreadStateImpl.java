package com.lanritec.belvarex.data.internal;

import com.lanritec.belvarex.data.external.PRDataThreadState;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.clipboard.ChangedPropertyListsImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread data-layer settings, reset by clearForReuse and clearForDisposal when the thread is
 * pooled or discarded.
 */
public class PRDataThreadStateImpl
	 extends PRThreadStateImpl
	 implements PRDataThreadState {

	private static final String VERSION =
		ModuleVersion.register("$Id: PRDataThreadStateImpl.java 99841 2014-07-31 16:59:29Z DevUserA $");

	/**
	 * Controls Java Page Object generation for the current thread.
	 */
	protected boolean mJavaPageObjectGenerationEnabled = true;

	/**
	 * Controls lookup of metadata associated with dynamic properties for the
	 * current thread.
	 */
	protected boolean mPropertyInfoLookupEnabled = true;

	/** Determines if caching is enabled for the current thread. */
	private boolean mCachingEnabled = true;

	/**
	 * Determines if data updates are kept track of in the history table for the
	 * current thread
	 */
	private boolean mHistoryDisabled = false;

	/** Stores the associated rule effective date override. */
	private Date mRuleDateOverride = null;

	private ChangedPropertyListsImpl mChangedPropertyLists =
		new ChangedPropertyListsImpl();

	/** Are the database operations being processed in deferred mode? */
	private boolean mIsProcessingDeferredOperations;

	boolean mDisableTableCreation = false;

	boolean mIgnoreDBByteGovernor = false;

	private DateFormat mDBDateFormat=null;

	public PRDataThreadStateImpl(IPRThread aThread) {

		super(aThread);

	}

	/** Passivates the DB thread state for thread pooling. */
	@Override
	@SuppressWarnings("unchecked")
	public Map passivate() {
		
		// Nothing is carried across pooling: the map is always empty and activate ignores what it
		// is given.
		return new HashMap();

	}

	/** Activates the DB thread state from thread pooling. */
	@Override
	@SuppressWarnings("unchecked")
	public void activate(Map aPassivatedMap) {
	}

	/** Clears DB thread-associated state for disposal. */
	@Override
	public void clearForDisposal() {

		// Every flag returns to its field default so a disposed state carries nothing into later
		// use.
		mPropertyInfoLookupEnabled = true;
		mCachingEnabled = true;
		mHistoryDisabled = false;
		mRuleDateOverride = null;
		mIsProcessingDeferredOperations = false;
		mJavaPageObjectGenerationEnabled = true;
		// The lists are dropped rather than cleared, so any later call to getStepChangeList or
		// clearForReuse on this instance fails with a NullPointerException until
		// setChangedPropertyLists installs new lists.
		mChangedPropertyLists = null;
		mDisableTableCreation = false;
		mIgnoreDBByteGovernor = false;
		// The formatter is cached per instance, so dropping it here makes getDBDateFormat build a
		// fresh one on the next call.
		mDBDateFormat=null;

	}

	/** Clears DB thread-associated state for reuse. */
	public void clearForReuse() {

		// Clearing keeps the same lists object for reuse; this fails if the lists were nulled by
		// clearForDisposal and not replaced.
		mChangedPropertyLists.clear();

		// The same flag resets as clearForDisposal, but the cached date formatter is kept because
		// its pattern and time zone do not change.
		mPropertyInfoLookupEnabled = true;
		mCachingEnabled = true;
		mHistoryDisabled = false;
		mRuleDateOverride = null;
		mIsProcessingDeferredOperations = false;
		mJavaPageObjectGenerationEnabled = true;
		mDisableTableCreation = false;
		mIgnoreDBByteGovernor = false;

	}

	/**
	 * Evaluates the value of the Circumstance Property (e.g.
	 * .pxCircumstance.CallCenter)
	 * 
	 * @param aCircumstanceProp
	 *            The reference of the desired Circumstance property
	 * @return The evaluated Circumstance property value in string
	 *         format, or an empty string if it is not available.
	 */
	public final String getCircumstanceValue(String aCircumstanceProp) {
		// A null or empty reference returns "" without touching the thread, so callers never need
		// a null check.
		if ((aCircumstanceProp == null) || (aCircumstanceProp.length() == 0)) {
			return "";
		}
		// When the thread has a public API, evaluation is delegated to it, and the clipboard
		// lookup below runs only without one.
		if (mThread.getPublicAPI() != null) {
			return ((IExecutable) mThread.getPublicAPI())
				.getCircumstanceValue(aCircumstanceProp);
		}
		PropertyReference.I eval =
			PropertyReferencePoolImpl.get(aCircumstanceProp);
		ClipboardProperty circ = eval.get(mThread);
		// Only a scalar property yields a string; a missing, list or group value gives "".
		if ((circ == null) || !circ.isScalar()) {
			return "";
		}

		return circ.getStringValue();
	}

	/**
	 * Evaluates the value of the Circumstance Property (e.g.
	 * .pxCircumstance.CallCenter)
	 * 
	 * @param aCircumstanceProp
	 *            The reference of the desired Circumstance property
	 * @return The evaluated Circumstance property value as a
	 *         clipboard property, or null if it is not available.
	 */
	public final ClipboardProperty getCircumstanceProperty(
		String aCircumstanceProp) {

		if ((aCircumstanceProp == null) || (aCircumstanceProp.length() == 0)) {
			return null;
		}
		if (mThread.getPublicAPI() != null) {
			return ((IExecutable) mThread.getPublicAPI())
				.getCircumstanceProperty(aCircumstanceProp);
		}
		PropertyReference.I eval =
			PropertyReferencePoolImpl.get(aCircumstanceProp);
		ClipboardProperty circ = eval.get(mThread);
		// Non-scalar or missing results give null here, matching the empty string of
		// getCircumstanceValue.
		if ((circ == null) || !circ.isScalar()) {
			return null;
		}
		return circ;
	}

	/**
	 * Returns the lists of changed properties.
	 * 
	 * @return The lists of changed properties.
	 */
	public final ChangedPropertyListsImpl getChangeLists() {

		return getChangedPropertyLists();

	}

	/** Gets the current set of changed properties. */
	public final Map getStepChangeList() {

		// Index 1 selects the step-level list from the changed property lists.
		return getChangedPropertyLists().get(1);

	}

	/** Gets the current set of changed properties for update. */
	public final Map getStepChangeListForUpdate() {

		return getChangedPropertyLists().getForUpdate(1);

	}

	/** Sets the cache enabled state for the current thread. */
	public void setCacheEnabled(boolean aEnabled) {

		mCachingEnabled = aEnabled;

	}

	/** Gets the cache enabled state for the current thread. */
	public boolean getCacheEnabled() {

		return mCachingEnabled;

	}

	/** Sets the rule effective date override for the current thread. */
	public void setRuleDateOverride(Date ruleDateOverride) {

		mRuleDateOverride = ruleDateOverride;

	}

	/** Gets the rule effective date override for the current thread. */
	public Date getRuleDateOverride() {

		return mRuleDateOverride;

	}

	/** Sets the changed properties lists for the current thread. */
	public void setChangedPropertyLists(ChangedPropertyLists changedPropertyLists) {

		mChangedPropertyLists = (ChangedPropertyListsImpl)changedPropertyLists;

	}

	/**
	 * Returns the changedPropertyLists.
	 * 
	 * @return The changedPropertyLists
	 */
	public ChangedPropertyListsImpl getChangedPropertyLists() {

		return mChangedPropertyLists;

	}

	/**
	 * Gets whether the database operations should be processed in deferred mode
	 * for the current thread.
	 */
	public boolean isProcessingDeferredOperations() {

		return mIsProcessingDeferredOperations;

	}

	/**
	 * Sets whether the database operations should be processed in deferred mode
	 * for the current thread.
	 */
	public void setIsProcessingDeferredOperations(boolean flag) {

		mIsProcessingDeferredOperations = flag;

	}

	/** Controls whether dynamic property information is looked up. */
	public final boolean getPropertyInfoLookupEnabled() {

		return mPropertyInfoLookupEnabled;

	}

	/** Sets whether dynamic property information is looked up. */
	public final void setPropertyInfoLookupEnabled(boolean aValue) {

		mPropertyInfoLookupEnabled = aValue;

	}

	/** Gets the flag for java page object generation */
	public final boolean getJavaPageObjectGenerationEnabled() {

		return mJavaPageObjectGenerationEnabled;

	}

	/** Sets the flag and returns the old value */
	public final boolean setJavaPageObjectGenerationEnabled(boolean aValue) {

		// Returning the previous value lets a caller disable generation temporarily and restore
		// the exact prior setting afterwards.
		boolean oldValue = mJavaPageObjectGenerationEnabled;
		mJavaPageObjectGenerationEnabled = aValue;
		return oldValue;

	}

	/**
	 * Sets the flag indicating whether tables should be created.
	 * 
	 * @param aDisableTableCreation
	 *            if set to false, tables will be created
	 */
	public void setTableCreationDisabled(boolean aDisableTableCreation) {

		mDisableTableCreation = aDisableTableCreation;

	}

	/**
	 * Returns true if table creation is disabled.
	 */
	public boolean isTableCreationDisabled() {

		return mDisableTableCreation;

	}

	/**
	 * Sets the flag indicating whether the database byte governor should be
	 * ignored.
	 * 
	 * @param ignoreDBByteGovernor
	 *            if true, then the byte governor will be ignored.
	 */
	public void setIgnoreDBByteGovernor(boolean ignoreDBByteGovernor) {

		mIgnoreDBByteGovernor = ignoreDBByteGovernor;

	}

	/**
	 * Returns true if the database byte governor should be ignored.
	 */
	public boolean isIgnoreDBByteGovernor() {

		return mIgnoreDBByteGovernor;

	}
	
	/**
	 * 
	 * Returns the date formatter that is based on the common time zone for the 
	 * database table.
	 */
	@Override
	public final DateFormat getDBDateFormat() {
		// Created lazily and then reused; SimpleDateFormat is not thread-safe, so each thread
		// state holds its own copy.
		if (mDBDateFormat == null) { 
			mDBDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
			// Formats in the database default time zone rather than the JVM zone, so stored
			// timestamps share one zone.
			mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);
		}
		return mDBDateFormat;
	}
}
