/*
 * Builds XML text reports on the engine's declarative rules for management callers: the caches,
 * the classes in a cache, one class's rules, one rule, a network description for a class and
 * property, and the runtime mode. Each report method gets a buffer from StringBufferFactory, wraps
 * its content in initialize and finish from ManagementAPIHelper under one root element name, fills
 * it from the engine's DescribeUtils or from the requestor thread, and returns it as a string.
 * listCaches reports the cache keys that getCacheDetail and getCacheClassDetail take as input. The
 * methods for the edited rule cache and for per-type rule lists throw
 * UnsupportedOperationException. Only DescribeDeclarativeRule needs an active requestor thread,
 * and it changes that requestor's ruleset list while it runs.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.exec.external.declare.autochain.DeclarativeCache;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeCommon;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.declare.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheSummary;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DescribeUtils;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.IndexRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.OnChangeRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.exec.internal.basic.RuleSetSpecificationCacheImpl;
import com.lanritec.belvarex.exec.internal.basic.RuleSetSpecificationImpl;
import com.lanritec.belvarex.exec.internal.basic.RulesetListBuilderImpl;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.exec.external.basic.RulesetList;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Every member is static, so callers use the class directly; it extends ManagementAPIHelper for
 * the initialize, finish and append helpers it calls without qualification.
 */
public class DeclarativeRulesManagementAPI extends ManagementAPIHelper {
    public final static String COPYRIGHT              = "Copyright (c) 2005 Example Corp.";
    /**
     * Holds whatever ModuleVersion.register returns for the revision string, and registration
     * happens when the class loads.
     */
    public final static String VERSION                = ModuleVersion.register("$Id: DeclarativeRulesManagementAPI.java,v 1.14 2007/04/26 20:27:28 devuser Exp $");
    
    /**
     * Used only to log the missing requestor case in DescribeDeclarativeRule.
     */
    private final static LogHelper oLog                            = new LogHelper(DeclarativeRulesManagementAPI.class);

	// XML elements
	private static final String DECLARATIVERULES			= "DeclarativeRules";
    private static final String DESCRIBEDECLARATIVERULES    = "DescribeDeclarativeRules";
    private static final String EDITEDDECLARATIVERULECACHE  = "EditedDeclarativeRuleCache";
	private static final String EXPRESSIONS					= "RuleDeclareExpressionNetworks";
	private static final String CONSTRAINTS					= "RuleDeclareConstraintNetworks";
	private static final String ONCHANGE					= "RuleDeclareOnChangeNetworks";
	private static final String TRIGGERS					= "RuleDeclareTriggerNetworks";
	private static final String NETWORK						= "Network";	
	private static final String CLASS						= "Class";
	private static final String RULEINFO					= "RuleInfo";
	private static final String RULESETLIST					= "RuleSetList";
    private static final String LOCALE                      = "Locale";
	private static final String UNLOCALIZEDRULESETLIST		= "UnlocalizedRuleSetList";
	private static final String RULES						= "Rules";
	private static final String RULE						= "Rule";
	private static final String PROPERTIES					= "Properties";
	private static final String PROPERTY					= "Property";

    private static final String DESCRIPTION                  = "Description";

	private static final String NOTBUILT					= "NotBuilt";
	private static final String NOTBUILTMSG				   = "Declarative rules are defined but the network has not been built";
	private static final String BUILDINFO					= "BuildInfo";

	/**
	 * Element names for the listCaches report; TotalRuntime holds a count derived from the number
	 * of summaries, not a time.
	 */
	private static final String REPORT_CACHELIST			= "DeclarativeCacheList";
	private static final String CACHE_TOTAL_RUNTIME			= "TotalRuntime";	
	private static final String CACHE_SUMMARY				= "CacheSummary";
	private static final String CACHE_KEY					= "EntryKey";
	private static final String CACHE_RULESET_LIST			= "EntryRuleSetList";	
	private static final String CACHE_ENTRY_COUNT			= "EntryCount";	

	private static final String REPORT_CACHEDETAIL			= "DeclarativeCacheDetail";
	/**
	 * Written by getCacheDetail and getCacheClassDetail as both the name and the text of a marker
	 * element: "global" for the "_global" key and "runtime" for every other key.
	 */
	private static final String GLOBAL_CACHE				= "global";
	private static final String RUNTIME_CACHE				= "runtime";

	private static final String CLASS_NAME					= "ClassName";
	private static final String RULE_COUNT					= "RuleCount";
	private static final String PROPERTY_COUNT				= "PropertyCount";
	private static final String REFRULE_COUNT				= "RefRuleCount";	
	private static final String ENTRY						= "Entry";	

	private static final String REPORT_CACHE_CLASS_DETAIL	= "DeclarativeCacheClassDetail";
	private static final String RULE_DETAIL				   = "RuleDetail";

	private static final String REQUIRED_RULES				= "RequiredRules";
	private static final String REQUIRED_RULE_TYPE			= "ReqRuleType";
	private static final String REQUIRED_RULE_KEYS			= "ReqRuleKeys";
		
	
	private static final String OBJ_CLASS					= "ObjClass";	
	private static final String APPLIES_TO					= "AppliesTo";
	private static final String RULESET						= "RuleSet";
	private static final String RULESET_VERSION				= "RuleSetVersion";
	private static final String IS_STUB						= "IsStub";

	private static final String WATCH_REFS					= "WatchRefs";
	private static final String FULL_REFERENCE				= "FullReference";
	private static final String LEAF_CLASS					= "LeafClass";
	private static final String LEAF_PROPERTY				= "LeafProperty";

	private static final String TARGET_REFS					= "TargetRefs";

	private static final String RULE_REFS					= "RuleRefs";
	private static final String RULE_REF_PURPOSE			= "RuleRefPurpose";

	private static final String TRIGGER_ACTION				= "TriggerAction";
	private static final String EXPRESSION_CONTEXT_BEHAVIOR	= "ExprCtxBehavior";

	private static final String REPORT_RUNTIME_MODE			= "DeclarativeRuntime";
	private static final String RUNTIME_MODE_ID				= "RuntimeMode";

	private static final String EDITEDDECLARATIVERULE_REPORT_PREFIX = "EditedDeclarativeRuleReport_";

	// clears the declarative networks and returns the resulting listing
	public static String ClearNetworks(){
        // The engine runs the change-based mode only: its cache manager is reset.
        PREngineProvider.getExec().getDeclarativeCacheManager().reset();
        // The returned listing is built after the reset, so the caller sees the caches as they
        // stand once the reset is done.
        return listCaches();
	}
    
    /**
     * The cache of edited declarative rules belonged to the older inference engine runtime, which
     * this engine no longer has.
     */
    public static void ClearEditedDeclarativeRuleCache() {
    	// Always throws, so nothing is cleared and callers must handle the exception.
    	throw new UnsupportedOperationException(EDITED_RULES_GONE);
    }

    /**
     * Shared message for ClearEditedDeclarativeRuleCache and EditedDeclarativeRuleReport. As a
     * constant it can be declared after the first method that uses it.
     */
    private static final String EDITED_RULES_GONE = "The cache of edited declarative rules belonged to the older inference engine runtime; no part of this engine holds it";
    
    public static String EditedDeclarativeRuleReport() {
        throw new UnsupportedOperationException(EDITED_RULES_GONE);
    }

    public static String DescribeDeclarativeRule(String classname, String property, String rulesets, String locale) {
    	// 3000 is only the starting capacity; the buffer grows for larger descriptions.
    	StringBuffer   sb = StringBufferFactory.acquire(3000);

        initialize(sb, DESCRIBEDECLARATIVERULES);
        // ThreadContainer.get returns null outside a requestor, and the cast assumes the thread is
        // a PRThreadImpl.
        PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
        
        //create rulesets from input string
        try {
            // The check is inside the try, so a missing thread also ends in the catch below and
            // the caller gets an error report, not an exception.
            if ( theThread == null ) {
                oLog.error("Must be invoked in context of an active requestor");
                throw new NullPointerException("No active PRThread in ThreadContainer");
            }
            // Without a ruleset list the network is described for the requestor's own list. A
            // list given as text, "[A:01-01-01|B:01-01-01]", is built from its specifications in
            // place of the requestor's list while the network is described, then the requestor's
            // list is put back.
            IAuthorization auth = (IAuthorization) theThread.getAuthorization();
            List origUnLocalizedRSL = null;
            // Only text with more than two characters after trimming counts as a list. For
            // example, "[]" has length 2 and leaves the requestor's list unchanged, while "[A]"
            // has length 3 and becomes "A".
            if (rulesets != null && rulesets.trim().length() > 2) {
                rulesets = rulesets.trim();
                // Drops the first and last characters on the assumption that they are brackets;
                // they are not checked.
                rulesets = rulesets.substring(1, rulesets.length() - 1);
                StringTokenizer st = new StringTokenizer(rulesets, "|");
                List listOfRulesets = new LinkedList();
                while(st.hasMoreTokens()) {
                    // Each token between '|' separators is trimmed and resolved through the shared
                    // specification cache, in the order given.
                    listOfRulesets.add(RuleSetSpecificationCacheImpl.getCache().getInstance(st.nextToken().trim()));
                }
                RulesetList rulesetList = RulesetListBuilderImpl.getInstance().replace(auth.getRuleSets().copy(), listOfRulesets, true);
                // The original list is captured before alterRuleSetList changes it, so the finally
                // block can restore it.
                origUnLocalizedRSL = auth.getRuleSets().toListOfUnlocalizedStrings();
                auth.alterRuleSetList(4, rulesetList.toListOfUnlocalizedStrings(), false);
            }
            // This page receives the network description that the call below writes.
            ClipboardPage clipboardPage = theThread.createPage("Code-Pega-DeclarativeNetwork", "");
            // The description reads the parameters of the thread's current executable, which a
            // management call has none of: one is pushed for it and popped afterwards.
            IExecutable executable = PREngineProvider.getSession().getExecutableInstance(theThread);
            // The finally block runs the pop and the restore even when describeDeclarativeNetworks
            // throws. Without it the requestor would keep the substituted ruleset list.
            try {
                ((InfEngUtilsImpl)theThread.getInfEngUtils()).describeDeclarativeNetworks(clipboardPage, classname, property, false);
            } finally {
                executable.pop();
                if (origUnLocalizedRSL != null) {
                    auth.alterRuleSetList(4, origUnLocalizedRSL);
                }
            }
            
            // These elements are written only after the description succeeds, in the order class,
            // ruleset list, property, locale, description.
            appendSimpleElement(sb, CLASS, classname);
            // Writes rulesets as the code last left it: the text without its brackets when a list
            // was given, or the raw argument otherwise, including null.
            appendSimpleElement(sb, RULESETLIST, rulesets);
            appendSimpleElement(sb, PROPERTY, property);
            // The locale is only echoed back in the report; nothing above uses it.
            appendSimpleElement(sb, LOCALE, locale);
            // The page's XML is encoded so it can sit inside the Description element as text and
            // not as nested markup.
            appendSimpleElement(sb, DESCRIPTION, XMLUtils.encodeString(clipboardPage.getXML())); 
        } catch (Exception e) {
            // This catch handles any failure, including the missing thread, even though the
            // message always says parsing. It returns without calling finish, so the report
            // carries processException's error content and no closing call.
            String msg = "Exception while parsing ruleset list: " + rulesets + ", " + e.getMessage();
            processException(sb, msg, DESCRIBEDECLARATIVERULES);
            return StringBufferFactory.exchangeForString(sb);
        }

		finish(sb, DESCRIBEDECLARATIVERULES);

		return StringBufferFactory.exchangeForString(sb);
    }
    
	public static String DeclarativeRulesList() {
	    
		StringBuffer   sb = StringBufferFactory.acquire(3000);
		
		initialize(sb, DECLARATIVERULES);

		// expressions
		appendElementStart(sb, EXPRESSIONS);
		// getRules throws for every type, so the method ends here with
		// UnsupportedOperationException, and the later sections and the return are never reached.
		getRules(sb, 1);
		appendElementEnd(sb, EXPRESSIONS);

		// constraints
		appendElementStart(sb, CONSTRAINTS);
		getRules(sb, 2);
		appendElementEnd(sb, CONSTRAINTS);
    
		// onchange
		appendElementStart(sb, ONCHANGE);
		getRules(sb, 4);
		appendElementEnd(sb, ONCHANGE);

		// triggers
		appendElementStart(sb, TRIGGERS);
		getRules(sb, 5);
		appendElementEnd(sb, TRIGGERS);

		finish(sb, DECLARATIVERULES);

		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * The declarative networks by rule type belonged to the older inference engine runtime (mode
	 * 52); this engine runs the change-based one, whose caches listCaches reports.
	 */
	private static void getRules(StringBuffer sb, int type) {
		// The type argument is ignored, and every call throws.
		throw new UnsupportedOperationException("DeclarativeRulesList: the declarative networks by rule type belonged to the older inference engine runtime; listCaches reports the caches of this engine's change-based runtime");
	}

	/**
	 * Splits on '{', ',' and '}' and returns the text after '=' in the first trimmed token that
	 * starts with propertyName. For example, record "{x=1, y=2}" with "y" gives "2". A token
	 * without '=' gives indexOf -1, so substring(0) returns the whole token, and no match returns
	 * null.
	 */
	private static String getPropertyValue(String record, String propertyName) {
		StringTokenizer st = new StringTokenizer(record, "{,}");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			token = token.trim();
			if (token.startsWith(propertyName)) {
				return token.substring(token.indexOf('=') + 1);
			}
		}
		return null;
	}

    /**
     * Returns a list of all the caches that currently exist
     * 
     * @return String representing the list of caches
     */
    public static String listCaches() {
        
		StringBuffer sb = StringBufferFactory.acquire(3000);		
		initialize(sb, REPORT_CACHELIST);

        // Each item is a CacheSummary taken from the engine's DescribeUtils.
        List lstCaches = PREngineProvider.getExec().getDescribeUtils().listCaches();

        // When the list is null the report has only its framing and no TotalRuntime element.
        if(lstCaches != null) {
        	// Counts one less than the number of summaries. For example, three summaries report 2
        	// here while three CacheSummary elements follow.
        	appendSimpleElement(sb, CACHE_TOTAL_RUNTIME, lstCaches.size()-1);

        	for(int i=0; i<lstCaches.size();i++) {	    
				CacheSummary csEntry = (CacheSummary)lstCaches.get(i);
		    	appendElementStart(sb, CACHE_SUMMARY);
				
				appendSimpleElement(sb, CACHE_KEY, csEntry.getCacheKey());
				appendSimpleElement(sb, CACHE_RULESET_LIST, csEntry.getRuleSetList());
				// Reports the number of classes held under that key, not a byte size.
				appendSimpleElement(sb, CACHE_ENTRY_COUNT, csEntry.getClassesContainedCount());
		    	appendElementEnd(sb, CACHE_SUMMARY);
	    	}
		}
		
		finish(sb, REPORT_CACHELIST);
		
		return StringBufferFactory.exchangeForString(sb);

    }

	/**
	 * Retrieves the information about a particular cache key
	 * 
	 * @param aCacheKey Key to retrieve info
	 * @return String with the contents of the cache key
	 */
	public static String getCacheDetail(String aCacheKey){ 

		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORT_CACHEDETAIL);

		// The key is echoed even when the lookup finds nothing, so an unknown key gives a report
		// with only this element.
		appendSimpleElement(sb, CACHE_KEY, aCacheKey);

		CacheDetail cdContent = PREngineProvider.getExec().getDescribeUtils().getCacheDetail(aCacheKey);

		if(cdContent != null) {
			// Only the exact string "_global" marks the global cache. Every other key counts as a
			// runtime cache and also gets its ruleset list.
			if (aCacheKey.equals("_global")) {				
				String sType = GLOBAL_CACHE;				
				appendSimpleElement(sb, sType, sType);
			}
			else {
				String sType = RUNTIME_CACHE;
				appendSimpleElement(sb, sType, sType);
				appendSimpleElement(sb, RULESETLIST, cdContent.getRuleSetList());
			}

			List lstEntries = cdContent.getEntryList();	    	
	    	// The entry list itself is read without a null check, unlike its inner lists, which go
	    	// through size.
	    	for(int i=0; i<lstEntries.size(); i++) {
		    	appendElementStart(sb, ENTRY);
		    	// The entries are the cache's class details: the class by its digested key, with
		    	// the numbers of its rules, properties of interest and rules of interest.
		    	CacheClassDetail cdeClass = (CacheClassDetail)lstEntries.get(i);
			
		    	appendSimpleElement(sb, CLASS_NAME, cdeClass.getDigestedKey());
		    	// size counts a null list as 0, so a class with no recorded rules reports 0.
		    	appendSimpleElement(sb, RULE_COUNT, size(cdeClass.getRules()));	    	

    			// The property and rule-of-interest counts are turned into strings first, while
    			// the rule count is passed as an int.
    			String sPropertyCount = Integer.toString(size(cdeClass.getPropertiesOfInterest()));

		    	appendSimpleElement(sb, PROPERTY_COUNT, sPropertyCount);

    			String sRefRuleCount = Integer.toString(size(cdeClass.getRulesOfInterest()));

		    	appendSimpleElement(sb, REFRULE_COUNT, sRefRuleCount);		    		    	

		    	appendElementEnd(sb, ENTRY);
	    	}					
		}	
		
		finish(sb, REPORT_CACHEDETAIL);		
		
		return StringBufferFactory.exchangeForString(sb);

	}

	/**
	 * Retrieves the detailed information about a particular class within a cache key
	 * 
	 * @param aCacheKey Key to retrieve info
	 * @param aClassName Class to retrieve info for
	 * @return String with the contents of the cache key
	 */
	public static String getCacheClassDetail(String aCacheKey,String aClassName){ 

		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REPORT_CACHE_CLASS_DETAIL);

		// Both inputs are echoed first, so a miss gives a report with just the key and class name.
		appendSimpleElement(sb, CACHE_KEY, aCacheKey);
		appendSimpleElement(sb, CLASS_NAME, aClassName);

		// The lookup takes both the cache key and the class name, and returns null when either
		// does not match.
		CacheClassDetail ccdInfo = PREngineProvider.getExec().getDescribeUtils().getCacheClassDetail(aCacheKey, aClassName);

		if (ccdInfo != null) {
			if (aCacheKey.equals("_global")) {				
				String sType = GLOBAL_CACHE;				
				appendSimpleElement(sb, sType, sType);
			}
			else {
				String sType = RUNTIME_CACHE;
				appendSimpleElement(sb, sType, sType);
				appendSimpleElement(sb, RULESETLIST, ccdInfo.getRuleSetList());
			}

			// Unlike getCacheDetail, these three lists are iterated directly, without the
			// null-safe size helper.
			List lstRules = ccdInfo.getRules();

			appendElementStart(sb, RULES);

			for (int i=0; i<lstRules.size(); i++) {
				appendElementStart(sb, ENTRY);
				// Each rule item is passed as an object, and appendSimpleElement decides how it is
				// rendered.
				appendSimpleElement(sb, RULE, lstRules.get(i));
				appendElementEnd(sb, ENTRY);
			}

			appendElementEnd(sb, RULES);


			List lstProperties = ccdInfo.getPropertiesOfInterest();

			appendElementStart(sb, PROPERTIES);

			for (int i=0; i<lstProperties.size(); i++) {
				appendElementStart(sb, ENTRY);
				// The properties of interest are their names.
				appendSimpleElement(sb, PROPERTY, String.valueOf(lstProperties.get(i)));

				appendElementEnd(sb, ENTRY);
			}

			appendElementEnd(sb, PROPERTIES);


			List lstReqRules = ccdInfo.getRulesOfInterest();

			appendElementStart(sb, REQUIRED_RULES);

			// Rules of interest are written one per Entry, as the string form of each item.
			for (int i=0; i<lstReqRules.size(); i++) {
				appendElementStart(sb, ENTRY);
				// The rules of interest are the declarative rule types the class needs.
				appendSimpleElement(sb, REQUIRED_RULE_TYPE, String.valueOf(lstReqRules.get(i)));

				appendElementEnd(sb, ENTRY);
			}

			appendElementEnd(sb, REQUIRED_RULES);
		}	
		
		finish(sb, REPORT_CACHE_CLASS_DETAIL);		
		
		return StringBufferFactory.exchangeForString(sb);

	}

	/**
	 * Retrieves the detailed information about a specific Declarative Rule
	 * 
	 * @param aRuleKey Rule to retrieve info
	 * @return String describing the rule
	 */
	public static String getRuleDetail(String aRuleKey){
			
		StringBuffer sb = StringBufferFactory.acquire(3000);		
		initialize(sb, RULE_DETAIL);

		// Get the BaseRule instantiation for this ruleKey
		BaseRule brDef = PREngineProvider.getExec().getDescribeUtils().getRuleIfPresent(aRuleKey);
		
		if (brDef != null) {
			appendSimpleElement(sb, RULE, aRuleKey);
			appendSimpleElement(sb, OBJ_CLASS, brDef.getObjClass());
			appendSimpleElement(sb, APPLIES_TO, brDef.getAppliesTo());
			appendSimpleElement(sb, RULESET, brDef.getRuleSetName());
			appendSimpleElement(sb, RULESET_VERSION, brDef.getRuleSetVersion());

			// A rule that still needs its full definition is reported only as a stub. None of its
			// references or type-specific details are read.
			if (brDef.requiresFullDefinition())
				appendSimpleElement(sb, IS_STUB, "true");
			else {

				// A null list leaves out the whole WatchRefs element, while an empty list gives an
				// empty one.
				List lstWatchRefs = brDef.getWatchReferences();
				
				if (lstWatchRefs != null) {
					
					appendElementStart(sb, WATCH_REFS);

					for (int i=0; i<lstWatchRefs.size(); i++) {
						appendElementStart(sb, ENTRY);
						ITrackableReference itrWatchRef = (ITrackableReference)lstWatchRefs.get(i);
						
						// Each watched reference is written as the reference as written, plus the
						// class and property at its leaf where a change is tracked.
						appendSimpleElement(sb, FULL_REFERENCE, itrWatchRef.getOriginalReference());
						appendSimpleElement(sb, LEAF_CLASS, itrWatchRef.getLeafChangeClass());
						appendSimpleElement(sb, LEAF_PROPERTY, itrWatchRef.getLeafChangeProperty());
						
						appendElementEnd(sb, ENTRY);
					}

					appendElementEnd(sb, WATCH_REFS);
				}

				// Rule references follow the same null rule as the watch references: a null list
				// writes no RuleRefs element.
				List lstRuleRefs = brDef.getRuleReferences();

				if (lstRuleRefs != null) {
					appendElementStart(sb, RULE_REFS);

					for (int i=0; i<lstRuleRefs.size(); i++) {
						appendElementStart(sb, ENTRY);
						ReferencedRule rrEntry = (ReferencedRule)lstRuleRefs.get(i);
					
						appendSimpleElement(sb, OBJ_CLASS, rrEntry.getObjClass());
						appendSimpleElement(sb, APPLIES_TO, rrEntry.getAppliesTo());
						appendSimpleElement(sb, RULE_REF_PURPOSE, rrEntry.getPurpose());
						
						appendElementEnd(sb, ENTRY);
					}

					appendElementEnd(sb, RULE_REFS);
				}


				// Constraint rules add nothing beyond the common references. This test comes
				// first, so no later branch sees them.
				if (!(brDef instanceof ConstraintRule )) {
					// Expression rules also report where they write values and how they behave in
					// their expression context.
					if (brDef instanceof ExpressionRule) {
						ExpressionRule erDef = (ExpressionRule)brDef;
						List lstTargetRefs = erDef.getTargetReferences();

						if (lstTargetRefs != null) {
							appendElementStart(sb, TARGET_REFS);

							for (int i=0; i<lstTargetRefs.size(); i++) {
								appendElementStart(sb, ENTRY);
								ITrackableReference itrTargetRef = (ITrackableReference)lstTargetRefs.get(i);
							
								appendSimpleElement(sb, FULL_REFERENCE, itrTargetRef.getOriginalReference());
								appendSimpleElement(sb, LEAF_CLASS, itrTargetRef.getLeafChangeClass());
								appendSimpleElement(sb, LEAF_PROPERTY, itrTargetRef.getLeafChangeProperty());
								
								appendElementEnd(sb, ENTRY);
							}

							appendElementEnd(sb, TARGET_REFS);
						}

						appendSimpleElement(sb, EXPRESSION_CONTEXT_BEHAVIOR, erDef.getContextBehavior());

					}
					else if ( (brDef instanceof IndexRule) ||
								(brDef instanceof OnChangeRule) ) {

                        // These do not have any additional information at the moment
					}
					else if (brDef instanceof TriggerRule) {
						TriggerRule trDef = (TriggerRule)brDef;
						// The trigger action is reported in its unmodified form.
						String sTriggerAction = trDef.getTriggerActionUnmodified();
						appendSimpleElement(sb, TRIGGER_ACTION, sTriggerAction);
					}
					else if (brDef instanceof DecisionRule) {
						// These do not have any additional information at the moment
					}
				}
			}
		}
        
		finish(sb, RULE_DETAIL);

		return StringBufferFactory.exchangeForString(sb);
	}
	
	/**
	 * Lets the count reports treat a null list the same as an empty one, giving 0.
	 */
	private static int size(List aList) {
		return aList == null ? 0 : aList.size();
	}

	/**
	 * The report always holds the same constant mode value, because no engine state is consulted.
	 */
	public static String getDeclarativeRuntimeMode() {
		StringBuffer sb = StringBufferFactory.acquire(3000);
		
		initialize(sb, REPORT_RUNTIME_MODE);

		String sValue;

		// The engine runs the change-based mode (53) only; the older inference engine mode (52)
		// is gone.
		sValue = "53";

		appendSimpleElement(sb, RUNTIME_MODE_ID, sValue);		

		finish(sb, REPORT_RUNTIME_MODE);

		return StringBufferFactory.exchangeForString(sb);					
	}

}
