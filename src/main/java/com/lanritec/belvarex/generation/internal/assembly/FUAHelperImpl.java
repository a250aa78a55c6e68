/*
 * Supports turning rule definitions into generated Java, both on first use and during bulk static
 * assembly. The reference checks open a referenced rule through the FirstUseAssembler. When it is
 * missing, they attach a tab-separated message to the referencing property and write the same text
 * into the generated code as a Java comment. processScalarParameters emits Java statements that
 * fill a parameter page for an activity call, then checks the target's required parameters. The
 * two primeAssemblyCache methods swap the thread's access group, assemble each rule key once per
 * aspect and tally assembled, failed and not-eligible counts, restoring the access group when
 * done. The family-key helpers turn instance keys into "class:family" dependency keys, and the
 * single instance built in the static initializer also serves as the lock for the assembled rule
 * type set.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.AssemblyStatCollector;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.ExpressionParserConfigReader;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.AssemblyData;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.AssemblyLogHelper;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.PrimerRuleApplication;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.PrimerRuleType;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.SAHelper;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.metrics.PrimerStatCollector;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.smartconfig.ApplicationDetails;
import com.lanritec.belvarex.generation.internal.assembly.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.PropertyChangeInvalidationAvoider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class FUAHelperImpl implements FUAHelper
{
	/**
	 * Registers this class's revision string with ModuleVersion as a side effect of class loading.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: FUAHelperImpl.java 185035 2016-04-01 07:18:41Z builduser $");

    private static final LogHelper oLog = new LogHelper(FUAHelperImpl.class);
    /**
     * Maps each lower-cased rule type name to its original spelling, so isInlinedRuleType can
     * match case-insensitively while getInlinedRulesTypes returns the original names; the static
     * block replaces it with an unmodifiable view once filled.
     */
    private static Map<String,String> INLINED_RULE_TYPES;

	/**
	 * Assigned at the start of the result-set primeAssemblyCache and set back to null in its final
	 * cleanup, so getLogger returns a helper only while such a run is in progress.
	 */
	private AssemblyLogHelper mAssemblyLogHelper = null;

	/**
	 * Evaluated once when the class loads, so an engine session must already be available then;
	 * its class loader is what unloadAssociatedControlClasses reloads classes through.
	 */
	private static final IPRNode oNode = (IPRNode)PREngineProvider.getSession().getNodeContainer();

    /**
     * Starts empty and is filled only by resetAssembledRuleTypes; every read and write
     * synchronizes on gInstance.
     */
    private final Set<String> mAssembledRuleTypes = new HashSet<String>();

    /**
     * Assigned at the end of the static block, after INLINED_RULE_TYPES is complete; with the
     * private constructor this is the only instance getInstance hands out.
     */
    private static final FUAHelperImpl gInstance;

    // Create static instance of this class when the class is loaded.
    static {
        // The 22 rule type names for which isInlinedRuleType answers true; all differ even after
        // lower-casing, so none overwrite another in the map.
        List<String> ruleList = Arrays.asList(new String[] {
                "Rule-File-Binary",
                "Rule-File-Text",
                "Rule-File-Bundle",
                "Rule-Obj-Activity",
                "Rule-Obj-FieldValue",
                "Rule-Obj-Property",
                "Rule-Obj-Property-Alias",
                "Rule-Obj-When",
                "Rule-Corr-Fragment",
                "Rule-HTML-Fragment",
                "Rule-HTML-Property",
                "Rule-HTML-Paragraph",
                "Rule-Obj-Corr",
                "Rule-Obj-HTML",
                "Rule-Obj-JSP",
                "Rule-Obj-XML",
                "Rule-HTML-Section",
                "Rule-Obj-FlowAction",
                "Rule-Utility-Function",
                "Rule-Obj-ListView",
                "Rule-HTML-FixedList",
                "Rule-Parse-Normalize"
                });

        // Filled through a local mutable map and then wrapped, so callers can never add or remove
        // inlined types.
        INLINED_RULE_TYPES = new HashMap<String,String>();
        for (String sRuleType : ruleList)
            INLINED_RULE_TYPES.put(StringUtils.toLowerCase(null,sRuleType), sRuleType);
        INLINED_RULE_TYPES = Collections.unmodifiableMap(INLINED_RULE_TYPES);

        // Created after the map is ready so that the instance and the map are both complete before
        // any caller can reach getInstance.
        gInstance =  new FUAHelperImpl();

   }

   private FUAHelperImpl()
   {
   }

   public static final FUAHelperImpl getInstance()
   {
	   // Std getInstance() method
      return gInstance;
   }

    // Returns the inlined rule types
    @Override
    public Collection<String> getInlinedRulesTypes()
    {
        // Returns the values view of the unmodifiable map, so callers see the original mixed-case
        // spellings and cannot modify the collection.
        return INLINED_RULE_TYPES.values();
    }

   // Return the rule types eligible for assembly
    @Override
    public Set<String> getAssembledRuleTypes() 
    {
        Set<String> ruletypes;
        // The lock is gInstance, shared with resetAssembledRuleTypes. The returned set is an
        // unmodifiable copy taken under the lock, so later resets do not change it.
        synchronized(gInstance)
        {
            ruletypes = Collections.unmodifiableSet(new HashSet<String>(mAssembledRuleTypes));
        }
        return ruletypes;
    }

    @Override
    public void resetAssembledRuleTypes()
    {
        // Clearing and refilling under the same lock that getAssembledRuleTypes uses keeps readers
        // from ever copying a half-rebuilt set; the whole class-hierarchy walk in
        // initAssembledRuleTypes runs while the lock is held.
        synchronized(gInstance)
        {
            mAssembledRuleTypes.clear();
            Set assebmledRuleTypes = initAssembledRuleTypes();
            mAssembledRuleTypes.addAll(assebmledRuleTypes);
        }
    }

    /**
     * Walks every descendant of class "Rule-" and keeps the names of classes that are concrete and
     * have Java generators; a class whose checks throw is skipped and logged, so one bad
     * definition does not stop the rest.
     */
    private Set<String> initAssembledRuleTypes()
    {
        Iterator iter = null;
        // The descendant iterator is raw, so each element is cast to EngineClassDefinition.I when
        // read.
        EngineClassDefinition.I classDef = PREngineProvider.getData().getClass("Rule-");
        iter = classDef.getDescendantIter();
        HashSet<String> assembledRuleTypes = new HashSet<String>();

        while (iter.hasNext())
        {
            EngineClassDefinition.I def = (EngineClassDefinition.I) iter.next();
            try
            {
                if (def.isConcrete() && def.hasJavaGenerators())
                    assembledRuleTypes.add(def.getName());
            }
            catch (PRRuntimeException ex)
            {
                // Back out the step status set by the failing class
                IPRThread thread = (IPRThread)ThreadContainer.get();
                ProcessingStatus stepStatus = thread.getStepStatus();
                // The step status can be null when no step is active on the thread, in which case
                // there is nothing to back out.
                if (stepStatus != null)
                {
                    // Backing out the worst status keeps the failure of this one class from being
                    // reported as the outcome of the caller's current step.
                    stepStatus.backoutWorst();
                }

                oLog.info("Exception while initializing assembled rule types", ex);
            }
        }
        return assembledRuleTypes;
    }

    @Override
    public String getOverriddenBelvaRexKeyDelimiter()
    {
        // Always returns the same fixed delimiter string; nothing about it is configurable here.
        return "#^$";
    }

    /**
     * Thin final wrapper around StringUtils.quote, so subclasses share exactly the library's
     * quoting.
     */
    protected final String quote(String aInputStr)
    {
        return StringUtils.quote(aInputStr);
    }

    /**
     * Thin final wrapper around StringUtils.unquote, the inverse helper to quote above.
     */
    protected final String unquote(String aInputStr)
    {
        return StringUtils.unquote(aInputStr);
    }

    /** Checks for the existence of a when instance; records an error on the reference and in the generated code if it is missing. */
    final boolean checkWhenInstance(FirstUseAssembler aFUA, String aStepPPageClass, String aPPageClass, String aWhenName, ClipboardProperty aWhenRef)
    {
        // The step page class takes precedence whenever it is non-empty; if it starts with '$'
        // nothing is checked and aPPageClass is not consulted. For example, step class "$ANY" with
        // page class "Data-X" returns true without any lookup; only a null or empty step class
        // lets aPPageClass be used.
        String classToCheck = null;
        boolean bStatus = true;

        if (aStepPPageClass != null && aStepPPageClass.length() > 0)
        {
            if (aStepPPageClass.charAt(0) != '$')
            {
                classToCheck = aStepPPageClass;
            }
        }
        else
        {
            if (aPPageClass != null && aPPageClass.length() > 0)
            {
                if (aPPageClass.charAt(0) != '$')
                {
                    classToCheck = aPPageClass;
                }
            }
        }

        // With no concrete class to check, the method returns true and adds no message or code.
        if (classToCheck != null)
        {
            // Try to validate the when
            ClipboardPage whenPage = null;
            StringMap params = new HashStringMap();
            try
            {
                params.putString("pxObjClass", "Rule-Obj-When");
                params.putString("pyClassName", classToCheck);
                params.putString("pyBlockName", aWhenName);
                // The first lookup passes false to openRule; a DatabaseException is logged at
                // debug level and treated the same as not found.
                whenPage = aFUA.openRule(params, false);
            }
            catch (DatabaseException dbEx)
            {
                oLog.debug("unable to validate when in checkWhenInstance via openRuleCall", dbEx);
            }

            if (whenPage == null)
            {
                StringBuilder errMessage = StringBuilderFactory.acquire(128);
                
                // Only while editing is a second lookup made with true, which the debug message
                // below describes as using the normal ruleset list; finding it there means the
                // reference resolves, but from the wrong ruleset.
                if (aFUA.isEditing())
                {
                    try
                    {
                        whenPage = aFUA.openRule(params, true);
                    }
                    catch (DatabaseException dbEx)
                    {
                        oLog.debug("unable to validate when in checkWhenInstance via openRuleCall using normal ruleset list", dbEx);
                    }
                    if (whenPage != null) 
                    {
                        // Reports where the when was actually found, using its class, name,
                        // ruleset and ruleset version; in this case bStatus stays true because the
                        // rule exists.
                        errMessage.append("Validate-ReferencesWrongRuleset\t").append(classToCheck).append('.').append(aWhenName)
                                  .append("\t(found when ").append(whenPage.getStringIfPresent("pyClassName"))
                                  .append('.').append(whenPage.getStringIfPresent("pyBlockName"))
                                  .append(" in ").append(whenPage.getStringIfPresent("pyRuleSet")).append(':').append(whenPage.getStringIfPresent("pyRuleSetVersion")).append(")");
                    }
                }

                // An empty buffer means neither lookup found the rule, which is the only case that
                // returns false; the message fields are tab-separated like the other check
                // messages.
                if (errMessage.length() == 0)
                {
                    errMessage.append("InvalidParameter\tRule-Obj-When instance not found: ").append(classToCheck).append('.').append(aWhenName).append("\tWhen name\tthe Assembler");
                    bStatus = false;
                }

                // this is not fatal. so we won't throw an exception
                // Log errors on Page during checkin
                aWhenRef.addMessage(errMessage.substring(0, errMessage.length()));

                // Log errors to Java
                aFUA.addCode("/* " + errMessage + " */\n");
                // The builder goes back to the factory pool here, so the message text is copied
                // out by substring and by string concatenation before this point.
                StringBuilderFactory.release(errMessage);
            }
        }
        return bStatus;
    }

    /** Checks for the existence of a model instance; records an error on the reference and in the generated code if it is missing. */
    @Override
    public final ClipboardPage checkModelInstance(FirstUseAssembler aFUA, String aStepPPageClass, String aPPageClass, String aModelName, ClipboardProperty aModelRef)
    {
        // Picks the class to check with the same precedence rules as checkWhenInstance; when the
        // class is blank or starts with '$', null is returned and no message is added.
        ClipboardPage modelPage = null;
        String classToCheck = null;

        if (aStepPPageClass != null && aStepPPageClass.length() > 0)
        {
            if (aStepPPageClass.charAt(0) != '$')
            {
                classToCheck = aStepPPageClass;
            }
        }
        else
        {
            if (aPPageClass != null && aPPageClass.length() > 0)
            {
                if (aPPageClass.charAt(0) != '$')
                {
                    classToCheck = aPPageClass;
                }
            }
        }

        if (classToCheck != null)
        {
            // Try to validate the Data Transform
            StringMap params = new HashStringMap();

            try
            {
                params.putString("pxObjClass", "Rule-Obj-Model");
                params.putString("pyClassName", classToCheck);
                params.putString("pyModelName", aModelName);
                modelPage = aFUA.openRule(params, false);
            }
            catch (DatabaseException dbEx)
            {
                oLog.debug("unable to validate Data Transform in checkModelInstance via openRuleCall", dbEx);
            }

            if (modelPage == null)
            {
                StringBuilder errMessage = StringBuilderFactory.acquire(128);

                if (aFUA.isEditing())
                {
                    try
                    {
                        // When this editing-mode retry finds the rule, the page is returned to the
                        // caller even though a wrong-ruleset message is also recorded, so a
                        // non-null result does not by itself mean the reference is valid.
                        modelPage = aFUA.openRule(params, true);
                    }
                    catch (DatabaseException dbEx)
                    {
                        oLog.debug("unable to validate Data Transform in checkModelInstance via openRuleCall using normal ruleset list", dbEx);
                    }
                    if (modelPage != null) 
                    {
                        errMessage.append("Validate-ReferencesWrongRuleset\t").append(classToCheck).append('.').append(aModelName)
                                  .append("\t(found Data Transform ").append(modelPage.getStringIfPresent("pyClassName"))
                                  .append('.').append(modelPage.getStringIfPresent("pyModelName"))
                                  .append(" in ").append(modelPage.getStringIfPresent("pyRuleSet")).append(':').append(modelPage.getStringIfPresent("pyRuleSetVersion")).append(")");
                    }
                }

                if (errMessage.length() == 0)
                {
                    // Reached only when neither lookup found the rule.
                    errMessage.append("InvalidParameter\tRule-Obj-Model instance not found: ").append(classToCheck).append('.').append(aModelName).append("\tData Transform name\tthe Assembler");
                    // modelPage is already null in this branch; the assignment just makes the null
                    // result explicit.
                    modelPage = null;
                }

                // this is not fatal. so we won't throw an exception
                // Log errors on Page during checkin
                aModelRef.addMessage(errMessage.substring(0, errMessage.length()));

                // Log errors to Java
                aFUA.addCode("/* " + errMessage + " */\n");
                StringBuilderFactory.release(errMessage);
            }
        }
        return modelPage;
    }

    /**
     * Checks only the top-level page of a reference: the first page name, or the name itself when
     * the reference has no page part; a reference with no top-level name at all counts as valid.
     */
    protected boolean validatePageName(String aPageName, ClipboardProperty aPropToFlagErrors)
    {
        boolean isValidPage = true;
        String topLevelPage = PropertyReference.getFirstPage(aPageName);
        if (topLevelPage == null || topLevelPage.length() == 0)
            topLevelPage = PropertyReference.getNameIfAtomic(aPageName);
        
        if (topLevelPage != null && topLevelPage.length() != 0 &&
            !PropertyReference.validPageName(topLevelPage))
        {
            // The result is false for an invalid name whether or not a property was supplied; the
            // message is attached only when there is somewhere to put it.
            if (aPropToFlagErrors != null)
            {
                StringBuilder errorMessage = StringBuilderFactory.acquire(128);
                errorMessage.append("FUAManager-BadPageName").append('\t');
                errorMessage.append(topLevelPage).append('\t');
                errorMessage.append("Valid Page Names MUST start with a letter. The rest of the name can contain letters, numbers or underscore only."); 
                // exchangeForString both produces the message text and returns the builder to the
                // pool, so the builder is not used again after this call.
                aPropToFlagErrors.addMessage(StringBuilderFactory.exchangeForString(errorMessage));
            }
            isValidPage = false;
        }
        return isValidPage;
    }
    
    @Override
    public final ClipboardPage checkActivityInstance(String aStepPPageClass, String aPPageClass, String aActivityName,
        ClipboardProperty aActivityRef, FirstUseAssembler aFUA)
    {
        // Unlike the when and model checks, the FirstUseAssembler comes last here, and database
        // errors are swallowed without logging; the class precedence rules are otherwise the same.
        String classToCheck = null;
        ClipboardPage activityPage = null;

        if (aStepPPageClass != null && aStepPPageClass.length() > 0)
        {
            if (aStepPPageClass.charAt(0) != '$')
            {
                classToCheck = aStepPPageClass;
            }
        }
        else
        {
            if (aPPageClass != null && aPPageClass.length() > 0)
            {
                if (aPPageClass.charAt(0) != '$')
                {
                    classToCheck = aPPageClass;
                }
            }
        }

        if (classToCheck != null)
        {
            // Try to validate the activity
            StringMap params = new HashStringMap();

            try
            {
                params.putString("pxObjClass", "Rule-Obj-Activity");
                params.putString("pyClassName", classToCheck);
                params.putString("pyActivityName", aActivityName);
                activityPage = aFUA.openRule(params, false);
            }
            catch (DatabaseException de)
            {
                activityPage = null;
            }

            if (activityPage == null)
            {
                // A larger initial capacity than the other checks, but the message formats match
                // theirs.
                StringBuilder errMessage = StringBuilderFactory.acquire(512);

                if (aFUA.isEditing())
                {
                    try
                    {
                        // As in checkModelInstance, a page found by this editing-mode retry is
                        // returned to the caller together with a wrong-ruleset message.
                        activityPage = aFUA.openRule(params, true);
                    }
                    catch (DatabaseException de)
                    {
                        activityPage = null;
                    }
                    if (activityPage != null) 
                    {
                        errMessage.append("Validate-ReferencesWrongRuleset\t").append(classToCheck).append('.').append(aActivityName)
                                  .append("\t(found activity ").append(activityPage.getStringIfPresent("pyClassName"))
                                  .append('.').append(activityPage.getStringIfPresent("pyActivityName"))
                                  .append(" in ").append(activityPage.getStringIfPresent("pyRuleSet")).append(':').append(activityPage.getStringIfPresent("pyRuleSetVersion")).append(")");
                    }
                }

                if (errMessage.length() == 0)
                {
                    errMessage.append("InvalidParameter\tRule-Obj-Activity instance not found: ").append(classToCheck).append('.').append(aActivityName).append("\tActivity name\tActivityAssembler");
                }

                // this is not fatal. so we won't throw an exception
                // Log errors on Page during checkin.
                // Activity instances can be null. The error is noted, and that fact is used later.
                // Activity refs can be parameters for other functions, for flow actions, in HTML/Corr,
                // activity name can always be null. the only reasonable thing to do here is mark the error on the page for the client to pick up.
                aActivityRef.addMessage(errMessage.substring(0, errMessage.length()));

                // Log errors to Java
                aFUA.addCode("/* " + errMessage + " */\n");
                StringBuilderFactory.release(errMessage);
            }
        }
        return activityPage;
    }

	// Name, value and source property of one calling parameter.
	private static class CallingParameter {
		/**
		 * The property from which this parameter was read; validateRequiredActivityParameters
		 * attaches an empty-value message to it.
		 */
		final ClipboardProperty prop;
		final String value;
		final String name;
		public CallingParameter(ClipboardProperty aProp,String aName,String aValue) {
			value = aValue;
			prop = aProp;
			name = aName;
		}
	}

    @Override
    public void processScalarParameters(ClipboardPage aTargetActivity,
                                           boolean aCreateNewPage,
                                           StringBuffer aBuffer,
                                           ClipboardProperty aParamsProp,
                                           Map aForEachParamsMap,
                                           FirstUseAssembler aFUA)
    {
    	// Defaults the generated page variable to "newParamsPage" and treats aParamsProp as a
    	// single page of call parameters.
    	processScalarParameters("newParamsPage",aTargetActivity,aCreateNewPage,aBuffer,aParamsProp,
    			                FUAHelper.ParameterPropertyType.PAGE_PY_STEPS_CALL_PARAMS,aForEachParamsMap,aFUA);
    }
    
    @Override
    public void processScalarParameters(String aParamPageVar,
            ClipboardPage aTargetActivity,
            boolean aCreateNewPage,
            StringBuffer aBuffer,
            ClipboardProperty aParamsProp,
            FUAHelper.ParameterPropertyType aParamPropertyType,
            Map aForEachParamsMap,
            FirstUseAssembler aFUA)
	{ 
		// Normalizes the two parameter layouts into one list of name/value pairs so the generator
		// below does not need to know where they came from.
		List<CallingParameter> callParams = new ArrayList<CallingParameter>();
		switch (aParamPropertyType) {
			// Here aParamsProp is a list of pages, each carrying pyParametersParamName and
			// pyParametersParamValue; entries with an empty name are skipped.
			case PAGE_LIST_OF_METHOD_PARAM:
				Iterator it = aParamsProp.iterator();
				while (it.hasNext()) {
					ClipboardProperty methodParamProp = (ClipboardProperty) it.next();
					ClipboardPage methodParamPage = methodParamProp.getPageValue();
					String name=methodParamPage.getString("pyParametersParamName");
					if (name.length() > 0) {
						callParams.add(new CallingParameter(methodParamProp,name,methodParamPage.getString("pyParametersParamValue")));
					}
				}
				break;
			default:
				// Any other type treats aParamsProp as one page whose properties are the
				// parameters; only properties in mode 's' are taken, and their names are trimmed.
				Iterator paramPageList = aParamsProp.getPageValue().entrySet().iterator();
				while (paramPageList.hasNext()) {
					ClipboardProperty nextParameter = (ClipboardProperty)((Map.Entry)paramPageList.next()).getValue();
					if (nextParameter.getMode() == 's') {
						callParams.add(new CallingParameter(nextParameter,nextParameter.getName().trim(),nextParameter.getStringValue()));
					}
				}
		}
		processScalarParameters(aParamPageVar,aTargetActivity,aCreateNewPage,aBuffer,aParamsProp,callParams,aForEachParamsMap,aFUA);
	}
	
	/**
	 * Appends Java statements to aBuffer that set each calling parameter on a parameter page, then
	 * validates required parameters. When aCreateNewPage is true a ParameterPage variable named
	 * aParamPageVar is declared and scalar values go into it; otherwise scalar values go through
	 * tools.putParamValue. Page and Page List values always target aParamPageVar.
	 */
	public void processScalarParameters(String aParamPageVar,
										ClipboardPage aTargetActivity,
										boolean aCreateNewPage,
										StringBuffer aBuffer,
										ClipboardProperty aPropForParamErrors,
										List<CallingParameter> aCallingParams,
										Map aForEachParamsMap,
										FirstUseAssembler aFUA)	
    {
		aBuffer.append("\n// processScalarParameters\n");		

		String setPageListStr = aParamPageVar + ".putPageList";
		String setPageStr     = aParamPageVar + ".putPage";
		
		String setValueStr    = null;

		if (aCreateNewPage)
			setValueStr = aParamPageVar + ".putParamValue";
		else
			setValueStr = "tools.putParamValue";

		String propname = null;
		String propvalue = null;
		
		if (aCreateNewPage)
			aBuffer.append("ParameterPage ").append(aParamPageVar).append(" = new ParameterPage();\n");

        // Entries from ForEach steps are emitted first, with key and value written verbatim, so
        // both must already be Java expressions; for example key "\"Index\"" and value "i" produce
        // tools.putParamValue("Index", i); when no new page is created.
        if (aForEachParamsMap != null)
        {
            // For dynamic calls, the params is a collection of name value pairs from ForEach steps.
            Iterator forEachParamIter = aForEachParamsMap.entrySet().iterator();
            while (forEachParamIter.hasNext())
            {
                Map.Entry oneParam = (Map.Entry)forEachParamIter.next();
                String paramKey    = (String)oneParam.getKey();
                String paramValue  = (String)oneParam.getValue();
                
                aBuffer.append(setValueStr).append("(").append(paramKey).append(", ").append(paramValue).append(");\n");
            }
        }
		
		for (CallingParameter callParam : aCallingParams)
		{
			propname = callParam.name;
			String paramType = "String";
			boolean isOutParam = false;
			// Looks up the declared type and direction of the parameter on the target activity by
			// exact name; the first match wins, and parameters not declared there stay as String
			// inputs.
			if (aTargetActivity != null) {
				ClipboardProperty mActParm = aTargetActivity.getIfPresent(".pyParameters");
				if (mActParm != null) {
					for (Iterator paramItr = mActParm.iterator(); paramItr.hasNext();) {
						ClipboardPage cp = ((ClipboardProperty)paramItr.next()).getPageValue();
						if(cp.getString("pyParametersParamName").equals(propname))
						{
							paramType = cp.getString("pyParametersParamType") ;
							String paramInOut = cp.getString("pyParametersParamInOut");
							if (paramInOut != null) {
								// Direction is compared after trimming and ignoring case, so " out
								// " is treated as an output parameter.
								isOutParam = paramInOut.trim().equalsIgnoreCase("OUT");
							}
							break;
						}
					}
				}
			}
			GeneratedCodeImpl genCode = null;

			// A declared but blank type falls back to String, so the code below always has a type
			// name to look up.
			if (paramType.length() == 0) {
				paramType = "String";
			}
			
			boolean declaredJavaObject = paramType.equalsIgnoreCase("JavaObject");
			
			TypeCodesPegaImpl pt = TypeCodesPegaImpl.getFromName(paramType);
			// Only a type declared literally as JavaObject, in any case, keeps the Java object
			// type; any other name the lookup maps to JAVA_OBJECT is treated as text.
			if (pt == TypeCodesPegaImpl.JAVA_OBJECT && !declaredJavaObject) {
				pt = TypeCodesPegaImpl.TEXT;
			}
			
				
			// This property-info name becomes the middle argument of every putParamValue call
			// emitted for the parameter.
			String piName = pt.getPropertyInfoName();
			if (declaredJavaObject)
			{
				// A declared JavaObject gets Object as its expected Java type so the expression is
				// not converted to a string; every other type expects a String.
				genCode = new GeneratedCodeImpl();
				genCode.setJavaType(TypeCodesJavaImpl.OBJECT);
				genCode.setPegaType(TypeCodesPegaImpl.JAVA_OBJECT);
			}
			else
			{
				genCode = GeneratedCodeImpl.getStringTypeInstance();
			}
			// Turns the name into a Java string literal for the generated call, for example Count
			// becomes "Count".
			propname = StringUtils.quote(propname);
			propvalue = callParam.value;
			GeneratedCode propvalueGen = null;

			// Holds the Java literal for an empty string; an empty calling value for a scalar
			// parameter therefore generates a call such as newParamsPage.putParamValue("Count",
			// <info>, "").
			String useValue = "\"\"";
			String suffixCode = "";

			boolean generateAsPageParam = false;
			// We can not assume that we are dealing with a page. The Page datatype is little more than a bean with a
			// page conflated into the datatype. We have to address both cases.
			
			// Probably should have been flagged as an error earlier, so we can assume that it is valid
			if (propvalue.length() > 0)
			{
				// Output parameters and Page List values are translated without an expected type
				// so they can stay references rather than being converted to strings.
				if (isOutParam || "Page List".equals(paramType)) { 
					propvalueGen = FUAJavaGenerateHelper.getJavaForExpression(propvalue, aPropForParamErrors, aFUA, false);
					// When the generated type is 3, the emitted code reads the referenced name
					// from the current frame's parameter page at run time; if that entry is a
					// ClipboardProperty it is put under the parameter name as is, otherwise the
					// ordinary put statement emitted below runs inside the else branch that
					// suffixCode closes.
					if (propvalueGen.getGeneratedType() == 3) {
						// Parameter is defined, and not a constant
						useValue = propvalueGen.getTertiary();
					    String mapVariableName = aFUA.getUniqueID("pz_");
					    // With a new page the propagated property goes into aParamPageVar;
					    // otherwise it is put back into the same current-frame parameter page map
					    // that was just read.
					    String newMapName = aCreateNewPage ? aParamPageVar : mapVariableName;
						String parmVariableName = aFUA.getUniqueID("pz_");
					    String propRefName = propvalueGen.getPropName();
						aBuffer.append("{ // propagate (possible) output parameter reference\n").
						    append("StringMap ").append(mapVariableName).append(" = tools.getStackFrame().getParameterPage();\n").
						    append("Object ").append(parmVariableName).append(" = ").append(mapVariableName).append(".get(\"")
						    .append(propRefName).append("\");\n").
						    append("if (").append(parmVariableName).append(" instanceof ClipboardProperty) {").append(newMapName).
						    append(".put(").append(propname).append(", ").append(parmVariableName).append(");}").
						    append("\nelse {\n");
			
						suffixCode = "}\n}\n";
					}
				} 
				else {
					// Scalar inputs are translated against genCode, so the expression is produced
					// as a String, or as an Object for JavaObject parameters.
					propvalueGen = FUAJavaGenerateHelper.getJavaForExpression(propvalue, aPropForParamErrors, genCode, aFUA, false, null, true);
				}
				// Both translation paths end here, so useValue always holds the translated Java
				// text whenever the calling value is non-empty.
				useValue = propvalueGen.getTertiary();
			}
		
			// A Page parameter is set as a page only when the declared type is PAGE, in any case,
			// and the expression really yields a clipboard page; otherwise it falls through to
			// putParamValue with the translated value.
			if (propvalueGen != null && paramType.equalsIgnoreCase("PAGE") && 
				propvalueGen.getTSJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
				generateAsPageParam = true;
			
			// "Page List" is matched case-sensitively, while PAGE above ignores case.
			if ("Page List".equals(paramType))
			{
				// Blank values and the empty-string literal emit no putPageList call at all, so an
				// unset Page List parameter is simply left off the page.
				if (StringUtils.isNotBlank(useValue) && !"\"\"".equals(useValue))
					aBuffer.append(setPageListStr).append("(").append(propname).append(", ").append(useValue).append(");\n").append(suffixCode);
			}
			else if (generateAsPageParam)
			{
				if (StringUtils.isNotBlank(useValue) && !"\"\"".equals(useValue))
					aBuffer.append(setPageStr).append("(").append(propname).append(", ").append(useValue).append(");\n").append(suffixCode);
			}
			else
				aBuffer.append(setValueStr).append("(").append(propname).append(", ").append(piName).append(", ").append(useValue).append(");\n").append(suffixCode);
		}
		
   		// Validation runs after the code is emitted and only when a target activity definition is
   		// known.
   		if (aTargetActivity != null) {
			validateRequiredActivityParameters(aCallingParams,aPropForParamErrors,aTargetActivity.getIfPresent(".pyParameters"));
		}
		aBuffer.append("\n");
	}

    @SuppressWarnings({"boxing","unchecked"})
    private void validateRequiredActivityParameters(List<CallingParameter> aCallingParams,ClipboardProperty aPropForParamErrors,ClipboardProperty aTargetParams)
    {
    	// For each declared parameter marked required: if no calling parameter has exactly that
    	// name, a message goes on aPropForParamErrors; if one does but its value is empty, the
    	// message goes on that calling parameter's own property. Example: required "Count" of type
    	// Integer passed as Count="" puts Validate-MissingActivityParameter and Count on the
    	// caller's Count property.
    	if (aTargetParams==null) return;
		for (Iterator targetParamIter = aTargetParams.iterator(); targetParamIter.hasNext();) {
			ClipboardPage paramPage = ((ClipboardProperty)targetParamIter.next()).getPageValue();
	    	String paramType = paramPage.getString("pyParametersParamType");
	    	boolean paramRequired = paramPage.getBoolean("pyParametersParamReq");
	    	boolean foundRequiredParam = false;
	    	if (paramRequired) {
	    		String targetParamName = paramPage.getString("pyParametersParamName");
	    		// Every calling entry with a matching name is checked, so duplicate names can each
	    		// receive a message.
	    		for (CallingParameter callParam : aCallingParams)
				{
					String callerParamName = callParam.name;
					if (callerParamName.equals(targetParamName)) {
						foundRequiredParam = true;
						String paramValue = callParam.value;
						// Boolean parameters are exempt from the empty-value check.
						if (paramValue.length() == 0 && !paramType.equalsIgnoreCase("boolean")) {
							StringBuilder errorMsg = StringBuilderFactory.acquire(128);
							errorMsg.append("Validate-MissingActivityParameter").append('\t').append(callerParamName);
							callParam.prop.addMessage(StringBuilderFactory.exchangeForString(errorMsg));
						}
					}
				}
	    		if (!foundRequiredParam) {
					StringBuilder errorMsg = StringBuilderFactory.acquire(128);
					errorMsg.append("Validate-MissingActivityParameter").append('\t').append(targetParamName);
					aPropForParamErrors.addMessage(StringBuilderFactory.exchangeForString(errorMsg));
	    		}
	    	}
    	}
    	
    }   

    /**
     * Moves the given pages-and-classes property into pyPagesAndClasses,
     * or removes it if pyPagesAndClasses already exists.
     *
     * @param aDefinition -
     *            ruleInstance's Definition
     */
    @Override
    public final void checkAndCopyPagesAndClasses(ClipboardPage aDefinition, String aPAndCName)
    {
        // Does nothing when either argument is null or the named property is absent.
        if (aDefinition != null && aPAndCName != null)
        {
            ClipboardProperty pagesAndIndexesRef = aDefinition.getIfPresent(aPAndCName);
            ClipboardProperty testPagesAndClassesRef = aDefinition.getIfPresent("pyPagesAndClasses");

            if (pagesAndIndexesRef != null)
            {
                if (testPagesAndClassesRef == null)
                {
                    // No pyPagesAndClasses, rename pyPagesAndIndexes to pyPagesAndClasses
                    ClipboardProperty pagesAndClassesRef = aDefinition.getProperty("pyPagesAndClasses");
                    // Copies the named property's value into pyPagesAndClasses before removing the
                    // original, so the data survives under the new name.
                    pagesAndClassesRef.setValue(pagesAndIndexesRef);
                    pagesAndIndexesRef.removeFromClipboard();
                }
                else
                {
                    // Both exist, delete pyPagesAndIndexes
                    pagesAndIndexesRef.removeFromClipboard();
                }
            }
        }
    }

    @Override
    public GeneratedCode translateExpression(String aExpression, ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo, FirstUseAssembler aFUA, boolean aProcessBlank)
    {
        // Delegates with a null final argument; translateExpressionToIL below passes a parser
        // configuration in that position instead.
        return FUAJavaGenerateHelper.translateExpression(aExpression, aProp, aExpectedTypeInfo, aFUA, aProcessBlank, null);
    }

    @Override
    public GeneratedCode getStringForExpression(String aExpression, ClipboardProperty aProp, FirstUseAssembler aFUA, boolean aProcessBlank)
    {
        // Pure delegation with the same arguments.
        return FUAJavaGenerateHelper.getStringForExpression(aExpression, aProp, aFUA, aProcessBlank);
    }

    @Override
    public boolean isInlinedRuleType(String aRuleType)
    {
        // Null or empty input is false; otherwise the name is lower-cased before lookup, so
        // "RULE-OBJ-WHEN" and "Rule-Obj-When" both return true.
        if (aRuleType != null && aRuleType.length() > 0)
            return INLINED_RULE_TYPES.get(StringUtils.toLowerCase(null, aRuleType)) != null;
        return false;
    }

    /**
     * Assembles every key in aAssemblyData once per aspect of its rule type, under each access
     * group in turn. Counters start from the collector's summary and are written back after each
     * group, so totals accumulate across groups. RuleNotFoundException counts a key as not
     * eligible, and any other Throwable counts it as failed without stopping the loop. The
     * original access group is put back at the end.
     */
    public final void primeAssemblyCache(PRThread aThread, PrimerStatCollector psc, Set<String> aAccessGrp, AssemblyData aAssemblyData, String aJvmName, int total, String aApplicationName, String aApplicationVersion)
    {
	  	LogHelper primLog = new LogHelper("primingLogger");
	  	try
	  	{
		  	// A null JVM name gives an empty prefix, so progress lines then start with a space.
		  	String logPrefix = aJvmName == null ? "" : aJvmName;
		  	boolean bCurrentAccessGroupReplaced = false;
		  	String sCurrentAccessGroup = ((IAuthorization)aThread.getAuthorization()).getCurrentAccessGroup();
		  	ParameterPage parameterPage = null;
		  	
		 	try
		 	{
			  	// Falls back to a session executable when the thread has no stored context.
			  	IExecutable currentContext = ((IPRThread)aThread).retrieveContext();
			  	if(currentContext == null)
			  		currentContext = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
	
			  	// Stream aspects are assembled through this builder context instead of the
			  	// executable context.
			  	IStreamBuilderTools streamBuilderContext = PREngineProvider.getSession().ctorStreamBuilderTools(currentContext);

			  	Iterator<String> iter = aAccessGrp.iterator();
			  	while(iter.hasNext())
			  	{
				  	String sAccessGrp =iter.next();
				  	((IAuthorization)aThread.getAuthorization()).replaceAccessGroup(aThread, sAccessGrp);
				  	// Set right after the first switch so that the final block restores the
				  	// caller's access group only when it was actually changed.
				  	bCurrentAccessGroupReplaced = true;
				  	// Re-read from the summary at the start of each group, which picks up the
				  	// totals written back at the end of the previous group.
				  	long failedRuleInsKeys =psc.getSummary().getFailedRuleCount() ;
				  	long notEligibleRuleInsKeys =psc.getSummary().getRuleNotEligibleCount();
				  	long rulesProcessed = psc.getSummary().getTotalRuleCount();

					for (StringMap ruleInsKey : aAssemblyData.getRuleInsKeys())
					{
						String ruleType = ruleInsKey.getString("pxObjClass");

						List<String> aspectList = SAHelper.getAspectForRuleType(ruleType);
	
						// A rule type without aspects is recorded as not eligible with aspect
						// "Invalid" and does not add to rulesProcessed.
						if( aspectList == null )
						{
							 if (oLog.isDebugEnabled()) oLog.debug("Invalide Rule Type Identified :" + ruleType);

							 notEligibleRuleInsKeys++;
							 psc.getRulesNotEligible().addRuleApplication(aApplicationName, aApplicationVersion, sAccessGrp, ruleType, "Invalid", 0, ruleInsKey.toString());

							 primLog.warn("Rule " + ruleInsKey + " is not eligible for assembly");

							 continue;
						}

						for (String aspect : aspectList)
						{
							// Incremented before the attempt, so failed and not-eligible attempts
							// still count as processed, and a rule with two aspects counts twice.
							rulesProcessed++;
							try{

								if (oLog.isDebugEnabled()) oLog.debug("primeAssemblyCacheWith: " + ruleInsKey + ", aspect: " + aspect);
								((IPRRequestor)aThread.getRequestor()).getAuthentication().setUserAuthenticated(true);

								if ("Stream".equals(aspect))
								{
									PREngineProvider.getGen().assembleRuleForSA(streamBuilderContext, ruleInsKey, aspect, aApplicationName, aApplicationVersion);
								}
								else
								{
									// A new parameter page before each non-stream assembly keeps
									// parameters from one rule from reaching the next.
									parameterPage = PREngineProvider.getSession().ctorParameterPage();
									currentContext.setParameterPage(parameterPage);
									PREngineProvider.getGen().assembleRuleForSA(currentContext, ruleInsKey, aspect, aApplicationName, aApplicationVersion);
								}

								// For aspects that do not use a vtable, the most recently
								// assembled class entry is drained from the assembly cache after
								// each rule.
								if(!PREngineProvider.getGen().useVTableFor(aspect))
								{
									AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
									assemblyCacheInternal.drainMostRecentAssembledClassEntry();
								}
							}catch(Throwable e)
							{
								if(e instanceof RuleNotFoundException)
								{
										notEligibleRuleInsKeys++;
										psc.getRulesNotEligible().addRuleApplication(aApplicationName, aApplicationVersion, sAccessGrp, ruleType, aspect, 0, ruleInsKey.toString());
										primLog.warn("Rule " + ruleInsKey + " is not eligible for assembly");
								}else{
										failedRuleInsKeys++;
										psc.getFailedRules().addRuleApplication(aApplicationName, aApplicationVersion, sAccessGrp, ruleType, aspect, 0, ruleInsKey.toString());
										primLog.error("Rule - " +ruleInsKey+ " - ASSEMBLING Failed **",e);
								}
						 	}finally
						 	{
						 		// Logs every 100 processed attempts; for example, 200 processed
						 		// with 5 failed and 3 not eligible logs "Assembled: 192, Not
						 		// Assembled: 5, Not Eligible: 3".
						 		if(rulesProcessed % 100 == 0)
						 			logMessage(primLog, false, logPrefix + " Processed " + rulesProcessed + " of "+ total + ", " + "Assembled: " +(rulesProcessed - (failedRuleInsKeys + notEligibleRuleInsKeys))  + ", " +"Not Assembled: " +  failedRuleInsKeys +  ", " + "Not Eligible: " +  notEligibleRuleInsKeys, null);
						 	}
				        }
					}
						// Written after each access group so the next group starts from these
						// totals.
						psc.getSummary().setTotalRuleCount(rulesProcessed);
						psc.getSummary().setRuleNotEligibleCount(notEligibleRuleInsKeys);
						psc.getSummary().setFailedRuleCount(failedRuleInsKeys);
				  }
		 	}
		 	catch(Exception e)
		 	{
			 	primLog.error("Exception while Assembling: ", e);
		 	}
			finally
			{
			  // Restores the access group the thread had on entry, even when assembly threw.
			  if(bCurrentAccessGroupReplaced)
			  ((IAuthorization)aThread.getAuthorization()).replaceAccessGroup(aThread, sCurrentAccessGroup);
			}
		}
		catch(Exception ex)
		{
			// Errors from outside the access-group loop, such as reading the current access group,
			// are logged to both loggers here.
			logMessage(primLog,true,"Caught exception during assembling of Rule Asssembly Cache. Please refer Static Assembly logs for details.",ex);
		}
   }	

	// Gets the keys from the result set
	private StringMap getKeysToAssemble(DatabaseResultSetAPI resultSet)
	{
		// A null result set yields null, which the caller treats as a row to skip.
		if(resultSet == null)
		{
			oLog.infoForced("No rules found for the given Application");
			return null;
		}

		String sRuleType = null;
		String sInsId = null;

		try
		{
			// Reads the current row's columns, so the caller must already have advanced the result
			// set with next; a null applies-to class becomes an empty string.
			sRuleType = resultSet.getString("pyClass");
			sInsId = resultSet.getString("pxInsId");
			String sAppliesTo = resultSet.getString("pyClassName");
			sAppliesTo = sAppliesTo == null ? "" : sAppliesTo;
			StringMap keys = null;
			try
			{
				// Any Throwable while turning the instance id into keys is logged and gives null,
				// so one bad row skips only itself.
				keys = PREngineProvider.getData().getInstanceName().getKeysFromInsId(sRuleType, sInsId);
			}catch(Throwable t)
			{
				oLog.error("Failed to get Starting Rule Keys for pxInsID :" + sInsId, t);
				return null;
			}

			// The class and applies-to values from the row overwrite any values already derived
			// from the instance id.
			keys.putString("pxObjClass", sRuleType);
			keys.putString("pyClassName", sAppliesTo);

			return keys;
		}catch(SQLException e)
		{
			oLog.error("Exception while loading RuleKeys from ResultSet.",e);
		}

		return null;
	}

    /**
     * Assembles each result-set row once per aspect for one application and records progress in a
     * log entry created through AssemblyLogHelper. If no log entry can be created, it returns
     * without doing any work. Every 100 attempts the log entry is updated; when that update
     * reports false, the run stops. Access group, requestor user id and name, and thread context
     * are restored at the end, and any classes collected from associated assemblies are reloaded.
     */
    public void primeAssemblyCache(IPRThread gThread,ApplicationDetails appDetails,  DatabaseResultSetAPI rs, int totalAssemblyCount, ApplicationAssembly.AssemblyCountCollector aCollector )
                throws DatabaseException, IOException
    {

      boolean shouldContinue = true;
      mAssemblyLogHelper = new AssemblyLogHelper();

	  String uniqueId = mAssemblyLogHelper.createLogEntry(gThread, appDetails.getAppName(), appDetails.getVersion(),totalAssemblyCount);
	  if (uniqueId==null)
	  {
		  return;
	  }

     boolean bCurrentAcessGrpReplaced = false;
	 String sCurrentAccessGroup = ((IAuthorization)gThread.getAuthorization()).getCurrentAccessGroup();
	 ParameterPage parameterPage = null;
	 mAssemblyLogHelper.writeMessage(gThread, "Starting Static Assembly Application " + appDetails.getAppName() + " Version " +appDetails.getVersion());
	 mAssemblyLogHelper.writeMessage(gThread, "Number of rules identified to assemble " + totalAssemblyCount);

	 long failedRuleInsKeys = 0;
	 long notEligibleRuleInsKeys = 0;
	 long rulesProcessed = 0;
	 long associateAssembliesProcessed = 0;
	 long associatedFailedAssemblies = 0;
	 long associatedNotEligibleAssemblies = 0;

     IStreamBuilderTools streamBuilderContext = null;
	 IExecutable currentContext = null;

	 // The requestor's identity is saved here because the loop swaps in a fixed static-assembler
	 // identity and the final cleanup puts these values back.
	 String oldID = gThread.getRequestor().getRequestorPage().getString("pxUserIdentifier");
	 String oldName = gThread.getRequestor().getRequestorPage().getString("pxUserName");
	 AssemblyStatCollector dependentAssemblystatCollector = null;
	 Set<String> unloadAssociatedClassSet = new HashSet<String>();
	 try
	 {
		  currentContext = gThread.retrieveContext();
          // Pushes a stack frame named "Static Assembly"; the inner cleanup pops it and points the
          // thread back at this context.
          PRStackFrame stackFrame = currentContext.pushStackFrame(null, null, true, true, PRStackFrame.Type.DEFAULT, "Static Assembly");
          streamBuilderContext= PREngineProvider.getSession().ctorStreamBuilderTools(currentContext);
          try{
		  // Set before the swap so the final cleanup tries to restore the access group even if the
		  // swap itself throws.
		  bCurrentAcessGrpReplaced = true;
		  ((IAuthorization)gThread.getAuthorization()).replaceAccessGroup(gThread, appDetails.getAccessGrp());

		  currentContext.getRequestor().getRequestorPage().putString("pxUserIdentifier", "StaticAssembler@assembly.example");
		  currentContext.getRequestor().getRequestorPage().putString("pxUserName", "Static Assembler");
          // The loop ends at the last row or once a progress update has reported that the run must
          // stop.
          while(rs.next() && shouldContinue)
          {
             StringMap ruleInsKey = getKeysToAssemble(rs);

             // A row whose keys cannot be read is skipped without being counted.
             if(ruleInsKey == null)
                continue;

          	String ruleType = ruleInsKey.getString("pxObjClass");
          	List<String> aspectList = SAHelper.getAspectForRuleType(ruleType);

        	if( aspectList == null )
			{
				 if (oLog.isDebugEnabled()) oLog.debug("Invalide Rule Type Identified :" + ruleType);
				 notEligibleRuleInsKeys++;
				 mAssemblyLogHelper.writeMessage(gThread, "Rule " + ruleInsKey + " is not eligible for assembly");
				 continue;
			}

          	for (String aspect : aspectList)
			{
				rulesProcessed++;
				// Reset for each aspect so the cleanup block never reuses the collector from the
				// previous attempt; if assembleRuleForSA throws, it stays null.
				dependentAssemblystatCollector = null;
				try{
					if (oLog.isDebugEnabled()) oLog.debug("primeAssemblyCacheWith: " + ruleInsKey + ", aspect: " + aspect);
					gThread.getRequestor().getAuthentication().setUserAuthenticated(true);

					if ("Stream".equals(aspect))
					{
						// The thread's context is switched to match the context used for this
						// aspect, so stream and non-stream assembly each run under their own
						// context.
						gThread.updateContext(streamBuilderContext);
						dependentAssemblystatCollector = PREngineProvider.getGen().assembleRuleForSA(streamBuilderContext, ruleInsKey, aspect, appDetails.getAppName(), appDetails.getVersion());
					}
					else
					{
						parameterPage = PREngineProvider.getSession().ctorParameterPage();
						gThread.updateContext(currentContext);
						currentContext.setParameterPage(parameterPage);
						dependentAssemblystatCollector = PREngineProvider.getGen().assembleRuleForSA(currentContext, ruleInsKey, aspect, appDetails.getAppName(), appDetails.getVersion());
					}

					// As in the other priming method, non-vtable aspects drain the most recent
					// assembled class entry after each rule.
					if(!PREngineProvider.getGen().useVTableFor(aspect))
					{
						AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
						assemblyCacheInternal.drainMostRecentAssembledClassEntry();
					}

				}catch(Throwable e)
				{
					if(e instanceof RuleNotFoundException)
					{
							notEligibleRuleInsKeys++;
							mAssemblyLogHelper.writeMessage(gThread, "Rule " + ruleInsKey + " is not eligible for assembly");
							mAssemblyLogHelper.writeError(gThread, ruleInsKey.toString(), e);
					}
					else
					{
							failedRuleInsKeys++;
							mAssemblyLogHelper.writeError(gThread, ruleInsKey.toString(), e);
					}

			 	}finally
			 	{
			 		if(dependentAssemblystatCollector!= null )
			 		{
			 			// A rule adds one failure when any of its associated assemblies failed,
			 			// and the associated counts are summed as well. For example, a collector
			 			// reporting 5 successes and 2 failures adds 1 to failedRuleInsKeys, 5 to
			 			// associateAssembliesProcessed and 2 to associatedFailedAssemblies.
			 			if(dependentAssemblystatCollector.getFailedRuleInsAssemblies() > 0)
			 				failedRuleInsKeys++;

			 			if(dependentAssemblystatCollector.getNotEligibleRuleCount() > 0)
			 				notEligibleRuleInsKeys++;

			 			associateAssembliesProcessed =associateAssembliesProcessed+ dependentAssemblystatCollector.getSuccessFullAssemblyCount();
			 			associatedFailedAssemblies = associatedFailedAssemblies + dependentAssemblystatCollector.getFailedRuleInsAssemblies();
			 			associatedNotEligibleAssemblies = associatedNotEligibleAssemblies + dependentAssemblystatCollector.getNotEligibleRuleCount();

			 			// Classes reported by associated assemblies are gathered for unloading
			 			// once the run is over.
			 			unloadAssociatedClassSet.addAll(dependentAssemblystatCollector.getUnloadClassSet());
			 		}

			 		if(rulesProcessed % 100 == 0)
			 		{
			 			mAssemblyLogHelper.writeMessage(gThread, " Processed " + rulesProcessed + " of "+ totalAssemblyCount + ", " + "Assembled: " +(rulesProcessed - (failedRuleInsKeys + notEligibleRuleInsKeys))  + ", " +"Not Assembled: " +  failedRuleInsKeys +  ", " + "Not Eligible: " +  notEligibleRuleInsKeys);
			 			if(dependentAssemblystatCollector!= null )
			 			{
			 				mAssemblyLogHelper.writeMessage(gThread, "No of successful associated assemblies : "+ dependentAssemblystatCollector.getSuccessFullAssemblyCount());
			 				mAssemblyLogHelper.writeMessage(gThread, "No of failed associated assemblies : "+ dependentAssemblystatCollector.getFailedRuleInsAssemblies());
			 				mAssemblyLogHelper.writeMessage(gThread, "No of not eligible associated Assemblies : "+ dependentAssemblystatCollector.getNotEligibleRuleCount());
			 			}
			 			// Records the assembled count as processed minus failed and not eligible;
			 			// a false return is how a request to stop the run reaches this loop.
			 			shouldContinue = mAssemblyLogHelper.updateLogEntry(gThread, appDetails.getAppName(), uniqueId, "InProgress", rulesProcessed - (failedRuleInsKeys + notEligibleRuleInsKeys), failedRuleInsKeys, notEligibleRuleInsKeys);
			 			if(!shouldContinue)
			 			{
			 				mAssemblyLogHelper.writeMessage(gThread, "Static Assembly terminated for Application " + appDetails.getAppName() + " Version " + appDetails.getVersion());
			 				// The break only leaves the aspect loop; the row loop then ends
			 				// because its condition checks shouldContinue.
			 				break;
			 			}
			 		}
			 	}
	        }
          }
          }
          finally
          {
        	  // Pops the frame and points the thread back at the executable context, since stream
        	  // aspects had switched it to the builder context.
        	  if(stackFrame!= null)
            currentContext.popStackFrame(stackFrame, false);
        	  gThread.updateContext(currentContext);
          }
          // The entry is marked Completed only when the run was not stopped; the summary uses the
          // planned total rather than rulesProcessed.
          if(shouldContinue)
          {
            mAssemblyLogHelper.updateLogEntry(gThread, appDetails.getAppName(), uniqueId, "Completed", rulesProcessed - (failedRuleInsKeys + notEligibleRuleInsKeys), failedRuleInsKeys, notEligibleRuleInsKeys);
            mAssemblyLogHelper.writeMessage(gThread, "Static Assembly Successfully completed for Application " + appDetails.getAppName() + " Version " + appDetails.getVersion());
		    logAssemblyCompletionMessage(mAssemblyLogHelper,totalAssemblyCount,failedRuleInsKeys,notEligibleRuleInsKeys,gThread,
		    		associateAssembliesProcessed,associatedFailedAssemblies,associatedNotEligibleAssemblies);
          }
        }
        catch (Exception e)
        {
         mAssemblyLogHelper.writeMessage(gThread, "Exception while Assembling: ");
         mAssemblyLogHelper.writeError(gThread, "", e);
        }
        finally{
        	// The log file writer is closed before the access group and identity are restored, and
        	// the log is saved to the database as the last step.
        	mAssemblyLogHelper.closeFileWriter();
        	if(bCurrentAcessGrpReplaced)
        	{
                try
                {
                	 ((IAuthorization)gThread.getAuthorization()).replaceAccessGroup(gThread, sCurrentAccessGroup);
                }
        		catch(Exception e)
        		{
        			oLog.error("Exception while replacing back the accessgroup for Static Assembly ", e);
    	   			mAssemblyLogHelper.writeMessage(gThread, "Exception while replacing back the accessgroup: ");
    	   			mAssemblyLogHelper.writeError(gThread, "", e);
        		}
        	}

        	// Reset the user identifiers
		    gThread.getRequestor().getRequestorPage().putString("pxUserIdentifier", oldID);
		    gThread.getRequestor().getRequestorPage().putString("pxUserName", oldName);

			// The collector is filled even when the run stopped or threw, so the caller always
			// receives the associated counts reached so far.
			aCollector.setAssociatedAssemblyCount(associateAssembliesProcessed);
			aCollector.setAssociateFailedAssemblyCount(associatedFailedAssemblies);
			aCollector.setAssociateNotElgibleAssemblyCount(associatedNotEligibleAssemblies);
			aCollector.setTotalAssemblyCount(totalAssemblyCount);

			aCollector.setUnloadedClassSet(unloadAssociatedClassSet);
			// Reloads each associated class through the node's class loader now that the run is
			// over.
			unloadAssociatedControlClasses(unloadAssociatedClassSet);

        	// The helper is dropped afterwards, which makes getLogger return null until the next
        	// run.
        	mAssemblyLogHelper.saveLogFileToDB(gThread, appDetails.getAppName(), appDetails.getVersion(), uniqueId);
            mAssemblyLogHelper = null;
        }
    }

	private void unloadAssociatedControlClasses(Set<String> aUnloadClassNameSet)
	{
		try{
			Set<String> classNameSet = aUnloadClassNameSet;
			// Reloads each name in turn; the first exception stops the remaining reloads and is
			// logged only at debug level.
			PRClassLoader loader = (PRClassLoader)oNode.getClassLoader();
			for (String className : classNameSet)
			{
				if(oLog.isDebugEnabled()) oLog.debug("Unloading Class [%s] from classLoader",className);
				loader.reload(className);
			}
		}catch(Exception e)
		{
			oLog.debug("", e);
		}
	}

	public AssemblyLogHelper getLogger() {
		// Non-null only while the result-set primeAssemblyCache is running.
		return mAssemblyLogHelper;
	}

    private void logAssemblyCompletionMessage(AssemblyLogHelper logger, int totalAssemblyCount,
			    	long failedRuleInsKeys, long notEligibleRuleInsKeys, IPRThread aThread,
			    	long associatedAssemblyCount,long associatedFailedAssemblies,long associatedNotElgibleCount
			    	)throws IOException {

		logger.writeMessage(aThread, "No of Rules Processed : " + totalAssemblyCount);
		// Assembled is derived from the planned total: for example a total of 500 with 10 failed
		// and 4 not eligible reports 486.
		logger.writeMessage(aThread, "No of Rules Assembled : " +(totalAssemblyCount - (failedRuleInsKeys +notEligibleRuleInsKeys)));
		logger.writeMessage(aThread, "No of Rules Not Assembled : " + failedRuleInsKeys);
		logger.writeMessage(aThread, "No of Rules Not Eligible : " + notEligibleRuleInsKeys);
		logger.writeMessage(aThread, "No of successful associated assemblies : "+ associatedAssemblyCount);
		logger.writeMessage(aThread, "No of failed associated assemblies : "+ associatedFailedAssemblies);
		logger.writeMessage(aThread, "No of not eligible associated Assemblies : "+ associatedNotElgibleCount);
	}

	private void logMessage(LogHelper primLog, boolean isError,String logMsg, Exception ex)
	{
		// Always writes to the class logger; the exception is passed only to primLog, and the info
		// path uses forced logging so it appears regardless of level.
		if(isError){
			oLog.error(logMsg);
			if(primLog != null)
				primLog.error(logMsg,ex);
		}else{
			oLog.infoForced(logMsg);
			if(primLog!= null)
				primLog.infoForced(logMsg);
		}
	}

	/**
	 * @param aThread
	 * @param ra
	 * @param rt
	 * @param ruleSets
	 * @return list of rule keys to assemble for the given rule type
	 * @throws Exception
	 */
	private List<StringMap> getRuleInsKeysList(PRThread aThread,PrimerRuleApplication ra, PrimerRuleType rt, List<String> ruleSets) throws Exception
	{
		// Builds the rule keys for one rule type. Database results come first, then explicit keys
		// are added or removed, then one copy of each descendant-class key, then direct keys;
		// duplicates are not removed, and a null rule type yields an empty list.
		LogHelper primLog = new LogHelper("primingLogger");

		String pageResultsName= "PrimingRuleAssemblyCacheResultPage";
		List<StringMap> rulesList = new ArrayList<StringMap>();
		if(rt != null)
		{
            // The query runs whenever no explicit keys are given, when the explicit keys are
            // exclusions (so there are results to remove them from), or when instance id filters
            // are set.
            boolean isDBHitRequried = !rt.hasRuleInsKeys() || !rt.isIncludeRuleInsKeys() || rt.hasPxInsIds();
			if(isDBHitRequried)
			{
                Database db = aThread.getDatabase();
                ClipboardPage pageResults = null;
                pageResults = aThread.createPage("Code-Pega-List","PrimingRuleAssemblyCacheResultPage");

                // The ClassName property on the results page is what the query's {Class:...}
                // placeholder refers to; flows use one class and every other type uses the HTML
                // rule class.
                if("Rule-Obj-Flow".equals(rt.getType()) )
                    pageResults.putString("ClassName", "Rule-Obj-Flow");
                else
                    pageResults.putString("ClassName", "Rule-Obj-HTML");

                String sSQL = getSQLQueryForPriming(ra, rt,pageResults, pageResultsName, aThread, ruleSets);
                db.executeRDB(sSQL, pageResults);

                // Results come from the pxResults list that executeRDB fills on the results page.
                appendRulesList(rulesList, pageResults.getProperty("pxResults"));
			}

			// Handle Rule Instance keys if any ,
			// if rulesKeys are part of inclusion then just add them to listOfRulesToassemble
			// if rulesKeys are part of exclusion then just exclude all the assemble rules with the listOfExcludedKeyes
			if(rt.hasRuleInsKeys())
			{
				List<String> ruleInsKeys = rt.getRuleInsKeys();
				StringMap strMap = null;
				if(rt.isIncludeRuleInsKeys())
				{
					for(String str : ruleInsKeys)
					{
						strMap = getStringMap(str);
						rulesList.add(strMap);
					}
				}else{
					for(String str : ruleInsKeys)
					{
						strMap = getStringMap(str);
						// Removes the first listed key equal to the parsed map, if one is present.
						rulesList.remove(strMap);
					}
				}
			}

			List<String> adRules = rt.getAdRuleInsKeyes();
			if(adRules != null)
			{
				primLog.info("Finding Descendant Classes for RuleType : "+rt.getType());

				StringMap adRuleStrMap = null;
				StringMap newRuleStrMap = null;
				List<String> desPyClassList = null;
				for(String adRuleStr : adRules)
				{
					adRuleStrMap = getStringMap(adRuleStr);
					// Each listed key is copied once per descendant class, with only pyClassName
					// replaced.
					desPyClassList = getDescendetClassesFor(adRuleStrMap.getString("pyClassName"));
					primLog.infoForced("Found " +desPyClassList.size()+ " descendant Classes(PyClassNames) for '" + adRuleStrMap.getString("pyClassName") + "' --> "+ desPyClassList);

					for(String desPyClassName : desPyClassList)
					{
						newRuleStrMap = new HashStringMap(adRuleStrMap);
						newRuleStrMap.putString("pyClassName", desPyClassName);
						rulesList.add(newRuleStrMap);
					}
				}
			}
			List<String> directRuleInsKeys = rt.getDirectRuleInsKeys();
			if(directRuleInsKeys != null)
			{
				primLog.infoForced("Adding " + directRuleInsKeys.size() + " direct rules for assembly for rule type : "+rt.getType());
				for(String str : directRuleInsKeys)
					rulesList.add(getStringMap(str));
			}
		}
		return rulesList;
	}


	/**
	 * @param pyClassName
	 * @return List of descendent classes with respect to parentClass
	 */
	private List<String> getDescendetClassesFor(String pyClassName)
	{
        Database db = ThreadContainer.get().getDatabase();
		// A null or empty class name starts the walk at "@baseclass"; an unknown class yields an
		// empty list.
		pyClassName = (pyClassName == null || ("".equals(pyClassName))) ? "@baseclass" : pyClassName;
		List<String> descClassesList = new ArrayList<String>();
		ClassDefinition classDef = db.getClassDef(pyClassName);
		if(classDef == null)
			return descClassesList;

		Iterator<ClassDefinition> descIter = classDef.getDescendantIter();
		ClassDefinition parentClassDef = null;

		while(descIter.hasNext())
		{
			parentClassDef = descIter.next();
			descClassesList.add(parentClassDef.getName());
		}

		return descClassesList;
	}

	/**
	 * @param s
	 * @return StringMap for the given string
	 */
	private StringMap getStringMap(String s)
	{
		StringMap keys = new HashStringMap();
		// Parses a printed map such as "{pxObjClass=Rule-Obj-HTML, pyClassName=Data-X}" into
		// pxObjClass to "Rule-Obj-HTML" and pyClassName to "Data-X". Braces are optional, each
		// element is split at its first '=', and an element with no '=' makes substring throw.
		s = s.substring(s.indexOf("{") == -1 ? 0 : (s.indexOf("{") + 1), s.lastIndexOf("}") == -1 ? s.length() : s.lastIndexOf("}"));
		String[] elements = s.split(",");
		for(String str : elements)
		{
			str = str.trim();
			keys.put(str.substring(0,str.indexOf("=")), str.substring(str.indexOf("=")+1, str.length()));
		}
		return keys;
	}

	/**
	 * @param rulesList
	 * @param propResults
	 */
	@SuppressWarnings("boxing")
	private void appendRulesList(List<StringMap> rulesList,ClipboardProperty propResults)
	{
        // The RuleInsKeys corresponding to Rules might have invalid Keys and this may lead to an exception,
        // so each failure is logged and the remaining results are still processed.
		if(propResults != null && propResults.size() > 0)
		{
			String sRuleType = null;
			String sInsId = null;

			// Page-list indices are 1-based, so the loop runs from 1 to size inclusive.
			for(int i=1;i<=propResults.size();i++)
			{
				try {
					ClipboardPage cpPersonalRule = propResults.getPageValue(i);
					sRuleType = cpPersonalRule.getString("pxObjClass");
					sInsId = cpPersonalRule.getString("pxInsId");
					String sAppliesTo = cpPersonalRule.getString("pyClassName");
					// Keys are rebuilt from the instance id, then the row's class and applies-to
					// values overwrite theirs; a row that throws is logged without its stack trace
					// and skipped.
					StringMap keys = PREngineProvider.getData().getInstanceName().getKeysFromInsId(sRuleType, sInsId);
					keys.putString("pxObjClass", sRuleType);
					keys.putString("pyClassName", sAppliesTo);
					rulesList.add(keys);
				} catch(Exception e) {
					oLog.error("Error getting the inskeys for rule of type"+sRuleType+"and insid"+sInsId);
				}
			}
		}
	}

	/**
	 * @param appName,versionList
	 * @param prThread
	 * @return RulesetVersionList
	 * @throws Exception
	 */
	private List<String> getRuleSetForApplication(String appName,List<String> versionList,PRThread prThread) throws Exception
	{
		List<String> rulesetVersionList = new ArrayList<String>();
		// Builds instance keys such as "RULE-APPLICATION SALES 1" for application "Sales" and
		// version " 1 "; the name is upper-cased and the version trimmed.
		String insKey = "RULE-APPLICATION " + appName.toUpperCase();
		Database db = prThread.getDatabase();
		for(String currentVersion : versionList)
		{
			try{
		    	String currentinsKey =insKey + " "  + currentVersion.trim() ;
		        ClipboardPage cilpPage = db.open(currentinsKey, false);
		        if(cilpPage != null){
			        ClipboardProperty page = cilpPage.getProperty("pyRuleSetList");
			        for(int i=1;i<=page.size();i++)
			        {
			          // Keeps only the ruleset name before the first ':' of each entry, adding
			          // each name once in first-seen order.
			          String rulesetName = page.getStringValue(i).split(":")[0];
			          if(!rulesetVersionList.contains(rulesetName))
			            rulesetVersionList.add(rulesetName);
			        }
		        }else{
		        	oLog.error("No RuleSet details  are identified for Application "+"'" + appName +"'" + " with Version "+versionList.toString() );
		        	// The first version with no application page ends the search and returns what
		        	// was collected, so later versions are not examined; an exception, by
		        	// contrast, only skips that version.
		        	return rulesetVersionList;
		        }
			}catch(Exception e){
				oLog.error("Exception while getting RuleSet details  for Application " +appName+ " with Version "+versionList.toString()  , e);
			}
		}
		return rulesetVersionList;
	}

	/**
	 * @param ra
	 * @param rt
	 * @param pageResults
	 * @param pageResultsName
	 * @param aThread
	 * @param ruleSets
	 * @return the priming query
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	private String getSQLQueryForPriming(PrimerRuleApplication ra, PrimerRuleType rt,
			ClipboardPage pageResults, String pageResultsName, PRThread aThread, List<String> ruleSets) throws Exception
	{
			// Filter values go into numbered properties on the results page and the query refers
			// to them as {page.Property} placeholders rather than embedding the values in the
			// text; pyMaxRecords is set to "0".
			pageResults.putString("pyMaxRecords", "0");
			pageResults.putString("ClassName1", rt == null ? "Rule-Obj-HTML" : rt.getType());

			// Embed the parameters to decide the rulesets
			int rsSize = ruleSets == null ? 0 : ruleSets.size();
			for(int i=0; i< rsSize; i++)
			{
				// Ruleset properties are numbered from 1, so two rulesets produce RuleSet1 and
				// RuleSet2.
				String aValue = ruleSets != null ? ruleSets.get(i) :"";
				pageResults.putString("RuleSet"+(i+1), aValue);
			}
			// rule Class

			int clsCount = 0;
		   	if(ra.hasPyClassNameFilters())
		   	{
				// Only one class list is used: the exclude list whenever excludes exist, otherwise
				// the include list.
				List<String> pyClassNames = ra.hasPyClassExcludes() ? ra.getPyClassNameExcludes() : ra.getPyClassNameIncludes();
				clsCount = pyClassNames.size();
					for(int index=0; index<clsCount; index++)
					{
						pageResults.putString("PyClassName"+(index+1), pyClassNames.get(index));
					}
			}

		   	int inxIdsCount = 0;
			if(rt != null && rt.hasPxInsIds())
			{
                   List<String> pxInsIds = rt.getPxInsIds();
                   inxIdsCount = pxInsIds.size();
                   for(int index =0;index< inxIdsCount;index++)
                   {
                          pageResults.putString("PxInsId"+(index+1), pxInsIds.get(index));
                   }
            }

		   	StringBuilder buf = StringBuilderFactory.acquire(1024);

		   	buf = StringBuilderFactory.acquire(1024);
			buf.append("select distinct pxInsName, pxInsId as \"pxInsId\", pyClassName as \"pyClassName\", pxObjClass as \"pxObjClass\"   from {Class:{");
			buf.append(pageResultsName).append(".ClassName}} ");
			buf.append("where (pxObjClass like {").append(pageResultsName).append(".ClassName1}").append(")");

			/* setting Rule Sets*/
			buf.append(" and (");

			buf.append("( pyRuleSet like {").append(pageResultsName).append(".RuleSet1");
			buf.append("})");
			// With two rulesets this yields "(( pyRuleSet like {P.RuleSet1}) or (pyRuleSet like
			// {P.RuleSet2}))", where P stands for pageResultsName.
			for(int i=1;i<rsSize;i++)
			{
				buf.append(" or (pyRuleSet like {").append(pageResultsName).append(".RuleSet").append(i+1);
				buf.append("})");
			}
			buf.append(")");

			/* Setting pyClassName*/
			String likeOrNot = null;
			if(ra.hasPyClassNameFilters())
			{
				// The class terms are joined with "or", or with "and" in exclude mode, so an
				// excluded class is kept only if it matches no pattern.
				likeOrNot = ra.hasPyClassExcludes() ? "not like" : "like"; 
				buf.append(" and (");

				buf.append("( pyClassName " + likeOrNot + " {").append(pageResultsName).append(".PyClassName1");
				buf.append("})");
				for(int index=1; index<clsCount; index++)
				{
					buf.append((ra.hasPyClassExcludes() ? " and" : " or") + " (pyClassName " + likeOrNot + " {").append(pageResultsName).append(".PyClassName").append(index+1);
					buf.append("})");
				}
				buf.append(")");
			}
			/* Setting InsIds*/
			if( rt.hasPxInsIds())
			{
				// Instance ids mirror the class filter: include mode uses "like" joined by "or",
				// exclude mode uses "not like" joined by "and".
				likeOrNot = rt.isIncludePxInsIds()? "like" : "not like"; 
				buf.append(" and (");

				buf.append("( pxInsId " + likeOrNot + " {").append(pageResultsName).append(".PxInsId1");
				buf.append("})");
				for(int index=1; index<inxIdsCount; index++)
				{
					buf.append((rt.isIncludePxInsIds() ? " or" : " and") + " (pxInsId " + likeOrNot + " {").append(pageResultsName).append(".PxInsId").append(index+1);
					buf.append("})");
				}
				buf.append(")");
			}
			// Only rules whose availability is Yes or Final are selected.
			buf.append(" and (pyRuleAvailable='Yes' or pyRuleAvailable='Final')");

			String sSQL = StringBuilderFactory.exchangeForString(buf);

		return sSQL;
	}

	/** return class name from aClassDef family key
	 */
   public String getClassNameFromFamilyKey(String aFamilyKey)
   {
		// Returns the text before the first ':', for example "Rule-Obj-When:ISOPEN" gives
		// "Rule-Obj-When"; a key without a colon is returned whole, and null or empty gives null.
		if (aFamilyKey == null || aFamilyKey.length() == 0)
		{
			return null;
		}

		int semiIdx = aFamilyKey.indexOf(':');
		if (semiIdx < 0) return aFamilyKey;
		// else
		return aFamilyKey.substring(0, semiIdx);
   }

   /**
    *
    * @param aClassDef  Definition of the class which is being invalidated.    MUST NOT BE null
    * @param aInsKey  Rule InsKey as provided by the application. MUST NOT BE null
    * @param aParams  Additional pulse parameters, used for declarative change invalidations. May be null.
    */
   @Override
   public String getFamilyKeyFromInsKey(
         ClassDefinition aClassDef,
         String aInsKey,
         String aParams)
   {
      // Null class or key gives null before any parsing.
      if(aClassDef == null || aInsKey == null)
      {
         return null;
      }
      else
      {
         String objClass = aClassDef.getName();
         try
         {
            if (objClass.equals("Rule-Circumstance-Definition"))
            {
                // Map to the corresponding Rule-Circumstance-Template.
                StringMap keysFromInsId = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);
                StringMap templateKeys = new HashStringMap(3);
                try
                {
                    templateKeys.putString("pxObjClass","Rule-Circumstance-Template");
                    templateKeys.putString("pyClassName",keysFromInsId.getString("pyClassName"));
                    templateKeys.putString("pyPurpose",keysFromInsId.getString("pyOwner"));

                    String depKey = StringUtils.concat(0, "Rule-Circumstance-Template", ":", getFamilyName(templateKeys));
                    return depKey;
                }
                catch (NullPointerException ex)
                {
                    // A missing key part surfaces as a NullPointerException, which is logged with
                    // the parsed keys and gives null.
                    oLog.error ("Got null value for key part to Rule-Circumstance-Template entry from pulse. pzInsKey is: "
                            + aInsKey + ", parsed keys are: " + keysFromInsId, ex);
                    return null;
                }
            }
            else if (objClass.equals("System-Declare-Changes"))
            {
                String property = null;
                String changeType = null;
                if (aParams != null)
                {
                    // Reads '&'-separated name=value pairs and ignores tokens of three characters
                    // or fewer. For example "pxChangeProperty=.Amount&pxChangeType=Update" gives
                    // "System-Declare-Changes:Update:.AMOUNT".
                    for (StringTokenizer stk = new StringTokenizer(aParams,"&"); stk.hasMoreTokens();)
                    {
                        String aToken = stk.nextToken();
                        if (aToken.length() <= 3) continue;
                        // else
                        if (aToken.startsWith("pxChangeProperty="))
                        {
                            property = aToken.substring("pxChangeProperty=".length());
                        }
                        else if (aToken.startsWith("pxChangeType="))
                        {
                            changeType = aToken.substring("pxChangeType=".length());
                        }
                    }
                }
                if (property != null)
                {
                    if (changeType == null)
                    {
                        // A missing change type is logged but a key is still built, with "null" in
                        // the type position.
                        oLog.error("tried to parse decl. change pulse params which are missing pxChangeType, invalidations will be skipped! " + aParams);
                    }
                    String depKey = StringUtils.concat(0, "System-Declare-Changes", ":" + changeType + ":", StringUtils.toUpperCase(null,property));
                    return depKey;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                boolean ruleDelimiter = false;
                // head is the index just past the first space, and 0 when the key has no space;
                // for classes that use inheritance it moves past the second space so the
                // applies-to class is stripped too.
                int head = aInsKey.indexOf(' ') + 1;
                if(head > 0 && aClassDef.usesInheritance())
                {
                    head = aInsKey.indexOf(' ', head)+1;
                }
                else
                {
                    // in case we cannot strip class name uniquely, we use the rule name delimiter
                    // we need to find rule delimiters if there is an org name in the family
                    if (aClassDef.isRule())
                    {
                        ruleDelimiter=true;
                    }
                }

                // A key without the expected spaces cannot be split and is dropped by returning
                // null.
                if(head < 1)
                {
                    // this could be bogus or stale data; throw the key away
                    return null;
                }
                else
                {
                    int tail = -1;
                    if (aClassDef.usesRuleResolution())
                    {
                        // For classes that use rule resolution the suffix from the last " #" is
                        // cut off. For example "RULE-OBJ-WHEN DATA-X ISOPEN #SUFFIX" on an
                        // inheriting class gives family "ISOPEN" and key "<class name>:ISOPEN".
                        tail = aInsKey.lastIndexOf(" #");    //adding a space to make sure it is in the right place...
                    }

                    String familyName;
                    if(tail > 0)
                    {
                        if(head > tail)
                        {
                            // this _could_ happen if someone decides to make their rule name
                            // contain  " #", or if a malformed key makes it to the pulse system
                            oLog.warn("ignoring corrupt or stale key: " + aInsKey);
                            return null;
                        }
                        familyName = aInsKey.substring(head, tail);
						
                    }
                    else
                    {
                        familyName = aInsKey.substring(head);
                    }
                    if(ruleDelimiter)
	                    {
	                   	 
	                    // Rewriting applies only to rule classes with more than one key property.
	                    // Before the first instance-name delimiter, the first handle delimiter is
	                    // replaced by the instance-name delimiter, so "A<h>B<i>C" becomes
	                    // "A<i>B<i>C".
	                    int nKeyProps = aClassDef.getKeyPropertyList().size();
                        if (nKeyProps > 1){
                       		 
                        String firstPart = null;
                        String secondPart = null;
                        // Split the FamilyName into firstPart and SecondPart with Instance Name delimiter
                        int nInsNameDelimiterIndex = familyName.indexOf(PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter());
                        if(nInsNameDelimiterIndex > 0){
                            firstPart = familyName.substring(0, nInsNameDelimiterIndex);
                            secondPart = familyName.substring(nInsNameDelimiterIndex);
                        }
                        else{
                            firstPart = familyName;
                        }
                        // If there are 2 elements in a key then we need to check if they are separated by handle delimiter and it should be converted to the instance name delimiter
					    int nHandleDelimiterIndex =  firstPart.indexOf(PREngineProvider.getData().getInstanceName().getHandleDelimiter());
					    if(nHandleDelimiterIndex > 0){
					        StringBuilder sbFamilyName = StringBuilderFactory.acquire(512);
        					    String firstKey = firstPart.substring(0, nHandleDelimiterIndex);
        					    String secondKey = firstPart.substring(nHandleDelimiterIndex+1);
					        sbFamilyName.append(firstKey).append(PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter()).append(secondKey);
					        if(secondPart != null){
					        	sbFamilyName.append(secondPart);
					        }
					        familyName = StringBuilderFactory.exchangeForString(sbFamilyName);
					    }
                        }
					}
					
                    // The class part comes from the class definition's own name, not from the
                    // instance key.
                    String depKey = StringUtils.concat(
                                        0,
                                        aClassDef.getName(),
                                        ":",
                                        familyName);
                   return depKey;
                }
            }
         }
         catch (BadClassDefinitionException ex)
         {
            // this one SHOULD NOT ever happen
            // treat it like a NullPointerException IOW, rethrow after wrapping
            throw new RuntimeException("caught BadClassDefinitionException during dependency key calculation", ex);
         }
         catch (BadInputException ex)
         {
            // this one SHOULD NOT ever happen
            throw new RuntimeException("caught BadInputException during dependency key calculation", ex);
         }
      }
   }

   /**
    * get a family name for given keys
    */
   @Override
   public String getFamilyName (StringMap aKeys)
   {
      // Resolves the class definition from pxObjClass and lets the instance-name service compute
      // the family name from the keys.
      String objClass = aKeys.getString("pxObjClass") ;
      ClassDefinition thisClass = PREngineProvider.getData().getClass(objClass);
      String familyName = PREngineProvider.getData().getInstanceName().getFamilyName(thisClass, aKeys);
      return familyName;
   }

    /**
     * Checks for the existence of an agent name in the Agent Ruleset.
     * @param aFUA the FUA for error PP
     * @param aAgentRuleset the instance's Agent RuleSet
     * @param aAgentName the agent name
     * @param aAgentRulesetRef the error pp ruleset instance
     * @param aAgentNameRef the error pp agent name
       @return aAgentExists true if agent exists in the ruleset
     */
	@SuppressWarnings("unchecked")
    @Override
    public final boolean checkAgentInstance(FirstUseAssembler aFUA, String aAgentRuleset, String aAgentName,
		ClipboardProperty aAgentRulesetRef, ClipboardProperty aAgentNameRef)
    {
    	// Returns false without any messages when either the ruleset or the agent name is null.
    	if(aAgentRuleset == null || aAgentName == null)
    		return false;
		ClipboardPage aAgentPage = null;
		boolean agentExists = false;
		StringMap params = new HashStringMap();
		try {
			// The queue rule is looked up by ruleset alone; as in the other checks, editing mode
			// retries with the second ruleset option.
			params.putString("pxObjClass", "Rule-Agent-Queue");
			params.putString("pyRuleSet", aAgentRuleset);
			aAgentPage = aFUA.openRule(params, false);
		}
		catch (DatabaseException dbEx) {
			oLog.debug("unable to validate agent in checkAgentInstance via openRuleCall", dbEx);
		}

		if(aAgentPage == null && aFUA.isEditing()) {
			try {
				aAgentPage = aFUA.openRule(params, true);
			}
			catch (DatabaseException dbEx) {
				oLog.debug("unable to validate agent in checkAgentInstance via openRuleCall using normal ruleset list", dbEx);
			}
		}

		if(aAgentPage == null) {
			StringBuilder errMessage = StringBuilderFactory.acquire(128);
			errMessage.append("InvalidParameter\tRule-Agent-Queue").
				append(" instance ").append(aAgentRuleset).append(" not found in Ruleset ").
				append(aAgentRuleset).append("\tAgent RuleSet\tthe Assembler");
			aAgentRulesetRef.addMessage(errMessage.substring(0, errMessage.length()));
			aFUA.addCode("/* " + errMessage + " */\n");
			StringBuilderFactory.release(errMessage);
		}
		else {
			// Only a list-mode .pyFutureQueues property is searched, and agent names are compared
			// ignoring case.
			ClipboardProperty agents = aAgentPage.getProperty(".pyFutureQueues");
			if(agents != null && 'L' == agents.getMode()) {
				Iterator agentsIterator = agents.iterator();
				while(agentsIterator.hasNext()) {
					Object agentObj = agentsIterator.next();
					if(agentObj != null && agentObj instanceof ClipboardProperty) {
						ClipboardProperty agent = (ClipboardProperty) agentObj;
						ClipboardProperty agentName = agent.getProperty(".pyAgentName");
						if(agentName != null && aAgentName.equalsIgnoreCase(agentName.getStringValue()))  {
							agentExists = true;
							break;
						}
					}
				}
			}

			// A missing agent is reported on the agent-name property, while a missing queue rule
			// above is reported on the ruleset property.
			if(!agentExists) {
				StringBuilder errMessage = StringBuilderFactory.acquire(128);
				errMessage.append("InvalidParameter\t Agent Name ").append(aAgentName).append(" not found in Rule-Agent-Queue instance ").append(aAgentRuleset).append("\tAgent Name\tthe Assembler");
				aAgentNameRef.addMessage(errMessage.substring(0, errMessage.length()));
				aFUA.addCode("/* " + errMessage + " */\n");
				StringBuilderFactory.release(errMessage);
			}
		}
		return agentExists;
    }

    @Override
    public boolean isRuleAssemblySensitiveToPropertyChanges(String aClassName)
    {
        // True exactly when the class name is a member of
        // PropertyChangeInvalidationAvoider.oRuleTypesThatOnlyCareAboutEntryCode.
        return PropertyChangeInvalidationAvoider.oRuleTypesThatOnlyCareAboutEntryCode.contains(aClassName);
    }

    @Override
    public boolean isAllowPropertyTypeChange() {
        // Reads the AllowPropChanges setting and defaults to true when it is not set.
        return PREngineProvider.getExec().getSettings().getAsBoolean("AllowPropChanges", true);
    }
    
    @Override
    public ILNode translateExpressionToIL(String aExpression, ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,   
                                          FirstUseAssembler aFUA, boolean aProcessBlank) throws ConfigurationParserException, ILGenerationException {
    	// Passes the shared expression-parser configuration where translateExpression passes null.
    	return FUAJavaGenerateHelper.translateExpressionToIL(aExpression, aProp, aExpectedTypeInfo, aFUA, aProcessBlank, ExpressionParserConfigReader.getInstance());
    }
    
    
    @Override
    public ILNode getIL(ClipboardPage definition, Aspect aspect) { 
    	try {
    		Pipelines pipeline = PRModulesProvider.get().getCodeGeneration().getFixedPipelines();
		    // Adapts the legacy clipboard page to the newer Page type with message and
		    // error-reporting features before running the fixed pipeline.
		    Page page = PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory().acquirePageUsingLegacyPage(
		    		definition, false, false, Feature.MESSAGES, Feature.ERROR_REPORTING);
    		return pipeline.generateIL(page, aspect);
    	} catch (Exception e) {
    		// Any exception, checked or not, is wrapped in a RuntimeException so callers need not
    		// declare pipeline exceptions.
    		throw new RuntimeException(e);
    	}
    }
    
    @Override
    public String getJSON(ClipboardPage definition, Aspect aspect) { 
    	try {
    		Pipelines pipeline = PRModulesProvider.get().getCodeGeneration().getFixedPipelines();
		    Page page = PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory().acquirePageUsingLegacyPage(
		    		definition, false, false, Feature.MESSAGES, Feature.ERROR_REPORTING);
    		// Same adaptation and pipeline as getIL, but returns the generated JSON text; failures
    		// are wrapped the same way.
    		return pipeline.generateJSON(page, aspect).getCode();
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    }
}
