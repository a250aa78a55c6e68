package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.DeclarativeConversionUtility;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.util.URLObfuscation;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {
	
	protected static final LogHelper oLog = new LogHelper(Executable.class);
	
	/**
	 * Masks requestor ids written to the log.
	 */
	private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
	
	/**
	 * Caller of this executable.
	 */
	protected final Executable mCaller;
	
	/**
	 * Link to the thread for which this executable is executed.
	 */
	protected final IPRThread mThread;
	
	/** 
	 * Storage for the name of the rule set in scope of which this executable 
	 * has been activated.
	 */
	private String mActivityRuleSet = "";
	
	private boolean mIsBackwardChaining;
	
	private boolean mIsAutoChainAvoided;

	/**
	 * Profiler object of this executable.
	 */
	protected ApplicationProfiler mProfiler;

	private static boolean gPreventmissingpropertyexceptionforbackwardchaining=false;
	
	/**
	 * Finds the entry of aTriples closest to aVersion among the entries that belong to the same
	 * ruleset as the entry at aStarting. A withdrawn entry hides the lower versions of its
	 * major version that match aVersion.
	 * 
	 * @param aVersion the requested version, may be null or empty
	 * @param aTriples the ruleset/version/availability entries
	 * @param aStarting the index of the first entry of the ruleset
	 * @return the index of the closest entry, -2 if aTriples is null, -3 if no entry matches
	 */
	private int getClosestVersion(String aVersion, LibraryMetadata.TripletMetadata[] aTriples, int aStarting) {
		// Callers can tell the outcomes apart: an index of 0 or more is a match, -2 means there
		// were no entries at all and -3 means no entry of the ruleset satisfies aVersion.
		if (aTriples == null) {
			return -2;
		}
		// last entry that belongs to the same ruleset as the starting entry
		int ending = aStarting;
		// This scan runs to the end of the array and does not stop at the first different ruleset,
		// so ending is the last index anywhere whose ruleset name equals the starting one.
		int tripleCount = aTriples.length;
		String rulesetName = aTriples[aStarting].getRuleset();
		for (int current = aStarting; current < tripleCount; current++) {
			if (aTriples[current].getRuleset().equals(rulesetName)) {
				ending = current;
			}
		}
		// With no requested version, the last entry of the ruleset is returned as is, even if it
		// is withdrawn.
		if (aVersion == null || aVersion.length() == 0) {
			return ending;
		}
		// The length decides which two-digit groups of aVersion are compared. A length of 5 or
		// more includes the minor group at offset 3, and a length of exactly 8 also includes the
		// revision group at offset 6. For example, "01" gives major only, "01-02" gives major and
		// minor, and "01-02-03" gives all three.
		int versionLength = aVersion.length();
		boolean hasMinor = false;
		boolean hasRev = false;
		if (versionLength >= 5) {
			hasMinor = true;
		}
		if (versionLength == 8) {
			hasRev = true;
		}
		int compareVal;
		boolean withdrawnShadow = false;
		// The walk runs from ending back down to aStarting, so entries are visited from the last
		// index to the first.
		for (int entry = ending; entry >= aStarting; entry--) {
			String version = aTriples[entry].getVersion();
			String availability = aTriples[entry].getAvailability();
			// The shadow set by a withdrawn entry lasts only within one major version. It is
			// cleared when the entry at the next index has a different major group, or when this
			// is the last array entry.
			if (majorVersionChange(aTriples, entry)) {
				withdrawnShadow = false;
			}
			// Once set, the shadow makes every later match within the same major version be
			// skipped, so versions below a withdrawn one are hidden.
			if (!withdrawnShadow && availability.equalsIgnoreCase("Withdrawn")
					&& versionBelongsToCurrentContext(aVersion, version, hasMinor, hasRev)) {
				withdrawnShadow = true;
			}
			// Only the first two characters are compared here. compareVal > 0 means aVersion's
			// major group is greater than this entry's.
			compareVal = compareVersionDigits(aVersion, version, 0);
			if (compareVal == 0) {
				if (withdrawnShadow) {
					continue;
				}
				if (!hasMinor) {
					return entry;
				}
				compareVal = compareVersionDigits(aVersion, version, 3);
				if (compareVal == 0) {
					if (!hasRev) {
						return entry;
					}
					compareVal = compareVersionDigits(aVersion, version, 6);
					if (compareVal == 0) {
						return entry;
					}
					// The revision of this entry is above the requested one, so the walk moves on
					// to an earlier index.
					if (compareVal < 0) {
						continue;
					}
					if (compareVal > 0) {
						return entry;
					}
				}
				// This check is reached with the result of the minor comparison, or of the
				// revision comparison when that was neither 0, below 0 nor above 0 (which cannot
				// happen). A minor group above the requested one moves on to the next entry, and
				// one below it returns this entry.
				if (compareVal < 0) {
					continue;
				}
				if (compareVal > 0) {
					return entry;
				}
			}
			// This entry's major group is below the requested one, so it is returned even if a
			// shadow is active.
			if (compareVal > 0) {
				withdrawnShadow = false;
				return entry;
			}
		}
		return -3;
	}
	
	/**
	 * This looks at the entry at index + 1 and compares only the major group. The last entry of
	 * the array always counts as a change.
	 */
	private boolean majorVersionChange(LibraryMetadata.TripletMetadata[] aTriples, int index) {
		if (index < aTriples.length - 1) {
			String currentVersion = aTriples[index].getVersion();
			index++;
			String prevVersion = aTriples[index].getVersion();
			if (compareVersionDigits(currentVersion, prevVersion, 0) == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true when version is equal to or below aVersion in each group the request specifies.
	 * For example, aVersion "01-05" with version "01-03" gives true, and with "01-07" it gives
	 * false.
	 */
	private boolean versionBelongsToCurrentContext(String aVersion, String version, boolean hasMinor, boolean hasRev) {
		int compareVal = compareVersionDigits(aVersion, version, 0);
		if (compareVal == 0) {
			if (!hasMinor) {
				return true;
			}
			compareVal = compareVersionDigits(aVersion, version, 3);
			if (compareVal == 0) {
				if (!hasRev) {
					return true;
				}
				compareVal = compareVersionDigits(aVersion, version, 6);
				if (compareVal == 0) {
					return true;
				}
				if (compareVal > 0) {
					return true;
				}
				if (compareVal < 0) {
					return false;
				}
			}
			if (compareVal > 0) {
				return true;
			}
			if (compareVal < 0) {
				return false;
			}
		}
		if (compareVal < 0) {
			return false;
		}
		if (compareVal > 0) {
			return true;
		}
		return true;
	}
	
	/**
	 * Compares the two-digit group starting at offset in both version strings.
	 */
	private int compareVersionDigits(String str1, String str2, int offset) {
		// Both strings must have at least offset + 2 characters, or charAt throws
		// StringIndexOutOfBoundsException. The result is a raw character difference, so only its
		// sign has meaning. For example, "05" against "03" gives 2.
		char c1 = str1.charAt(offset);
		char c2 = str2.charAt(offset);
		int result = c1 - c2;
		if (result == 0) {
			offset++;
			c1 = str1.charAt(offset);
			c2 = str2.charAt(offset);
			result = c1 - c2;
		}
		return result;
	}
	
	@Override
	public ClipboardPage getExpressionFUA(ClipboardPage aRule, boolean aRuntime) {
		return PREngineProvider.getGen().getExpressionFUA(this, aRule, null, aRuntime);
	}
	
	@Override
	public ClipboardPage getExpressionFUA(ClipboardPage aRule, String aAspect, boolean aRuntime) {
		return PREngineProvider.getGen().getExpressionFUA(this, aRule, aAspect, aRuntime);
	}	
	/**
	 * Returns the flattened application stack of the current context.
	 * @return the flattened app stack
	 * @throws DatabaseException 
	 * @throws InvalidConfigurationException 
	 */
	@Override
	public List<ClipboardPage> getFlattenedApplicationStack() throws DatabaseException, InvalidConfigurationException {
		return ((IAuthorization)mThread.getAuthorization()).getContext().getFlatennedAppStack(mThread);
	}
	
	/**
	 * Returns the flattened application stack for the given application.
	 * @param aAppName the name of the application.
	 * @param aAppVersion the version of the application.
	 * @return the flattened app stack list
	 * @throws DatabaseException 
	 * @throws InvalidConfigurationException 
	 */
	@Override
	public List<ClipboardPage> getFlattenedApplicationStack(String aAppName, String aAppVersion)
					throws DatabaseException, InvalidConfigurationException {
		return PREngineProvider.getSession().static_ContextUtils().getFlattenedApplicationStack(aAppName, aAppVersion, mThread);
	}
	
	/**
	 * Returns the flattened application stack for the given application page.
	 */
	@Override
	public List<ClipboardPage> getFlattenedApplicationStack(ClipboardPage appPage) throws DatabaseException, InvalidConfigurationException {
		return PREngineProvider.getSession().static_ContextUtils().getFlattenedApplicationStack(appPage, mThread);
	}

	
	/**
	 * Validate that a rule set spec is valid.  
	 * If it is invalid, add a message to the property and return false.
	 * If it is valid, normalize the rule set spec in the property and return true.
	 *  
	 * @param aRuleSetSpecProperty the rule set spec property to be validated
	 * @return true if the rule set spec is valid
	 * @throws DatabaseException 
	 */
	@Override
	public boolean validateRuleSetSpec(ClipboardProperty aRuleSetSpecProperty, RulesetContext aRuleSetContext) throws DatabaseException {
		try {
			// A syntactically invalid spec throws BadRulesetException here, which is caught below
			// and turned into a message on the property.
			RuleSetSpecification rs = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRuleSetSpecProperty.getStringValue());
			// Look for the ruleset
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap dbNameKeys = smFactory.acquire();
			dbNameKeys.putString("pxObjClass", "Rule-RuleSet-Name");
			dbNameKeys.putString("pyRuleSetName", rs.getName());
			// When no RulesetContext is given, the lookup goes to the thread's database.
			ClipboardPage ruleSetName = aRuleSetContext == null?mThread.getDatabase().open(dbNameKeys, false):aRuleSetContext.open(dbNameKeys);
			// The map is returned to the thread-local factory right after the open, before any
			// early return.
			smFactory.release(dbNameKeys);
			if (ruleSetName == null) {
				aRuleSetSpecProperty.addMessage("Validate-UnknownRuleSetName\t" + rs.getName());
				return false;
			}

			// Create and populate the query page for the ruleset version
			ClipboardPage listPage = ClipboardPageFactory.acquire(getThread(), false);
			listPage.putString("pxObjClass", "Code-Pega-List");
			listPage.putString("pyObjClass", "Rule-RuleSet-Version");
			// One matching row is enough to prove the version exists, so the query asks for a
			// single record.
			listPage.putString("pyMaxRecords", "1");
			
			ClipboardPage listDefPage = listPage.getPage("pyListDef");
			listDefPage.putString("pxObjClass", "Rule-Obj-List");
			ClipboardPage outputPropertyPage = listDefPage.getProperty("pyLines").getPageValue(1);
			outputPropertyPage.putString("pyLinesFieldName", "pyRuleSetVersionID");
	
			ClipboardPage nameCondition = listPage.getProperty("pyCondition").getPageValue(1);
			nameCondition.putString("pyConditionFieldName", "pyRuleSetName");
			nameCondition.putString("pyConditionOperation", "=");
			nameCondition.putString("pyConditionValue1", rs.getName());
			
			ClipboardPage versionCondition = listPage.getProperty("pyCondition").getPageValue(2);
			String versionFilter = rs.getVersionString();
			// A negative revision means the spec has no revision part, so a prefix "like" match
			// accepts any revision. For example, "01-02" becomes the filter "01-02%".
			if(rs.getRevision()<0) {
				versionCondition.putString("pyConditionOperation", "like");
				versionFilter = StringUtils.concat(0, versionFilter, "%");
			} else {
				versionCondition.putString("pyConditionOperation", "=");
			}
			versionCondition.putString("pyConditionFieldName", "pyRuleSetVersionID");
			versionCondition.putString("pyConditionValue1", versionFilter);
			
			if (mThread.getDatabase().list(listPage, false) == 0) {
				aRuleSetSpecProperty.addMessage(StringUtils.concat(0, "Validate-UndefinedVersionInRuleSet\t", rs.getVersionString(), "\t", rs.getName()));
				return false;
			}

			// Return the corrected name
			StringBuilder sbFormattedName = StringBuilderFactory.acquire();
			// The name is taken from the stored ruleset record, not from the input. This
			// normalises the value to "Name:version".
			sbFormattedName.append(ruleSetName.getString("pyRuleSetName"));
			sbFormattedName.append(':');
			sbFormattedName.append(rs.getVersionString());
			aRuleSetSpecProperty.setValue(StringBuilderFactory.exchangeForString(sbFormattedName));
			return true;
		}
		catch (BadRulesetException ex) {
			aRuleSetSpecProperty.addMessage(ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Get a reference for a rule set spec from the rule set specification cache.
	 * If the spec parameter is syntactically invalid, throw a BadRulesetException.
	 * 
	 * @param aSpec a link to specification.
	 * @return a reference to a syntactically valid rule set specification.
	 * @throws BadRulesetException if the spec is invalid.
	 */
	@Override
	public RuleSetSpecification getRuleSetSpec(String aSpec) throws BadRulesetException {
		return PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aSpec);
	}
	
	/**
	 * Build a RuleSetList using the specified application page, omit personal and override rulesets.
	 * @param aApplication a page of an application
	 * @return A ClipboardProperty containing the application's ruleset list, minus
	 * 			  personal and override rulesets, or null on error.
	 */
	@Override
	public ClipboardProperty createRuleSetListFromApplication(ClipboardPage aApplication) {
		RulesetList rslRef = null;

		try {
			rslRef = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(mThread, aApplication);
		}
		catch(InvalidConfigurationException icEx) {
			oLog.error("Unable to process Application definition for a specified clipboard page.", icEx);
			return null;
		}

		return removePersonalAndOverrideRuleSetsFromList(rslRef);
	}

	
	/** (Overload with String arguments)
	 * Build a RuleSetList using the specified application name and version, omit personal and 
	 * override rulesets.
	 * @param aAppName An application name without the version number.
	 * @param aAppVersion The application version.
	 * @return a ClipboardProperty containing the application's RuleSetList, minus
	 * 			  personal and override rulesets.  If there is an error, log it and return null.
	 */
	@Override
	public ClipboardProperty createRuleSetListFromApplication(String aAppName, String aAppVersion) {
		RulesetList rslRef = null;
		try {
			rslRef = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(mThread, aAppName, aAppVersion, null, null);
		} catch (InvalidConfigurationException icEx) {
			oLog.error("Unable to process Application definition: " + aAppName + " " + aAppVersion, icEx);
			return null;
		}

		return removePersonalAndOverrideRuleSetsFromList(rslRef);
	}

	/**
	 * Build a RuleSetList using the specified RulesetList object, omitting the personal and override rulesets.
	 * @param aRslRef : RulesetList object
	 * @return a ClipboardProperty containing the remaining rulesets as "pxUserRuleSets" property, or null if aRslRef is null.
	 */
	private ClipboardProperty removePersonalAndOverrideRuleSetsFromList(RulesetList aRslRef) {
		if ( aRslRef == null ) {
			return null;
		}

		ClipboardProperty propResult = null;

		/* Create a fresh ruleset list, w/o personal or override rulesets */
		ArrayList<RuleSetSpecification> alRetVal = new ArrayList<RuleSetSpecification>();
		// The loop walks the unlocalized entries only, through getSpecialized, so localized
		// entries are not copied.
		for ( int i = 0; i < aRslRef.sizeUnlocalized(); i++ ) {
			RuleSetSpecification rssEntry = aRslRef.getSpecialized(i);
			if ( ! ( rssEntry.isPersonal() || rssEntry.isTypeOverride() ) ) {
				alRetVal.add(rssEntry);
			}
		}

		/* Convert the fresh ruleset list to a property */
		if ( alRetVal != null ) {
			// The property comes from a new Embed-SecuritySnapshot page. It is returned even when
			// every entry was filtered out, and in that case it is empty.
			propResult = mThread.createPage("Embed-SecuritySnapshot", null).getProperty("pxUserRuleSets");
			for ( int i = 0; i < alRetVal.size(); i++ ) {
				propResult.add(alRetVal.get(i).toString());
			}
		}

		return propResult;
	}
	
	
	
	/**
	 * Return the "family name" of the class represented by an instance page.
	 * @param aInstancePage an instance page belonging to a class in a particular inheritance tree.
	 * @return the family name of the instance's class.
	 */
	@Override
	public String getFamilyName(StringMap aInstancePage) {
		ClassDefinition classDef = mThread.getDatabase().getClassDef(aInstancePage.getString("pxObjClass"));
		return PREngineProvider.getData().getInstanceName().getFamilyName(classDef, aInstancePage);
	}

	/**
	 * Delegates to the code generator to objectify a library list.
	 * 
	 * @param aLibraryList
	 *          the library list
	 * @param aRuleSet :
	 *          the ruleset
	 * @param aLibraryName :
	 *          the library name
	 * @param aFunctionName :
	 *          the function name
	 * @param aParameterCount
	 *          the number of parameters of the function
	 * @return the objectified list
	 */
	@Override
	public List objectifyLibraryList(List aLibraryList, String aRuleSet, String aLibraryName, String aFunctionName, int aParameterCount) {
		return PREngineProvider.getGen().objectifyLibraryList(aLibraryList, aRuleSet, aLibraryName, aFunctionName, aParameterCount);
	}
	
	
	/**
	 * Converts the given declarative rule instance (expression or constraint).
	 * @param aInstancePage DeclarativeInstance page
	 * @param aOnlyIfNew passed on to the conversion utility
	 * @return list of new instances
	 * @throws DatabaseException 
	 */
	@Override
	public List convertDeclarativeRuleInstance(ClipboardPage  aInstancePage, boolean aOnlyIfNew)
			throws DatabaseException
	{
		// This list is replaced by the utility's result for expressions. It is used as is for
		// constraints, and is empty when no constraint instance was produced.
		List newInstanceList = new LinkedList();
		if (aInstancePage==null) {
			throw new InvalidParameterException("aInstancePage", "Executable", "convertDeclarativeRuleInstance", "cannot be null");

		}
		else {
			String className = aInstancePage.getClassName();
			DeclarativeConversionUtility dcu = PREngineProvider.getExec().ctorDeclarativeConversionUtility(this, false);
			
			if (className.equals("Rule-Declare-Expression")) {
				newInstanceList = dcu.convertExpressionInstance(aInstancePage, aOnlyIfNew);
			}
			else if (className.equals("Rule-Declare-Constraint")) {
				ClipboardPage newInstance = dcu.convertConstraintInstance(aInstancePage, aOnlyIfNew);
				if (newInstance!=null) {
					newInstanceList.add(newInstance);
				}
			}
			else {
				throw new InvalidParameterException("aInstancePage", "Executable", "convertDeclarativeRuleInstance", "unrecognized class: " + className);
			}
			
		}
		return newInstanceList;
	}

	/**
	 * Set a property value on the thread page
	 */
	@Override
	public void setThreadPropertyValue(String aProperty, String aMsg) {
		getThread().getThreadPage().getProperty(aProperty).setValue(aMsg);
	}

	/**
	 * Returns the unique Java method name of a function, as built by the code generator.
	 * @param aFuncName : The function name
	 * @param aMethodParams : the function parameters
	 * @return the unique function name
	 */
	@Override
	public String getUniqueFunctionName(String aFuncName, ClipboardProperty aMethodParams) {
		return PREngineProvider.getGen().getUniqueFunctionName(aFuncName, aMethodParams);
	}
	
	/**
	 * Similar to the getUniqueFunctionName method, this method returns the name of
	 * a function for display.
	 * 
	 * @param aFuncName
	 * @param aMethodParams
	 * @return the display name of the function
	 */
	@Override
	public String getDisplayFunctionName(String aFuncName, ClipboardProperty aMethodParams)
	{
		return PREngineProvider.getGen().getDisplayFunctionName(aFuncName, aMethodParams);
	}
	
	/**
	 * Prevent usage of request data arrived via previous HTTP request by
	 * generating a new transaction id for the frame.
	 * 
	 * @param aFrameName
	 *          The name of the HTML frame.
	 */
	@Override
	public final void preventStaleHTTPRequestProcessing(String aFrameName) {
		
		// The frame name is filtered before it is used as a transaction id key.
		aFrameName = StringUtils.crossScriptingFilter(aFrameName);

		mThread.generateTransactionId(aFrameName, true);		
	}
	
	/**
	 * Returns activity's rule set name.
	 * @return the activity rule's rule set name.
	 */
	@Override
	public String getActivityRuleSet() {
		return mActivityRuleSet;
	}
	
	/**
	 * Returns filtered form of property collection of the specified reference string.
	 * @param aReference the property reference
	 * @param aSourcePage the page onto which the reference is filtered
	 * @param aMode the filter mode
	 */
	@Override
	public ClipboardPropertyCollection propertyReferenceFilter(String aReference, ClipboardPage aSourcePage, char aMode) {
		return PropertyReferencePool.get(aReference, true).filter(aSourcePage, aMode);
	}
	
	/**
	 * Returns caller of this executable.
	 *  
	 *  @return the caller of this executable.
	 */
	@Override
	public IExecutable getCaller() {
		return mCaller;
	}

	/**
	 * Returns profiler object.
	 */
	@Override
	public ApplicationProfiler getProfiler() {
		return mProfiler;
	}
	
	/**
	 * Checks whether the If-None-Match header was sent by the browser
	 * @return true if the header was present
	 */
	@Override
	public boolean hasIfNoneMatch()
	{
		ClipboardProperty pIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
		return (pIfNoneMatch != null && pIfNoneMatch.size() > 0);
	}

	
	/**
	 * Sets the ETag and LastModified response headers. The ETag is the encoded ruleset list
	 * of the requestor followed by the given last modified date.
	 * 
	 * @param aLastModifiedDate
	 */
	@Override
	public void setCachingHeaders(long aLastModifiedDate) {
		IPRRequestor req = mThread.getRequestor();
		//convert aLastModifiedDate to string
		String sLastModifiedDate = java.lang.Long.toString(aLastModifiedDate);
		//create ETag from the ruleset list and aLastModifiedDate
		String etag = StringUtils.concat(0, req.getEncodedRuleSetList(),sLastModifiedDate);
		
		//gets the response header page from the requestor
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		
		responseHeaders.putString("ETag", etag);
		// LastModified holds the raw number of milliseconds as a decimal string, not an HTTP date.
		responseHeaders.putString("LastModified", sLastModifiedDate);
	}
	
	/**
	 * Estimates the data size of the requestor.
	 *  
	 * @return an estimate for the size of the requestor data
	 */
	@Override
	public int estimateRequestorDataSize()
	{
		return mThread.getRequestor().estimateDataSize();
	}
	
	/**
	 * Same as setCachingHeaders(long aLastModifiedDate).
	 * @param aLastModifiedDate
	 */
	@Override
	public void setETag(long aLastModifiedDate)
	{
		setCachingHeaders(aLastModifiedDate);
	}
	
	/** 
	 * Set a redirect response attribute to redirect user to aLocation.
	 * @param aLocation  The new location
	 *                    If it is empty, or the same as the currently requested URL,
	 *                    only recalculate the HTTP Context instead of redirecting 
	 */
	@Override
	public void sendHTTPRedirect(String aLocation) {
		
		// An empty or null location means no redirect is written. The requestor only recalculates
		// its HTTP context.
		if( aLocation == null || aLocation.equals("")) {
			    mThread.getRequestor().setRecalculateHTTPContext(true);
		}
		else {
			ClipboardPage cpThread = mThread.getThreadPage();
			ClipboardPage cpRequestor = mThread.getRequestor().getRequestorPage();
			ClipboardPage cpResponseHeaders = cpRequestor.getPage("pyHTTPResponseHeaders");

			//When the context URI ends with '/', skip one more character of the request URI
			int nRootContextLengthFix = 0;
			String sReqContextURI = cpRequestor.getString("pxReqContextURI");
			if (sReqContextURI.endsWith("/")) {
				nRootContextLengthFix = 1;
			}
			// This rebuilds the current request URL from the context URI and the part of pxReqURI
			// after the context path. It throws if pxReqURI is shorter than the context path plus
			// the fix.
			String sURLBeginCheck = StringUtils.concat(0, sReqContextURI, cpThread.getString("pxReqURI").substring(cpRequestor.getString("pxReqContextPath").length()+nRootContextLengthFix));
			//If "Location" is the same as what we just requested...
	        if (sURLBeginCheck.equals(aLocation)) {
			    mThread.getRequestor().setRecalculateHTTPContext(true);
                if(WebTierConstants.oLogHTTP303.isInfoEnabled()) {
                    String msg =  "Executable.sendHTTPRedirect(): Setting mRecalculateHTTPContext flag to true. Requestor ID \""+mRequestorIdMasker.mask(mThread.getRequestor().getId())+"\"";
                    // At debug level a Throwable is logged along with the message so that the call
                    // stack is recorded.
                    if(WebTierConstants.oLogHTTP303.isDebugEnabled()) {
                    	WebTierConstants.oLogHTTP303.info(msg,new Throwable());
                    }
                    else {
                    	WebTierConstants.oLogHTTP303.info(msg);
                    }
                }
	        } else { 
		        aLocation = URLObfuscation.obfuscateDataAndLog(aLocation, (mThread.getRequestor()).getObfuscationKey(), ((IPRRequestor)getRequestor()).isSecureFeaturesForURLTamperingEnabled());
	
		        // Status 303 makes the browser follow Location with a GET.
		        cpResponseHeaders.putString(	"pxResultStatus", Integer.toString(303));
		        cpResponseHeaders.putString(	"Location", StringUtils.concat(0, sURLBeginCheck, "?", aLocation));
		        if (WebTierConstants.oLogHTTP303.isInfoEnabled()) {
		            String msg = "Executable.sendHTTPRedirect(): Redirecting to Location from application:->" + cpResponseHeaders.getString("Location") +". " + "Requestor ID \""+mRequestorIdMasker.mask(mThread.getRequestor().getId())+"\"";
		            if(WebTierConstants.oLogHTTP303.isDebugEnabled()) {
		            	WebTierConstants.oLogHTTP303.info(msg,new Throwable());
		            } else {
		            	WebTierConstants.oLogHTTP303.info(msg);
		            }
		        }
	        }
		}
	}
	
	/**
	 * Sets the HTTP response page status to SC_NOT_MODIFIED (304) 
	 * This value can be used to tell the caller that there is no modification detected on this resource.
	 * 
	 */
	@Override
	public void setNotModified() {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		responseHeaders.putString("pxResultStatus", "304");
	}
	
	/**
	 * Sets the HTTP response page status to SC_NOT_MODIFIED (304) or SC_OK (200) 
	 * This value can be used to tell the caller if there is modification detected on this resource or not.
	 * 
	 */
	@Override
	public void setNotModified(boolean aNotModified) {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		responseHeaders.putString("pxResultStatus", "" + (aNotModified?"304":"200"));
	}

	/**
	 * Resets the HTTP response page status to SC_OK (200) 
	 * 
	 */
	@Override
	public void resetNotModified() {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		responseHeaders.putString("pxResultStatus", "200");
	}

	/**
	 * Indicate whether or not the HTTP response page status is set to SC_NOT_MODIFIED (304).
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setNotModified()
	 */
	@Override
	public boolean isNotModifiedSet() {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		String result = responseHeaders.getString("pxResultStatus");
		//if it isn't there, it is treated as not modified
		return (result == null || result.equals("304"));
	}
	
	/** 
	 * Returns the localized text for a message key using the message evaluator of the database's thread.
	 * 
	 * @param aKey Name of key
	 * @param aDb database
	 * @return Formatted message
	 */
	@Override
	public String formatMessage(String aKey, Database aDb) {
		// aDb must be an EngineDatabase, or the cast throws ClassCastException.
		return ((EngineDatabase)aDb).getThread().getMessageEvaluator().getLocalizedText(aKey, aDb);
	}
	
	
	@Override
	public final boolean isAutoChainAvoided() {
		return mIsAutoChainAvoided;
	}


	@Override
	public void setAutoChainAvoided(boolean isAutoChainingAvoided) {
		mIsAutoChainAvoided = isAutoChainingAvoided;
	}
	
	/**
	 * Sets the backward chaining flag.
	 * @param aIsBackwardChaining
	 */
	@Override
	public void setBackwardChaining(boolean aIsBackwardChaining) {
		mIsBackwardChaining = aIsBackwardChaining;
	}
	
	
	/**
	 * The field is static, so this setting applies to every Executable in the JVM and not just to
	 * this instance.
	 */
	public void setPreventmissingpropertyexceptionforbackwardchaining( boolean pThrowexceptionforbackwardchainingifPropertyisMissing)
	{
		gPreventmissingpropertyexceptionforbackwardchaining = pThrowexceptionforbackwardchainingifPropertyisMissing;
	}
	public boolean getPreventmissingpropertyexceptionforbackwardchaining()
	{
		return gPreventmissingpropertyexceptionforbackwardchaining;
	}


}
