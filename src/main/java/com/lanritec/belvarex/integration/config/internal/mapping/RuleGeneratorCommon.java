/*
 * Gives rule generators a shared pipeline. A subclass reads the request with updateSaveSwitch and
 * initRequest, sets mMappingInfo, and fills it through addClassInfoToMap, getClassInfo and
 * addPropertyInfoToMap. It then calls createClassRules and createPropertyRules, which turn each
 * entry not marked duplicate into a rule page passed to save. Data pages take two steps:
 * addDataPageDetails sets the page fields and calls three hooks a subclass must override, and
 * createDataPageForConnector saves the transforms and the page and commits. The options, counters
 * and name lists are shared fields; resetLocalStorage clears all but the options, and
 * populateCounts reports them last.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.PRPCXMLNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the rule generators (REST, and through RuleGeneratorXSD the SOAP, SAP and .NET ones).
 * It holds the options of one generation request, the mapping info (the classes and properties
 * the generator has worked out, see {@link MappingInfo}), the data transform and data page
 * details of the connector's data page, and the estimated and actual counts of the rules. From
 * the mapping info it creates the class and property rules through the {@link RuleSaver}; the
 * data page, its data transforms and data source are created by {@link #createDataPageForConnector()}.
 */
public abstract class RuleGeneratorCommon
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorCommon.java$");

    private static final LogHelper oLog = new LogHelper(RuleGeneratorCommon.class);

    /** Class names are kept to this length, leaving room for a number suffix. */
    protected static final int MAX_CLASS_NAME_LENGTH = 56;

    /** Property names longer than this are shortened. */
    protected static final int MAX_PROPERTY_NAME_LENGTH = 64;

    /** Owner and name of the setting that limits the steps of a generated data transform. */
    protected static final String SETTING_MAX_DT_OWNER = "Pega-IntSvcs";
    protected static final String SETTING_MAX_DT = "connector/gen/MaximumSizeOfDataTransform";
    /**
     * Fallback of getMaxDTStepCount when the setting is absent, not a number, or not above zero.
     */
    protected static final int DEFAULT_MAX_DT_STEPS = 500;

    /** Category of the classes of the connector's data model. */
    protected static final int CATEGORY_CONNECTOR = 0;

    /** Category of the classes of the data page's data model. */
    protected static final int CATEGORY_DATAPAGE = 1;

    // ----- request options -----

    protected RuleSaver mRuleSaver;
    /**
     * Set from the constructing thread's container. Every dictionary lookup, page creation,
     * database open and setting read below goes through it.
     */
    protected PublicAPI mTools;
    /**
     * Null until a subclass sets it, for example from initiateMapping. The map methods below
     * dereference it without a check, and resetLocalStorage sets it back to null.
     */
    protected MappingInfo mMappingInfo;

    /**
     * Both start at the default class and are replaced by initRequest. After initRequest the
     * hyphenated form always ends in a hyphen, and it is the prefix of default data page classes.
     */
    protected String mBaseClass = ConnectorGenerator.SETTING_CONNECTOR_DEFAULT_CLASS;
    protected String mBaseClassHyphenated = ConnectorGenerator.SETTING_CONNECTOR_DEFAULT_CLASS;
    protected String mRuleSet;
    protected String mRuleSetVersion;
    protected String mConnectorClassName;
    protected String mDataSourceName;
    protected String mDataSourceIdentifier;
    protected String mDataProviderName;
    protected String mMetaDataType;
    protected String mResourceName;
    /**
     * The resource name passed through RuleGeneratorUtils.normalizeClassName in initRequest.
     */
    protected String mNormalisedDataTypeName;
    /** "xsd" when the mapping rules come from a schema. */
    protected String mMappingRulesMode = "";

    /** Whether the rules are saved; off in evaluation. */
    protected boolean mSaveSwitch = false;
    /** Whether the dictionary is looked up for classes and properties that already exist. */
    protected boolean mDoLookup = false;

    // ----- data page -----

    protected boolean mCreateDataPage = false;
    /**
     * The data page name, class, ruleset and version come from the request. addDataPageDetails
     * fills an empty name or class with a default built from mDataSourceIdentifier.
     */
    protected String mDataPageName;
    protected String mDataPageClass;
    protected String mDataPageRuleset;
    protected String mDataPageRulesetVersion;
    protected String mDPMethod;
    protected String mDPRemoteSysName;
    /** "true" makes the data page refresh once per interaction. */
    protected String refreshOncePerInteraction = "false";
    protected boolean mIsResponseList = false;
    protected boolean mIncludeTopNode = false;
    /**
     * Starts at the default and is replaced by the setting when addDataPageDetails runs.
     * resetLocalStorage leaves it as it is.
     */
    protected int mMaxDataTransformCount = DEFAULT_MAX_DT_STEPS;
    /**
     * Each stays null when no such transform is wanted, and createDataPageForConnector skips a
     * null one.
     */
    protected DataTransformDetails mReqDTDetails;
    protected DataTransformDetails mResDTDetails;
    /**
     * Null leaves the saved data page without a filled pySource entry.
     */
    protected DataPageSourceConnector mDsConn;
    /**
     * Written to the data page as its parameters and again to the source as the request data
     * transform's parameters, so both lists always match.
     */
    protected List<ParameterInfo> mDPRequestParameters = new ArrayList<ParameterInfo>();

    // ----- what was made -----

    protected List<String> mConnectorList = new ArrayList<String>();
    protected List<String> mStreamRuleList = new ArrayList<String>();
    protected List<String> mParseRuleList = new ArrayList<String>();
    protected List<String> mDataPageList = new ArrayList<String>();

    /**
     * Set by subclasses while they work out the rules. For classes and properties, populateCounts
     * reports the larger of these and its own recount of the mapping info.
     */
    protected int mEstimatedClassCount;
    protected int mEstimatedPropertyCount;
    protected int mEstimatedConnectorCount;
    protected int mEstimatedStreamCount;
    protected int mEstimatedParseCount;
    protected int mEstimatedDataTransformCount;
    protected int mEstimatedDataPageCount;
    protected int mEstimatedAuthProfileCount;
    protected int mEstimatedSampleDataCount;
    protected int mEstimatedAccessTokenCount;

    /**
     * Raised only after a successful save, so a failed save or a run with saving off leaves them
     * unchanged.
     */
    protected int mClassCount;
    protected int mPropertyCount;
    protected int mDataTransformCount;
    protected int mDataPageCount;
    protected int mAuthProfileCount;
    protected int mSampleDataCount;

    /**
     * @param aRuleSaver saves the generated rules; may be null in evaluation, where nothing is saved.
     */
    public RuleGeneratorCommon(RuleSaver aRuleSaver)
    {
        // Stored even when null; updateSaveSwitch then turns saving off.
        mRuleSaver = aRuleSaver;
        // The API is fetched once here, from the thread that builds the generator, and reused for
        // all later calls.
        mTools = ThreadContainer.get().getPublicAPI();
    }

    /** Works out the rules of the request without saving them and puts the counts on the result page. */
    public abstract void evaluateRules(ClipboardPage aGenerationRequest, ClipboardPage aResultPage);

    /** Generates (and, unless evaluating, saves) the rules of the request. */
    public abstract void generateRules(ClipboardPage aGenerationRequest);

    /** Data model from sample XML: only generators of sample based connectors do this. */
    public void generatePegaDataModelFromSampleXMLInstances(ClipboardPage aGenerationRequest, ParameterPage aParamPage)
    {
        // Throws for every generator that does not override it, and the message names the actual
        // class.
        throw new PRRuntimeException("Data model generation from sample XML is not supported by " + getClass().getName());
    }

    /** Data model from sample JSON: only generators of sample based connectors do this. */
    public void generatePegaDataModelFromSampleJSONInstances(ClipboardPage aGenerationRequest, ParameterPage aParamPage)
    {
        throw new PRRuntimeException("Data model generation from sample JSON is not supported by " + getClass().getName());
    }

    // ----------------------------------------------------------------------------------------
    // request
    // ----------------------------------------------------------------------------------------

    /** Rules are saved unless the request is an evaluation, and only when there is a saver. */
    protected void updateSaveSwitch(ClipboardPage aGenerationRequest)
    {
        // Boolean.valueOf is true only for "true" in any case, so a missing value or another value
        // such as "yes" counts as not evaluating.
        boolean evaluate = Boolean.valueOf(aGenerationRequest.getString("pyEvaluate")).booleanValue();
        // Saving needs both conditions: an evaluation or a null saver turns it off. For example,
        // pyEvaluate "false" with a saver gives true.
        mSaveSwitch = !evaluate && mRuleSaver != null;
    }

    /** Reads the options of the request: base class, ruleset, data page. */
    protected void initRequest(ClipboardPage aGenerationRequest)
    {
        // The trim strips padding before the empty check, so a class of only spaces falls back to
        // the default.
        mBaseClass = aGenerationRequest.getString(ConnectorGenerator.SETTING_CONNECTORCLASS).trim();
        if (mBaseClass.length() == 0)
        {
            mBaseClass = ConnectorGenerator.SETTING_CONNECTOR_DEFAULT_CLASS;
        }
        // A trailing hyphen is added when missing: "Org-App" becomes "Org-App-", while "Org-App-"
        // stays as it is.
        mBaseClassHyphenated = mBaseClass.endsWith("-") ? mBaseClass : mBaseClass + "-";
        mRuleSet = aGenerationRequest.getString("pyRuleSetName");
        mRuleSetVersion = aGenerationRequest.getString("pyRuleSetVersion");
        mDataProviderName = aGenerationRequest.getString("pyDataProviderName");
        mResourceName = aGenerationRequest.getString("pyResourceName");
        mNormalisedDataTypeName = RuleGeneratorUtils.normalizeClassName(mResourceName);

        // Only "true", in any case, turns data page creation on.
        mCreateDataPage = Boolean.valueOf(aGenerationRequest.getString("pyCreateDataPage")).booleanValue();
        mDataPageName = aGenerationRequest.getString("pyDataPageName");
        mDataPageClass = aGenerationRequest.getString("pyDataPageClass");
        mDataPageRuleset = aGenerationRequest.getString("pyDataPageRuleSet");
        mDataPageRulesetVersion = aGenerationRequest.getString("pyDataPageRuleSetVersion");
        // With no data page ruleset, the data page rules go to the connector's ruleset and
        // version. A given ruleset keeps its own version, even if that version is empty.
        if (mDataPageRuleset.length() == 0)
        {
            mDataPageRuleset = mRuleSet;
            mDataPageRulesetVersion = mRuleSetVersion;
        }
        mDPRemoteSysName = aGenerationRequest.getString("pyRemoteSystemName");
    }

    /** A new, empty mapping info under the base class. */
    protected MappingInfo initiateMapping()
    {
        // The new info already holds the base class as an entry with generate false, so the base
        // class is found by name but never gets a class rule.
        return new MappingInfo(mBaseClass);
    }

    /** Forgets all state of an earlier request. */
    protected void clearCaches()
    {
        resetLocalStorage();
    }

    /** Resets the mapping info, the data page details, the lists and the counts. */
    protected void resetLocalStorage()
    {
        // Only per-generation results are cleared. The request options from initRequest, the save
        // and lookup switches, the data page name and class, mCreateDataPage and
        // mMaxDataTransformCount keep their values until set again.
        mMappingInfo = null;
        mConnectorClassName = null;
        mDataSourceName = null;
        mDataSourceIdentifier = null;
        mDPMethod = null;
        mReqDTDetails = null;
        mResDTDetails = null;
        mDsConn = null;
        mIsResponseList = false;
        mDPRequestParameters.clear();
        mConnectorList.clear();
        mStreamRuleList.clear();
        mParseRuleList.clear();
        mDataPageList.clear();
        // Chained assignments set each counter to zero.
        mEstimatedClassCount = mEstimatedPropertyCount = mEstimatedConnectorCount = 0;
        mEstimatedStreamCount = mEstimatedParseCount = mEstimatedDataTransformCount = 0;
        mEstimatedDataPageCount = mEstimatedAuthProfileCount = mEstimatedSampleDataCount = 0;
        mEstimatedAccessTokenCount = 0;
        mClassCount = mPropertyCount = mDataTransformCount = mDataPageCount = 0;
        mAuthProfileCount = mSampleDataCount = 0;
    }

    /**
     * Puts the counts of the generation on a page.
     *
     * @param aResultPage page that receives the counts and lists; may be null
     * @param aEstimated the estimated counts (worked out before saving) rather than those of the saved rules
     * @param aLog writes the counts to the log
     * @param aToSummary puts the counts on the rule saver's summary of this generation
     * @param aGenerationRequest the request; carries the counts of the rulesets saved before the generator ran
     */
    protected void populateCounts(ClipboardPage aResultPage, boolean aEstimated, boolean aLog, boolean aToSummary,
            ClipboardPage aGenerationRequest)
    {
        // A LinkedHashMap keeps insertion order, so the pages and the log line list the counts in
        // the order written below.
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        if (aEstimated)
        {
            // Recounts from the mapping info with the same filters rule creation uses: classes by
            // needsClassRule, properties by isDuplicate. A null mapping info counts as zero.
            int classes = 0;
            int properties = 0;
            if (mMappingInfo != null)
            {
                for (MappingClassInfo ci : mMappingInfo.classInfoMap.values())
                {
                    if (needsClassRule(ci))
                    {
                        classes++;
                    }
                    for (MappingPropertyInfo pi : ci.getPropertyInfoMap().values())
                    {
                        if (!pi.isDuplicate)
                        {
                            properties++;
                        }
                    }
                }
            }
            // The larger value wins. With 3 classes in the map needing rules and an estimate of 5
            // set by a subclass, pyClassCount is 5.
            counts.put("pyClassCount", Math.max(classes, mEstimatedClassCount));
            counts.put("pyPropertyCount", Math.max(properties, mEstimatedPropertyCount));
            counts.put("pyConnectorCount", mEstimatedConnectorCount);
            counts.put("pyStreamRuleCount", mEstimatedStreamCount);
            counts.put("pyParseRuleCount", mEstimatedParseCount);
            counts.put("pyDataTransformCount", mEstimatedDataTransformCount);
            counts.put("pyDataPageCount", mEstimatedDataPageCount);
            counts.put("pyAuthProfileCount", mEstimatedAuthProfileCount);
            counts.put("pySampleDataCount", mEstimatedSampleDataCount);
            // The access token count is reported only for estimates; actual counts have no such
            // entry.
            counts.put("pyAccessTokenCount", mEstimatedAccessTokenCount);
        }
        else
        {
            counts.put("pyClassCount", mClassCount);
            counts.put("pyPropertyCount", mPropertyCount);
            // Connector, stream and parse rule counts come from the sizes of the name lists rather
            // than from counters.
            counts.put("pyConnectorCount", mConnectorList.size());
            counts.put("pyStreamRuleCount", mStreamRuleList.size());
            counts.put("pyParseRuleCount", mParseRuleList.size());
            counts.put("pyDataTransformCount", mDataTransformCount);
            counts.put("pyDataPageCount", mDataPageCount);
            counts.put("pyAuthProfileCount", mAuthProfileCount);
            counts.put("pySampleDataCount", mSampleDataCount);
        }
        if (aGenerationRequest != null)
        {
            // The ruleset counts are read from the request in both modes. A missing or non-numeric
            // value gives 0 through toInt.
            counts.put("pyRuleSetCount", toInt(aGenerationRequest.getString("ruleSetCount")));
            counts.put("pyRuleSetVersionCount", toInt(aGenerationRequest.getString("ruleSetVersionCount")));
        }

        // Every count and list goes to each page chosen here. With no result page and no summary,
        // the counts are only logged, if at all.
        List<ClipboardPage> pages = new ArrayList<ClipboardPage>();
        if (aResultPage != null)
        {
            pages.add(aResultPage);
        }
        // The summary is used only when asked for and a saver exists, so an evaluation without a
        // saver writes to the result page alone.
        if (aToSummary && mRuleSaver != null)
        {
            pages.add(mRuleSaver.getSummaryPage());
        }
        StringBuilder log = new StringBuilder(aEstimated ? "Estimated rule counts:" : "Generated rule counts:");
        for (Map.Entry<String, Integer> count : counts.entrySet())
        {
            for (ClipboardPage page : pages)
            {
                // Counts are stored as strings, so 12 is stored as "12".
                page.putString(count.getKey(), String.valueOf(count.getValue()));
            }
            log.append(' ').append(count.getKey()).append('=').append(count.getValue());
        }
        for (ClipboardPage page : pages)
        {
            // The name lists go to every page in both modes; in estimate mode they hold whatever
            // this generation has added so far.
            putList(page, "pyConnectorList", mConnectorList);
            putList(page, "pyStreamRuleList", mStreamRuleList);
            putList(page, "pyParseRuleList", mParseRuleList);
            putList(page, "pyDataPageList", mDataPageList);
        }
        // The log text is built on every call but written, at info level, only when aLog is set.
        if (aLog)
        {
            oLog.info(log.toString());
        }
    }

    private static int toInt(String aValue)
    {
        try
        {
            // Null, empty and non-numeric text give 0. The value is trimmed first, so " 12 " gives
            // 12 and "abc" gives 0; negative numbers pass through.
            return aValue == null || aValue.length() == 0 ? 0 : Integer.parseInt(aValue.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static void putList(ClipboardPage aPage, String aName, List<String> aValues)
    {
        // The property is cleared first, so a page filled earlier gets only the current list, not
        // the old values plus the new ones.
        ClipboardProperty list = aPage.getProperty(aName);
        list.clearValue();
        for (String value : aValues)
        {
            list.add(value);
        }
    }

    // ----------------------------------------------------------------------------------------
    // classes and properties of the mapping info
    // ----------------------------------------------------------------------------------------

    /** Adds (or finds) a class of the connector's data model; returns its name as it stands in the map. */
    protected String addClassInfoToMap(String aClassName, String aParentClass)
    {
        return addClassInfoToMap(aClassName, aParentClass, CATEGORY_CONNECTOR, true);
    }

    /** Adds (or finds) a class of the given category (0 connector model, 1 data page model). */
    protected String addClassInfoToMap(String aClassName, String aParentClass, int aCategory)
    {
        return addClassInfoToMap(aClassName, aParentClass, aCategory, true);
    }

    /** Adds (or finds) a class of the connector's data model; aLookup: look the class up in the dictionary. */
    protected String addClassInfoToMap(String aClassName, String aParentClass, boolean aLookup)
    {
        return addClassInfoToMap(aClassName, aParentClass, CATEGORY_CONNECTOR, aLookup);
    }

    /**
     * The class of that name is taken from the map when it is of the same category; else a free
     * name with a number suffix is used. A new class that already stands in the dictionary (when
     * looked up, and classes derive from the base class) is a duplicate: it is used but no class
     * rule is made for it.
     */
    protected String addClassInfoToMap(String aClassName, String aParentClass, int aCategory, boolean aLookup)
    {
        // The name is truncated through truncateClassName before any lookup, so the map only ever
        // holds truncated names.
        String name = RuleGeneratorUtils.truncateClassName(aClassName, MAX_CLASS_NAME_LENGTH);
        String root = name;
        int suffix = 2;
        MappingClassInfo info = mMappingInfo.getClassInfo(name);
        // The loop passes over entries of another category. If "Order" is a data page class and a
        // connector class is asked for, the names tried are "Order2", "Order3" and so on, until a
        // free name or one of the same category turns up. There is no bound on the tries.
        while (info != null && info.category != aCategory)
        {
            name = root + suffix++;
            info = mMappingInfo.getClassInfo(name);
        }
        if (info == null)
        {
            // A new class is always generated, has no node name, and keeps the given parent.
            info = new MappingClassInfo(name, aParentClass, true, null);
            info.category = aCategory;
            // The dictionary is asked only when both this call's aLookup and the generator's
            // mDoLookup are on; otherwise the class is never a duplicate.
            info.isDuplicate = aLookup && mDoLookup && classExists(name);
            mMappingInfo.putClassInfo(info);
        }
        // The returned name can differ from the one asked for, through truncation or a suffix, so
        // callers must use the returned name rather than their own.
        return info.className;
    }

    /**
     * The class info for the ideal name: the one in the map whose namespace agrees (or that has no
     * namespace), else a new one under the name root plus a number suffix (from aNameSuffix on).
     *
     * @param aClassName ideal class name
     * @param aParentClass parent of a new class
     * @param aCreate whether a missing class is created; else null is returned for it
     * @param aNameRoot root of the suffixed names
     * @param aNode XML node the class stands for, if any (its namespace is the class's)
     * @param aNameSuffix first number suffix
     * @param aNamespace namespace of the class, "" when none
     */
    protected MappingClassInfo getClassInfo(String aClassName, String aParentClass, boolean aCreate, String aNameRoot,
            PRPCXMLNode aNode, int aNameSuffix, String aNamespace)
    {
        // An explicit namespace wins. Only when none is given does the node's URI take its place,
        // and a null namespace becomes "".
        String namespace = aNamespace == null ? "" : aNamespace;
        if (namespace.length() == 0 && aNode != null && aNode.getUri() != null)
        {
            namespace = aNode.getUri();
        }
        // Suffixed names are built from the root, not from the class name. With root "Addr" and
        // first suffix 1, the retries are "Addr1", "Addr2" and so on.
        String root = RuleGeneratorUtils.truncateClassName(aNameRoot == null ? aClassName : aNameRoot, MAX_CLASS_NAME_LENGTH);
        String name = RuleGeneratorUtils.truncateClassName(aClassName, MAX_CLASS_NAME_LENGTH);
        int suffix = aNameSuffix;
        // Unlike addClassInfoToMap, this search stops after 100 names and then throws.
        final int maxTries = 100;
        for (int tries = 0; tries < maxTries; tries++)
        {
            MappingClassInfo info = mMappingInfo.getClassInfo(name);
            if (info == null)
            {
                // With aCreate off, the first free name ends the search with null, even if earlier
                // names were taken by classes of other namespaces.
                if (!aCreate)
                {
                    return null;
                }
                info = new MappingClassInfo(name, aParentClass, true, aNode != null ? aNode.getName() : null);
                info.nodeNameSpaceURI = namespace;
                // Here the duplicate check depends on mDoLookup alone, and the new class keeps the
                // default connector category.
                info.isDuplicate = mDoLookup && classExists(name);
                mMappingInfo.putClassInfo(info);
                return info;
            }
            String known = info.getNodeNameSpaceURI();
            // An existing class is accepted when either namespace is empty or the two agree. For
            // example, "Address" held with "urn:a" is reused for "urn:a" or "" but not for
            // "urn:b".
            if (known == null || known.length() == 0 || namespace.length() == 0 || known.equals(namespace))
            {
                // A class found without a namespace takes the caller's, so a later call with a
                // different namespace gets a suffixed class instead.
                if ((known == null || known.length() == 0) && namespace.length() > 0)
                {
                    info.nodeNameSpaceURI = namespace;
                }
                return info;
            }
            // On a namespace clash the next candidate is tried: with root "Address" and first
            // suffix 2, the names tried are "Address2", then "Address3".
            name = root + suffix++;
        }
        throw new PRRuntimeException("Cannot create a unique class name after " + maxTries + " tries: " + aClassName);
    }

    protected MappingClassInfo getClassInfo(String aClassName, String aParentClass, boolean aCreate, String aNameRoot,
            PRPCXMLNode aNode, int aNameSuffix)
    {
        // Passes an empty namespace, so the namespace comes from the node's URI when the node has
        // one.
        return getClassInfo(aClassName, aParentClass, aCreate, aNameRoot, aNode, aNameSuffix, "");
    }

    protected MappingClassInfo getClassInfo(String aClassName, String aParentClass, boolean aCreate, String aNameRoot,
            int aNameSuffix, String aNamespace)
    {
        // With no node, the namespace is only the one given, and a new class has no node name.
        return getClassInfo(aClassName, aParentClass, aCreate, aNameRoot, null, aNameSuffix, aNamespace);
    }

    /** Whether the dictionary knows the class. */
    protected boolean classExists(String aClassName)
    {
        try
        {
            ClassInfo classInfo = mTools.getDictionary().getClassInfo(aClassName);
            // A class that the dictionary returns as undefined counts as absent.
            return classInfo != null && !classInfo.isUndefined();
        }
        catch (RuntimeException e)
        {
            // A failed lookup counts as absent, so the class is not a duplicate and gets a class
            // rule.
            oLog.debug("Dictionary lookup of class " + aClassName + " failed", e);
            return false;
        }
    }

    /** Sets the label and description of a class of the map. */
    protected void updateLabelAndDescription(String aClassName, String aLabel, String aDescription)
    {
        // A name not in the map is ignored without error.
        MappingClassInfo info = mMappingInfo.getClassInfo(aClassName);
        if (info != null)
        {
            info.label = aLabel;
            info.description = aDescription;
        }
    }

    /** Adds a property; aSingleValueData: the sample values of a list of single values. */
    protected String addPropertyInfoToMap(String aName, String aMode, String aType, MappingClassInfo aClassInfo,
            List<Object> aSingleValueData)
    {
        // Passes no type definition, qualifiers or extras, and an empty schema type name.
        String name = addPropertyInfoToMap(aName, aMode, aType, null, aClassInfo, null, false, false, "", null);
        if (aSingleValueData != null && aClassInfo != null)
        {
            // Looks the property up by the name this call returned. When an existing property was
            // reused, that name is the existing one, so samples from several calls pile up on one
            // list.
            MappingPropertyInfo info = aClassInfo.getPropertyInfoMap().get(name);
            if (info.singleValuePropertyData == null)
            {
                info.singleValuePropertyData = new ArrayList<Object>();
            }
            info.singleValuePropertyData.addAll(aSingleValueData);
        }
        return name;
    }

    /** Adds a property with its qualifiers and extra (generator specific) info. */
    protected String addPropertyInfoToMap(String aName, String aMode, String aType, MappingClassInfo aClassInfo,
            boolean aIsAttribute, Map<String, String> aQualifiers, Map<String, Object> aExtraInfo)
    {
        // Same as the full form, with no type definition, no sequence flag and an empty schema
        // type name.
        return addPropertyInfoToMap(aName, aMode, aType, null, aClassInfo, aQualifiers, aIsAttribute, false, "", aExtraInfo);
    }

    protected String addPropertyInfoToMap(String aName, String aMode, String aType, MappingClassInfo aClassInfo,
            Map<String, String> aQualifiers, boolean aIsAttribute, boolean aIsSequence, String aXSDType,
            Map<String, Object> aExtraInfo)
    {
        return addPropertyInfoToMap(aName, aMode, aType, null, aClassInfo, aQualifiers, aIsAttribute, aIsSequence, aXSDType,
                aExtraInfo);
    }

    /**
     * Adds a property to the class and returns its name in the class. The name is the external
     * name normalized; a property of that external name already in the class is returned as it is
     * when its extra info agrees, a name taken by another property (ignoring case) gets a number
     * suffix. A property that the dictionary already holds with the same mode is a duplicate: no
     * property rule is made for it.
     *
     * @param aName external name (element, attribute, JSON key, parameter)
     * @param aMode String, Page or PageList
     * @param aType the type (String mode) or page class
     * @param aTypeDef the schema type, when the property comes from a schema
     * @param aClassInfo class of the property
     * @param aQualifiers property qualifiers (namespace of the node, ...)
     * @param aIsAttribute an XML attribute
     * @param aIsSequence a member of an XML sequence
     * @param aXSDType the schema type name
     * @param aExtraInfo generator specific info, see {@link #applyExtrasToPropertyInfo}
     */
    protected String addPropertyInfoToMap(String aName, String aMode, String aType, XSDTypeDefinition aTypeDef,
            MappingClassInfo aClassInfo, Map<String, String> aQualifiers, boolean aIsAttribute, boolean aIsSequence,
            String aXSDType, Map<String, Object> aExtraInfo)
    {
        if (aClassInfo == null)
        {
            // A null class is an error, not a silent no-op.
            throw new PRRuntimeException("No class to add the property " + aName + " to");
        }
        String root = RuleGeneratorUtils.normalizePropertyName(aName);
        if (root.length() == 0)
        {
            // A name that normalizes to nothing becomes "property", and further ones become
            // "property2" and so on.
            root = "property";
        }
        if (root.length() > MAX_PROPERTY_NAME_LENGTH)
        {
            // Only names over 64 characters are shortened, with the class name passed to
            // truncatePropertyName.
            root = RuleGeneratorUtils.truncatePropertyName(root, aClassInfo.className, MAX_PROPERTY_NAME_LENGTH);
        }
        // The external name is the caller's name as given; only a null name falls back to the
        // normalized root.
        String external = aName == null ? root : aName;
        Map<String, MappingPropertyInfo> props = aClassInfo.getPropertyInfoMap();
        for (MappingPropertyInfo existing : props.values())
        {
            // Reuse needs all three: the same external name exactly (case matters), the same mode,
            // and extras whose namespace agrees. Otherwise a new property is made, even for the
            // same external name.
            if (existing.getOriginalName().equals(external) && existing.propertyMode.equals(aMode)
                    && verifyExtrasInPropertyInfo(existing, aExtraInfo))
            {
                return existing.getName();
            }
        }
        String name = root;
        int suffix = 2;
        // Free names are checked ignoring case. If "orderId" is taken and the root is "OrderID",
        // the new property becomes "OrderID2".
        while (aClassInfo.propertiesNamesInLowerCase.contains(name.toLowerCase()))
        {
            name = root + suffix++;
        }
        MappingPropertyInfo info = new MappingPropertyInfo(name, aMode, aType);
        info.originalName = external;
        info.typeDefinition = aTypeDef;
        info.isAttribute = aIsAttribute;
        info.isSequence = aIsSequence;
        // A null schema type name is stored as "", which applyExtrasToPropertyInfo reads as not
        // yet set.
        info.xsdType = aXSDType == null ? "" : aXSDType;
        if (aQualifiers != null)
        {
            info.qualifiers.putAll(aQualifiers);
            // The qualifier namespace is applied first; a namespace in the extras, applied below,
            // then replaces it.
            String ns = aQualifiers.get("NodeNameSpaceURI");
            if (ns != null)
            {
                info.nodeNameSpaceURI = ns;
            }
        }
        applyExtrasToPropertyInfo(info, aExtraInfo);
        // Checked with the final, possibly suffixed name and the mode, after the extras are
        // applied.
        info.isDuplicate = mDoLookup && propertyExists(aClassInfo.className, name, aMode);
        // addPropertyInfo also records the lower-case name, which the suffix loop above relies on.
        aClassInfo.addPropertyInfo(info);
        return name;
    }

    /** Whether the dictionary holds the property on the class with that mode. */
    protected boolean propertyExists(String aClassName, String aPropertyName, String aMode)
    {
        try
        {
            ClassInfo classInfo = mTools.getDictionary().getClassInfo(aClassName);
            if (classInfo == null || classInfo.isUndefined())
            {
                return false;
            }
            ImmutablePropertyInfo propInfo = classInfo.getImmutablePropertyInfo(aPropertyName);
            if (propInfo == null)
            {
                return false;
            }
            // Maps the requested mode to the dictionary's mode letter: PageList to 'L', Page to
            // 'P', anything else to 'S'. A property of the same name but another mode is not a
            // duplicate.
            char mode = propInfo.getMode();
            if ("PageList".equals(aMode))
            {
                return mode == 'L';
            }
            if ("Page".equals(aMode))
            {
                return mode == 'P';
            }
            return mode == 'S';
        }
        catch (RuntimeException e)
        {
            // As with classes, a failed lookup makes the property count as new, so a rule is made
            // for it.
            oLog.debug("Dictionary lookup of property " + aClassName + "." + aPropertyName + " failed", e);
            return false;
        }
    }

    /** Takes the generator specific extra info onto the property: its node namespace and type name. */
    protected void applyExtrasToPropertyInfo(MappingPropertyInfo aPropInfo, Map<String, Object> aExtraInfo)
    {
        if (aExtraInfo == null)
        {
            return;
        }
        Object ns = aExtraInfo.get("NodeNameSpaceURI");
        if (ns != null)
        {
            // A namespace in the extras replaces whatever the property had, including one taken
            // from the qualifiers.
            aPropInfo.nodeNameSpaceURI = ns.toString();
        }
        Object xsdType = aExtraInfo.get("xsdType");
        // The extras' type name fills in only an empty xsdType, so a schema type name passed
        // directly wins.
        if (xsdType != null && aPropInfo.xsdType.length() == 0)
        {
            aPropInfo.xsdType = xsdType.toString();
        }
    }

    /** Whether the extra info agrees with the property's: the same node namespace, when given. */
    protected boolean verifyExtrasInPropertyInfo(MappingPropertyInfo aPropInfo, Map<String, Object> aExtraInfo)
    {
        if (aExtraInfo == null)
        {
            return true;
        }
        Object ns = aExtraInfo.get("NodeNameSpaceURI");
        // Agreement fails only when both sides have a namespace and the two differ. Null extras,
        // or a missing namespace on either side, count as agreement.
        return ns == null || aPropInfo.nodeNameSpaceURI == null || ns.toString().equals(aPropInfo.nodeNameSpaceURI);
    }

    /** Puts constraints of the property's values on its rule page; the base has none (schema facets are the XSD generator's). */
    protected void addPropertyValueConstraints(ClipboardPage aRulePage, Map aFacetMap)
    {
        if (aFacetMap == null || aFacetMap.isEmpty())
        {
            return;
        }
        // Only the maxLength facet is used: a facet map with maxLength 40 puts "40" into
        // pyMaximumLength, and other facets are ignored.
        Object maxLength = aFacetMap.get("maxLength");
        if (maxLength != null)
        {
            aRulePage.putString("pyMaximumLength", maxLength.toString());
        }
    }

    /** Creates the single value class (with its pyValue property) a list of single values refers to. */
    protected void addClassAndPropertyInfoForSingleValueType(String aSingleValueClass)
    {
        // The class is created only once. A later call finds it and adds pyValue only if pyValue
        // is still missing.
        MappingClassInfo info = mMappingInfo.getClassInfo(aSingleValueClass);
        if (info == null)
        {
            info = new MappingClassInfo(aSingleValueClass, "SingleValue-", true, null);
            info.isSingleValue = true;
            // The single value classes stand in the platform already.
            info.isDuplicate = true;
            mMappingInfo.putClassInfo(info);
        }
        if (info.getPropertyInfoMap().get("pyValue") == null)
        {
            // The string type is the class name after the prefix: "SingleValue-Integer" gives
            // "Integer", and a class without the prefix gives "Text".
            String type = aSingleValueClass.startsWith("SingleValue-") ? aSingleValueClass.substring("SingleValue-".length()) : "Text";
            MappingPropertyInfo pyValue = new MappingPropertyInfo("pyValue", "String", type);
            pyValue.originalName = "pyValue";
            // pyValue is marked duplicate, so no property rule is made for it and it is left out
            // of property estimates.
            pyValue.isDuplicate = true;
            info.addPropertyInfo(pyValue);
        }
    }

    // ----------------------------------------------------------------------------------------
    // class and property rules
    // ----------------------------------------------------------------------------------------

    /** Creates the class rules of the connector's data model. */
    protected void createClassRules()
    {
        createClassRules(CATEGORY_CONNECTOR);
    }

    /** Creates the class rules of the classes of the category (1: the data page's model); nothing when not saving. */
    protected void createClassRules(int aCategory)
    {
        // With saving off, nothing is built, not even the rule pages.
        if (!mSaveSwitch)
        {
            return;
        }
        // Data page classes go to the data page ruleset and version; all others go to the
        // connector's.
        String ruleSet = aCategory == CATEGORY_DATAPAGE ? mDataPageRuleset : mRuleSet;
        String version = aCategory == CATEGORY_DATAPAGE ? mDataPageRulesetVersion : mRuleSetVersion;
        for (MappingClassInfo ci : mMappingInfo.classInfoMap.values())
        {
            // Skips classes of other categories and those that needsClassRule rejects, such as the
            // base class entry.
            if (ci.category != aCategory || !needsClassRule(ci))
            {
                continue;
            }
            // Without a label, the class name plus " class (generated)" is used. The full label
            // also serves as the description when none is set.
            String label = ci.label != null ? ci.label : ci.className + " class (generated)";
            ClipboardPage page = mTools.createPage("Rule-Obj-Class", null);
            page.putString("pyClassName", ci.className);
            page.putString("pyDerivesFrom", ci.derivesFrom);
            // Labels are cut to their first 64 characters.
            page.putString("pyLabel", label.length() > 64 ? label.substring(0, 64) : label);
            page.putString("pyDescription", ci.description != null ? ci.description : label);
            // A name ending in a hyphen becomes an abstract class: "Org-App-" is Abstract,
            // "Org-App-Order" is Concrete.
            page.putString("pyClassType", ci.className.endsWith("-") ? "Abstract" : "Concrete");
            page.putString("pyClassGroupIndicator", "NOCLASSGROUP");
            page.putString("pyPatternInheritance", "false");
            page.putString("pyRuleSet", ruleSet);
            page.putString("pyInitialVersion", version);
            page.putString("pyRuleAvailable", "Yes");
            // Schema name and namespace are written only when set, so classes without them carry
            // no empty entries.
            if (ci.typeName != null && ci.typeName.length() > 0)
            {
                page.putString("pyXSDName", ci.typeName);
            }
            if (ci.nodeNameSpaceURI != null && ci.nodeNameSpaceURI.length() > 0)
            {
                page.putString("pyXSDNamespaceURI", ci.nodeNameSpaceURI);
            }
            // Only a successful save counts; save has already noted any failure on the summary.
            if (save("class " + ci.className, page))
            {
                mClassCount++;
            }
        }
    }

    /**
     * Whether a class rule is made for the class: not for classes the dictionary holds already,
     * nor for the platform's own single value classes.
     */
    protected boolean needsClassRule(MappingClassInfo aClassInfo)
    {
        return aClassInfo.generate && !aClassInfo.isDuplicate && !aClassInfo.className.startsWith("SingleValue-");
    }

    /** Creates the property rules of all classes of the mapping info; nothing when not saving. */
    protected void createPropertyRules()
    {
        if (!mSaveSwitch)
        {
            return;
        }
        for (MappingClassInfo ci : mMappingInfo.classInfoMap.values())
        {
            // Properties follow their class's category, so those of data page classes go to the
            // data page ruleset.
            String ruleSet = ci.category == CATEGORY_DATAPAGE ? mDataPageRuleset : mRuleSet;
            String version = ci.category == CATEGORY_DATAPAGE ? mDataPageRulesetVersion : mRuleSetVersion;
            for (MappingPropertyInfo pi : ci.getPropertyInfoMap().values())
            {
                // Duplicates are skipped per property, so properties of a duplicate class still
                // get rules when they are not duplicates themselves.
                if (pi.isDuplicate)
                {
                    continue;
                }
                ClipboardPage page = mTools.createPage("Rule-Obj-Property", null);
                page.putString("pyClassName", ci.className);
                page.putString("pyPropertyName", pi.getName());
                page.putString("pyRuleSet", ruleSet);
                page.putString("pyRuleSetVersion", version);
                page.putString("pyRuleAvailable", "Yes");
                // The external name serves as both label and description.
                page.putString("pyLabel", pi.getOriginalName());
                page.putString("pyDescription", pi.getOriginalName());
                page.putString("pyPropertyMode", pi.propertyMode);
                // For String mode the type is a string type; for Page and PageList it is the page
                // class.
                if ("String".equals(pi.propertyMode))
                {
                    page.putString("pyStringType", pi.propertyType);
                }
                else
                {
                    page.putString("pyPageClass", pi.propertyType);
                }
                // The external name is stored only when normalizing or suffixing changed it, for
                // example a property named "name2" for external "name".
                if (!pi.getName().equals(pi.getOriginalName()))
                {
                    page.putString("pyExternalName", pi.getOriginalName());
                }
                // The property's facet map decides any value constraints; an empty map adds none.
                addPropertyValueConstraints(page, pi.facetMap);
                if (save("property " + ci.className + "." + pi.getName(), page))
                {
                    mPropertyCount++;
                }
            }
        }
    }

    /** Saves the page when saving is on; a failed save is logged and put on the generation summary. */
    protected boolean save(String aWhat, ClipboardPage aPage)
    {
        if (!mSaveSwitch)
        {
            return false;
        }
        // The saver reports failure as a non-empty message, and an empty string means the rule was
        // saved.
        String error = mRuleSaver.save("val", aPage);
        if (error.length() > 0)
        {
            // A failure does not stop the generation. It becomes a warning on the summary, and the
            // caller's count stays as it is.
            mRuleSaver.addWarningMessageToSummary("Failed to save " + aWhat + ": " + error);
            return false;
        }
        return true;
    }

    /** Saves the authentication profiles of the request (its page group pyAuthProfilesPageGroup). */
    protected void createAuthProfileRules(ClipboardPage aGenerationRequest)
    {
        // getIfPresent gives null when the request has no profiles, which ends the method without
        // error.
        ClipboardProperty profiles = aGenerationRequest.getIfPresent("pyAuthProfilesPageGroup");
        if (profiles == null)
        {
            return;
        }
        for (Iterator<ClipboardProperty> it = profiles.iterator(); it.hasNext();)
        {
            ClipboardPage profile = it.next().getPageValue();
            // Without saving, the loop still walks the profiles but does nothing with them.
            if (mSaveSwitch)
            {
                // Profiles are saved with RuleSaver.NO_VALIDATION, unlike the rules built here,
                // which go through save.
                String error = mRuleSaver.save(RuleSaver.NO_VALIDATION, profile);
                if (error.length() > 0)
                {
                    mRuleSaver.addWarningMessageToSummary("Failed to save authentication profile "
                            + profile.getStringIfPresent("pyProfileName") + ": " + error);
                    // A failed profile is skipped and not counted, and the rest are still saved.
                    continue;
                }
                mAuthProfileCount++;
            }
        }
    }

    /**
     * Saves the sample data of the request (pySampleDataList) for the connector type; the
     * parameters give the data source and connector class the samples belong to.
     */
    protected void createSampleDataInstances(ClipboardPage aGenerationRequest, String aConnectorType, ParameterPage aParams)
    {
        ClipboardProperty samples = aGenerationRequest.getIfPresent("pySampleDataList");
        if (samples == null)
        {
            return;
        }
        // The list is walked from 1 to size, and i is also the number shown in the warning text.
        for (int i = 1; i <= samples.size(); i++)
        {
            ClipboardPage sample = samples.getPageValue(i);
            // The request's sample pages are changed in place, even when saving is off.
            sample.putString("pyConnectorType", aConnectorType);
            if (aParams != null)
            {
                String dataSource = aParams.getString("dataSourceName");
                String connectorClass = aParams.getString("connectorClass");
                // Empty or missing parameters leave the sample's own values in place.
                if (dataSource != null && dataSource.length() > 0)
                {
                    sample.putString("pyDataSourceName", dataSource);
                }
                if (connectorClass != null && connectorClass.length() > 0)
                {
                    sample.putString("pyConnectorClass", connectorClass);
                }
            }
            if (mSaveSwitch)
            {
                String error = mRuleSaver.save(RuleSaver.NO_VALIDATION, sample);
                if (error.length() > 0)
                {
                    mRuleSaver.addWarningMessageToSummary("Failed to save sample data " + i + ": " + error);
                    continue;
                }
                mSampleDataCount++;
            }
        }
    }

    /**
     * Renames the service of a connector page when a connector of that type and service name
     * already stands in the class: the name gets a number suffix until it is free.
     */
    protected void checkForDuplicateConnector(ClipboardPage aConnPage, String aServiceName, String aConnectorType)
    {
        String className = aConnPage.getString("pyClassName");
        String name = aServiceName;
        int suffix = 2;
        // Looks for a connector of the page's own rule class with this class and service name.
        // With "GetOrder" and "GetOrder2" taken, the name becomes "GetOrder3". The loop has no
        // bound.
        while (connectorExists(aConnPage.getClassName(), className, name))
        {
            name = aServiceName + suffix++;
        }
        // A warning is added only when the name changed.
        if (!name.equals(aServiceName))
        {
            mRuleSaver.addWarningMessageToSummary(aConnectorType + " connector " + aServiceName + " already exists in class "
                    + className + "; it is created as " + name);
        }
        // The service name is written back even when it is unchanged.
        aConnPage.putString("pyServiceName", name);
    }

    private boolean connectorExists(String aRuleClass, String aClassName, String aServiceName)
    {
        try
        {
            ClipboardPage key = mTools.createPage(aRuleClass, null);
            key.putString("pyClassName", aClassName);
            key.putString("pyServiceName", aServiceName);
            // A non-null result from open counts as existing. Any exception counts as not found,
            // which ends the rename loop with the current name.
            return mTools.getDatabase().open(key, false) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // ----------------------------------------------------------------------------------------
    // data page
    // ----------------------------------------------------------------------------------------

    /** The most steps a generated data transform may have (setting connector/gen/MaximumSizeOfDataTransform). */
    protected int getMaxDTStepCount()
    {
        // Reads the dynamic system setting again on each call.
        String value = mTools.getSystemSettings().getDynamic(SETTING_MAX_DT_OWNER, SETTING_MAX_DT);
        int max = toInt(value);
        // A missing, non-numeric, zero or negative value gives 500; "800" gives 800.
        return max > 0 ? max : DEFAULT_MAX_DT_STEPS;
    }

    /**
     * Works out the data page of the connector: its class, the request and response data
     * transforms and the data source.
     */
    protected void addDataPageDetails(ClipboardPage aGenerationRequest)
    {
        // The defaults are built from mDataSourceIdentifier. Base "Org-App" and identifier
        // "Customer" give class "Org-App-Customer" and page name "D_Customer".
        if (mDataPageClass == null || mDataPageClass.length() == 0)
        {
            mDataPageClass = mBaseClassHyphenated + mDataSourceIdentifier;
        }
        if (mDataPageName == null || mDataPageName.length() == 0)
        {
            mDataPageName = "D_" + mDataSourceIdentifier;
        }
        // The class is added as a data page class under the base class. If the name belongs to a
        // connector class, it gets a suffix such as "Org-App-Customer2", and the field takes the
        // returned name.
        mDataPageClass = addClassInfoToMap(mDataPageClass, mBaseClass, CATEGORY_DATAPAGE);
        // The data source name becomes the class's label.
        updateLabelAndDescription(mDataPageClass, mDataSourceName, "Data page class of the '" + mDataSourceName + "' data source");
        // The step limit is read before the hooks run, so it is already in place for them.
        mMaxDataTransformCount = getMaxDTStepCount();
        // The three hooks run in this order, after the class and the limit are set. Each throws in
        // this base class, so a subclass that calls this method must override all three.
        addRequestDataTransformInfo(aGenerationRequest);
        addResponseDataTransformInfo(aGenerationRequest);
        populateDSConn();
        // Counts one estimated data page per call.
        mEstimatedDataPageCount++;
    }

    /** Request data transform of the data page; the generators that make data pages give it. */
    protected void addRequestDataTransformInfo(ClipboardPage aGenerationRequest)
    {
        throw new PRRuntimeException(getClass().getName() + " makes no request data transform for a data page");
    }

    /** Response data transform of the data page; the generators that make data pages give it. */
    protected void addResponseDataTransformInfo(ClipboardPage aGenerationRequest)
    {
        throw new PRRuntimeException(getClass().getName() + " makes no response data transform for a data page");
    }

    /** Data source of the data page; the generators that make data pages give it. */
    protected void populateDSConn()
    {
        throw new PRRuntimeException(getClass().getName() + " makes no data source for a data page");
    }

    /** Creates the data transforms and the data page (with its connector data source). */
    protected void createDataPageForConnector()
    {
        // The transforms are saved before the page. A null detail or a failed save is not counted.
        if (mReqDTDetails != null && createDataTransform(mReqDTDetails))
        {
            mDataTransformCount++;
        }
        if (mResDTDetails != null && createDataTransform(mResDTDetails))
        {
            mDataTransformCount++;
        }
        // The page is built and save is called even when saving is off; save then returns false
        // and nothing is counted.
        ClipboardPage page = mTools.createPage("Rule-Declare-Pages", null);
        page.putString("pyPageName", mDataPageName);
        page.putString("pyRuleSet", mDataPageRuleset);
        page.putString("pyRuleSetVersion", mDataPageRulesetVersion);
        page.putString("pyRuleAvailable", "Yes");
        page.putString("pyLabel", mDataSourceName);
        page.putString("pyDescription", "Data page of the '" + mDataSourceName + "' data source");
        // A list response gives a list data page of Code-Pega-List; otherwise the page has the
        // data page class.
        page.putString("pyObjClass", mIsResponseList ? "Code-Pega-List" : mDataPageClass);
        page.putString("pyStructure", mIsResponseList ? "List" : "Page");
        // Scope is always Requestor, and the refresh flag is the string field as it stands.
        page.putString("pyScope", "Requestor");
        page.putString("pyRefreshOncePerInteraction", refreshOncePerInteraction);
        // Each parameter is written at index size()+1, one past the current last entry, so the
        // order of mDPRequestParameters is kept.
        ClipboardProperty params = page.getProperty("pyParameters");
        for (ParameterInfo param : mDPRequestParameters)
        {
            param.fillPage(params.getPageValue(params.size() + 1));
        }
        if (mDsConn != null)
        {
            // The same parameters are passed to the source, which maps each one to its request
            // data transform.
            mDsConn.fillPage(page.getProperty("pySource").getPageValue(), mDPRequestParameters);
        }
        if (save("data page " + mDataPageName, page))
        {
            mDataPageCount++;
            // The page name is listed only after a successful save.
            mDataPageList.add(mDataPageName);
        }
        // Commits only when saving is on, after all data page rules have been handed to the saver.
        if (mSaveSwitch)
        {
            mRuleSaver.commit();
        }
    }

    /** Creates the data transform rule (Rule-Obj-Model) of the details. */
    protected boolean createDataTransform(DataTransformDetails aDetails)
    {
        // The details write themselves onto a fresh Rule-Obj-Model page, and the result is whether
        // save succeeded.
        ClipboardPage page = mTools.createPage("Rule-Obj-Model", null);
        aDetails.fillPage(page);
        return save("data transform " + aDetails.getModelName(), page);
    }

    // ----------------------------------------------------------------------------------------
    // mapping info
    // ----------------------------------------------------------------------------------------

    /** The classes a generation works out, by name, under the base class. */
    public static class MappingInfo
    {
        public String baseClass;
        /** The class of the connector rules. */
        public String connectorClass;
        /**
         * Kept in insertion order, so rule creation and counting walk classes in the order they
         * were added, base class first.
         */
        public final Map<String, MappingClassInfo> classInfoMap = new LinkedHashMap<String, MappingClassInfo>();

        public MappingInfo(String aBaseClass)
        {
            baseClass = aBaseClass;
            // A null base class leaves the map empty.
            if (aBaseClass != null)
            {
                // The base class entry has no parent and generate false.
                putClassInfo(new MappingClassInfo(aBaseClass, null, false, null));
            }
        }

        public MappingClassInfo getClassInfo(String aClassName)
        {
            return aClassName == null ? null : classInfoMap.get(aClassName);
        }

        /** Puts the class info under its name; returns the one it replaces, if any. */
        public MappingClassInfo putClassInfo(MappingClassInfo aClassInfo)
        {
            // A class of the same name replaces the old entry whole, properties included.
            return classInfoMap.put(aClassInfo.className, aClassInfo);
        }

        @Override
        public String toString()
        {
            return "MappingInfo[" + baseClass + ": " + classInfoMap.values() + "]";
        }
    }

    /** A class of the generated data model. */
    public static class MappingClassInfo
    {
        public String className;
        public String derivesFrom;
        /** Whether a class rule is to be made (false for classes that only stand for existing ones). */
        public boolean generate;
        public String nodeName;
        /**
         * Starts as "", not null. setNodeNameSpaceURI also turns null into "", though direct
         * assignments can still set null.
         */
        public String nodeNameSpaceURI = "";
        public String typeName;
        public String label;
        public String description;
        public String derivationType;
        /** 0 the connector's data model, 1 the data page's. */
        public int category = CATEGORY_CONNECTOR;
        /** The class stands in the dictionary already: no class rule is made. */
        public boolean isDuplicate;
        public boolean isSingleValue;
        public boolean isChunk;
        public boolean isRoot;
        public boolean isRecursive;
        public boolean isTypeSub;
        public boolean hasSubstituteType;
        public final Set<String> subsTypes = new HashSet<String>();
        public boolean isSOAPArray;
        public String arrayLocalPart;
        public String arrayNamespaceURI;
        /**
         * Filled only by addPropertyInfo. Properties put directly into the map from
         * getPropertyInfoMap are missing here and escape the case-insensitive name check.
         */
        public final Set<String> propertiesNamesInLowerCase = new HashSet<String>();
        private final Map<String, MappingPropertyInfo> propertyInfoMap = new LinkedHashMap<String, MappingPropertyInfo>();

        public MappingClassInfo(String aClassName, String aDerivesFrom, boolean aGenerate, String aNodeName)
        {
            className = aClassName;
            derivesFrom = aDerivesFrom;
            generate = aGenerate;
            nodeName = aNodeName;
        }

        public String getName()
        {
            return className;
        }

        public Map<String, MappingPropertyInfo> getPropertyInfoMap()
        {
            return propertyInfoMap;
        }

        public void addPropertyInfo(MappingPropertyInfo aInfo)
        {
            // A property of the same name replaces the old one, and its lower-case name is added
            // to the set each time.
            propertyInfoMap.put(aInfo.getName(), aInfo);
            propertiesNamesInLowerCase.add(aInfo.getName().toLowerCase());
        }

        /** The property of that name directly on this class. */
        public MappingPropertyInfo getTopLevelProperty(String aName)
        {
            return propertyInfoMap.get(aName);
        }

        public String getNodeNameSpaceURI()
        {
            return nodeNameSpaceURI;
        }

        public void setNodeNameSpaceURI(String aURI)
        {
            nodeNameSpaceURI = aURI == null ? "" : aURI;
        }

        public void setDerivationType(String aDerivationType)
        {
            derivationType = aDerivationType;
        }

        /** Marks the class as a chunk: it gets its own mapping rules. */
        public void makeChunked()
        {
            isChunk = true;
        }

        @Override
        public String toString()
        {
            return className + "(" + derivesFrom + ")" + propertyInfoMap.values();
        }
    }

    /** A property of a generated class. */
    public static class MappingPropertyInfo
    {
        private String name;
        /**
         * Package-private so the generator can set it after construction; it starts as the given
         * name.
         */
        String originalName;
        public String propertyMode;
        public String propertyType;
        private String value;
        public boolean isDuplicate;
        public boolean isAttribute;
        public boolean isSequence;
        /**
         * "" means unset, and applyExtrasToPropertyInfo fills it only then.
         */
        public String xsdType = "";
        /**
         * Null by default, unlike the class field. A null here, or a missing namespace in the
         * extras, makes verifyExtrasInPropertyInfo agree.
         */
        public String nodeNameSpaceURI;
        public XSDTypeDefinition typeDefinition;
        public final Map<String, String> qualifiers = new HashMap<String, String>();
        public final Map<String, Object> facetMap = new HashMap<String, Object>();
        List<Object> singleValuePropertyData;
        /**
         * Holds the directions walked so far, so a walk in one direction does not block a walk in
         * the other.
         */
        private final Set<String> visited = new HashSet<String>();

        public MappingPropertyInfo(String aName, String aMode, String aType)
        {
            name = aName;
            originalName = aName;
            propertyMode = aMode;
            propertyType = aType;
        }

        public String getName()
        {
            return name;
        }

        /** The external name the property was made from. */
        public String getOriginalName()
        {
            return originalName;
        }

        public String getPropertyMode()
        {
            return propertyMode;
        }

        public void setPropertyMode(String aMode)
        {
            propertyMode = aMode;
        }

        public String getPropertyType()
        {
            return propertyType;
        }

        /** The sample value. */
        public String getValue()
        {
            return value;
        }

        public void setValue(String aValue)
        {
            value = aValue;
        }

        /** The sample values of a list of single values, or null. */
        public List getSingleValuePropertyData()
        {
            return singleValuePropertyData;
        }

        /** Whether a walk in that direction ("Request", "Response") has passed this property. */
        public boolean isVisited(String aDirection)
        {
            return visited.contains(aDirection);
        }

        public void setVisited(String aDirection, boolean aVisited)
        {
            if (aVisited)
            {
                visited.add(aDirection);
            }
            else
            {
                visited.remove(aDirection);
            }
        }

        public String getNodeNameSpaceURI()
        {
            return nodeNameSpaceURI;
        }

        /** The XML element name of the property, in its namespace. */
        public javax.xml.namespace.QName getElementQName()
        {
            // The NodeName qualifier gives the local name, else the original name. A
            // NodeNameSpaceURI qualifier key wins over the field even if its value is null, and a
            // null namespace becomes "". For example, original "city" with no qualifiers and field
            // "urn:a" gives namespace "urn:a" and local name "city".
            String name = qualifiers.get("NodeName");
            String ns = qualifiers.containsKey("NodeNameSpaceURI") ? qualifiers.get("NodeNameSpaceURI") : nodeNameSpaceURI;
            return new javax.xml.namespace.QName(ns == null ? "" : ns, name == null ? originalName : name);
        }

        /** A single value (String mode) property. */
        public boolean isSimple()
        {
            // Only String mode counts as simple; Page and PageList do not.
            return "String".equals(propertyMode);
        }

        @Override
        public String toString()
        {
            return name + ":" + propertyMode + ":" + propertyType;
        }
    }

    // ----------------------------------------------------------------------------------------
    // data transforms
    // ----------------------------------------------------------------------------------------

    /** A page of a data transform's "pages and classes". */
    public static class PagesAndClassesInfo
    {
        private final String mPageName;
        private final String mClassName;

        public PagesAndClassesInfo(String aPageName, String aClassName)
        {
            mPageName = aPageName;
            mClassName = aClassName;
        }

        public String getPageName()
        {
            return mPageName;
        }

        public String getClassName()
        {
            return mClassName;
        }
    }

    /** A parameter of a data transform or data page. */
    public static class ParameterInfo
    {
        private final String mName;
        private final String mDataType;
        /**
         * Defaults to "", and the setters keep both values non-null, so fillPage never writes null
         * for them.
         */
        private String mDefaultValue = "";
        private String mDescription = "";

        public ParameterInfo(String aName)
        {
            // The one-argument form defaults the data type to "STRING".
            this(aName, "STRING");
        }

        public ParameterInfo(String aName, String aDataType)
        {
            mName = aName;
            mDataType = aDataType;
        }

        public String getName()
        {
            return mName;
        }

        public String getDataType()
        {
            return mDataType;
        }

        public void setDefaultValue(String aValue)
        {
            mDefaultValue = aValue == null ? "" : aValue;
        }

        public String getDefaultValue()
        {
            return mDefaultValue;
        }

        public void setDescription(String aDescription)
        {
            mDescription = aDescription == null ? "" : aDescription;
        }

        public String getDescription()
        {
            return mDescription;
        }

        void fillPage(ClipboardPage aPage)
        {
            aPage.putString("pyParameterName", mName);
            aPage.putString("pyDataType", mDataType);
            aPage.putString("pyDefaultValue", mDefaultValue);
            aPage.putString("pyDescription", mDescription);
        }
    }

    /** A data transform to be created: its key, parameters, pages and steps. */
    public static class DataTransformDetails
    {
        private final String mModelName;
        private final String mClassName;
        private final String mRuleSet;
        private final String mRuleSetVersion;
        private final String mLabel;
        private final String mShortDescription;
        private final String mDescription;
        private final List<ParameterInfo> mParameters = new ArrayList<ParameterInfo>();
        private final List<PagesAndClassesInfo> mPagesAndClasses = new ArrayList<PagesAndClassesInfo>();
        /**
         * Written by fillPage in list order. getActions hands back this live list, so callers can
         * change the steps before the page is filled.
         */
        private final List<DataTransformActionInfo> mActions = new ArrayList<DataTransformActionInfo>();

        public DataTransformDetails(String aModelName, String aClassName, String aRuleSet, String aRuleSetVersion, String aLabel,
                String aShortDescription, String aDescription)
        {
            mModelName = aModelName;
            mClassName = aClassName;
            mRuleSet = aRuleSet;
            mRuleSetVersion = aRuleSetVersion;
            mLabel = aLabel;
            mShortDescription = aShortDescription;
            mDescription = aDescription;
        }

        public String getModelName()
        {
            return mModelName;
        }

        public String getClassName()
        {
            return mClassName;
        }

        public void addActionInfo(DataTransformActionInfo aAction)
        {
            mActions.add(aAction);
        }

        public List<DataTransformActionInfo> getActions()
        {
            return mActions;
        }

        public void clearActionList()
        {
            mActions.clear();
        }

        public void addParameterInfo(ParameterInfo aParameter)
        {
            mParameters.add(aParameter);
        }

        public void addParameters(List<ParameterInfo> aParameters)
        {
            mParameters.addAll(aParameters);
        }

        public void addPagesAndClassesInfo(PagesAndClassesInfo aInfo)
        {
            mPagesAndClasses.add(aInfo);
        }

        /** Writes the data transform onto a Rule-Obj-Model page. */
        void fillPage(ClipboardPage aPage)
        {
            // Writes the key and text first, then the parameters, the pages and classes, and the
            // steps, each appended at index size()+1 after the current last entry.
            aPage.putString("pyClassName", mClassName);
            aPage.putString("pyModelName", mModelName);
            aPage.putString("pyRuleSet", mRuleSet);
            aPage.putString("pyRuleSetVersion", mRuleSetVersion);
            aPage.putString("pyLabel", mLabel);
            aPage.putString("pyUsage", mShortDescription);
            aPage.putString("pyDescription", mDescription);
            aPage.putString("pyRuleAvailable", "Yes");
            // A generated data transform never calls its superclass's data transform.
            aPage.putString("pyCallSuperClassModel", "false");
            ClipboardProperty params = aPage.getProperty("pyParameters");
            for (ParameterInfo param : mParameters)
            {
                param.fillPage(params.getPageValue(params.size() + 1));
            }
            ClipboardProperty pages = aPage.getProperty("pyPagesAndClasses");
            for (PagesAndClassesInfo info : mPagesAndClasses)
            {
                ClipboardPage row = pages.getPageValue(pages.size() + 1);
                row.putString("pyPageName", info.getPageName());
                row.putString("pyClassName", info.getClassName());
            }
            ClipboardProperty steps = aPage.getProperty("pyModelProperties");
            for (DataTransformActionInfo action : mActions)
            {
                action.fillPage(steps.getPageValue(steps.size() + 1));
            }
        }
    }

    /** A step of a data transform; Update Page and Append and Map To steps have child steps. */
    public static abstract class DataTransformActionInfo
    {
        protected final String mAction;
        protected final String mTarget;
        protected final String mSource;
        /**
         * Child steps are written recursively under pyChildren, so a tree of steps of any depth is
         * written in full.
         */
        private final List<DataTransformActionInfo> mChildSteps = new ArrayList<DataTransformActionInfo>();

        protected DataTransformActionInfo(String aAction, String aTarget, String aSource)
        {
            mAction = aAction;
            mTarget = aTarget;
            mSource = aSource;
        }

        public void addChildStep(DataTransformActionInfo aStep)
        {
            mChildSteps.add(aStep);
        }

        public List<DataTransformActionInfo> getChildSteps()
        {
            return mChildSteps;
        }

        public String getTarget()
        {
            return mTarget;
        }

        public String getSource()
        {
            return mSource;
        }

        /** Writes the step (action, target, source) and its child steps. */
        void fillPage(ClipboardPage aStep)
        {
            aStep.putString("pyAction", mAction);
            aStep.putString("pyTarget", mTarget);
            aStep.putString("pySource", mSource);
            ClipboardProperty children = aStep.getProperty("pyChildren");
            for (DataTransformActionInfo child : mChildSteps)
            {
                child.fillPage(children.getPageValue(children.size() + 1));
            }
        }
    }

    /** A comment step. */
    public static class DataTransformActionComment extends DataTransformActionInfo
    {
        public DataTransformActionComment(String aComment)
        {
            // A comment step has an empty target and carries its text as the source.
            super("Comment", "", aComment);
        }
    }

    /** Sets the target to the source (a property reference or a literal). */
    public static class DataTransformActionSet extends DataTransformActionInfo
    {
        public DataTransformActionSet(String aTarget, String aSource)
        {
            super("Set", aTarget, aSource);
        }
    }

    /** Updates the target page from the source page through its child steps. */
    public static class DataTransformActionUpdatePage extends DataTransformActionInfo
    {
        public DataTransformActionUpdatePage(String aTarget, String aSource)
        {
            super("Update Page", aTarget, aSource);
        }
    }

    /** Appends a page to the target list for each page of the source list, mapped by the child steps. */
    public static class DataTransformActionAppendAndMapTo extends DataTransformActionInfo
    {
        public DataTransformActionAppendAndMapTo(String aTarget, String aSource)
        {
            super("Append and Map to", aTarget, aSource);
        }
    }

    // ----------------------------------------------------------------------------------------
    // data page sources
    // ----------------------------------------------------------------------------------------

    /** The connector a data page gets its data from, with its request and response data transforms. */
    public static abstract class DataPageSourceConnector
    {
        protected final String mConnectorName;
        protected final String mConnectorClass;
        protected final String mDataPageClass;
        protected final String mRequestDataTransform;
        protected final String mResponseDataTransform;
        /** Data transform that simulates the source; "" for none. */
        protected final String mSimulationDataTransform;

        protected DataPageSourceConnector(String aConnectorName, String aConnectorClass, String aDataPageClass,
                String aRequestDataTransform, String aResponseDataTransform, String aSimulationDataTransform)
        {
            mConnectorName = aConnectorName;
            mConnectorClass = aConnectorClass;
            mDataPageClass = aDataPageClass;
            mRequestDataTransform = aRequestDataTransform;
            mResponseDataTransform = aResponseDataTransform;
            // Null becomes "", which stands for no simulation.
            mSimulationDataTransform = aSimulationDataTransform == null ? "" : aSimulationDataTransform;
        }

        /** The connector type of the source (REST, SAP). */
        public abstract String getConnectorType();

        public String getConnectorName()
        {
            return mConnectorName;
        }

        /** Writes the source onto the data page's source page, the parameters passed on to the request data transform. */
        void fillPage(ClipboardPage aSource, List<ParameterInfo> aParameters)
        {
            // The source type is always Connector, and the connector type comes from the subclass.
            aSource.putString("pySourceType", "Connector");
            aSource.putString("pyConnectorType", getConnectorType());
            aSource.putString("pyConnectorName", mConnectorName);
            aSource.putString("pyConnectorClass", mConnectorClass);
            aSource.putString("pyRequestDataTransform", mRequestDataTransform);
            aSource.putString("pyResponseDataTransform", mResponseDataTransform);
            aSource.putString("pySimulationDataTransform", mSimulationDataTransform);
            ClipboardProperty params = aSource.getProperty("pyRequestDataTransformParams");
            for (ParameterInfo param : aParameters)
            {
                ClipboardPage row = params.getPageValue(params.size() + 1);
                row.putString("pyParameterName", param.getName());
                // Each parameter passes on the data page parameter of the same name, so "id" maps
                // to "param.id".
                row.putString("pyParameterValue", "param." + param.getName());
            }
        }
    }

    /** A REST connector source: the method it calls and the remote system. */
    public static class DataPageSourceConnectorREST extends DataPageSourceConnector
    {
        private final String mMethod;
        /**
         * "" until set, and the setter keeps it non-null.
         */
        private String mRemoteSystemName = "";

        public DataPageSourceConnectorREST(String aConnectorName, String aConnectorClass, String aDataPageClass,
                String aRequestDataTransform, String aResponseDataTransform, String aSimulationDataTransform, String aMethod)
        {
            super(aConnectorName, aConnectorClass, aDataPageClass, aRequestDataTransform, aResponseDataTransform,
                    aSimulationDataTransform);
            mMethod = aMethod;
        }

        @Override
        public String getConnectorType()
        {
            return "REST";
        }

        public void setRemoteSystemName(String aName)
        {
            mRemoteSystemName = aName == null ? "" : aName;
        }

        @Override
        void fillPage(ClipboardPage aSource, List<ParameterInfo> aParameters)
        {
            // The shared fields are written first, then the method and the remote system.
            super.fillPage(aSource, aParameters);
            aSource.putString("pyMethod", mMethod);
            aSource.putString("pyRemoteSystemName", mRemoteSystemName);
        }
    }

    /** A SAP connector source. */
    public static class DataPageSourceConnectorSAP extends DataPageSourceConnector
    {
        public DataPageSourceConnectorSAP(String aConnectorName, String aConnectorClass, String aDataPageClass,
                String aRequestDataTransform, String aResponseDataTransform, String aSimulationDataTransform)
        {
            super(aConnectorName, aConnectorClass, aDataPageClass, aRequestDataTransform, aResponseDataTransform,
                    aSimulationDataTransform);
        }

        @Override
        public String getConnectorType()
        {
            return "SAP";
        }
    }
}
