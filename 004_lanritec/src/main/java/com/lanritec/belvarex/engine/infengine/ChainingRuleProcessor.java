/*
 * Turns declarative rule pages read from the clipboard into designations registered with a
 * DependencyNetwork, or with an InstanceActionNetwork for trigger instance actions. Each
 * process*RulePage method builds input and output variable designations as StringMaps in sets,
 * fills a ParameterPage of settings, and passes both to the network. processChangeProperty and
 * examineRuleReferences follow a rule's pxRuleReferences through the database, recursing into
 * called rules. They add those rules' watched or changed properties to the same sets, stop on a
 * reference loop, and record each referenced rule in a DeclarativeRuleReferenceSet stored through
 * InferenceEngine. The sets and networks passed in are changed in place.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.DictionaryName;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.translator.PRNodeUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds only static methods plus the nested DeclarativeRuleReferenceSet, and keeps no state
 * between calls apart from the static log, version and setting fields; each method is given the
 * thread and network it works on.
 */
public final class ChainingRuleProcessor
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    /**
     * Registers the revision string with ModuleVersion when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ChainingRuleProcessor.java,v 1.53 2007/05/03 17:51:31 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(ChainingRuleProcessor.class);
    /**
     * Read once at class load, with a default of true, so changing the setting takes effect only
     * when the class is loaded again. When true, on-change and trigger pages go through
     * addComponentVariables, which adds one input per path segment. When false, only the final
     * property is added, with its class resolved by getDesignatedClass.
     */
    private static final boolean gUseBug4656 = Settings.getAsBoolean("/Compatibility/IncludePageContextInOnChangeTriggerChangeList", true);


    /**
     * Registers one flavor-2 chaining designation for each pyConstraintList row that has an
     * expression, and gives each one an empty output set. A row whose inputs fail makes the method
     * return at once, so rows after it are not registered, while rows before it stay in the
     * network. Rows with a blank expression are only logged as a warning.
     */
    static void processConstraintRulePage(ClipboardPage aRulePage, DependencyNetwork aDepNet, PRThread aThread)
    {
        ClipboardProperty oExpressionsPageList = aRulePage.getProperty("pyConstraintList");
        Iterator oExpressionsIterator = oExpressionsPageList.iterator();
        String ruleKey = aRulePage.getString("pzInsKey");
        // Counts from 1 and also advances past rows with a blank expression, so formulaRowIndex
        // and the key suffix always match the row's position in the list.
        int rowIndex = 1;
        while(oExpressionsIterator.hasNext())
        {
            ClipboardProperty expressionRowProperty = (ClipboardProperty) oExpressionsIterator.next();
            ClipboardPage expressionRowPage = expressionRowProperty.getPageValue();
            if(expressionRowPage.getString("pyExpression").length() == 0)
            {
                if (oLog.isWarnEnabled()){
                    oLog.warn(new StringBuffer(80).append("processConstraintRulePage(): Row is missing expression: ").append(ruleKey).append("; row ").append(rowIndex).toString());
                }
            }
            else
            {
                ClipboardProperty whenChangeProperty = expressionRowPage.getProperty("pyWhenChange");
                // A new set for each row, so each designation carries only that row's watched
                // properties and the references the rule page yields; the page context passed to
                // processChangeProperty is empty.
                Set inputs = new HashSet();
                // Failing inputs leave the rule out, as a missing activity key does.
                if (!processChangeProperty("", whenChangeProperty, inputs, aRulePage, null, aThread, aDepNet))
                {
                    oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                    return;
                }
                // Settings are rebuilt for each row; the network receives a separate ParameterPage
                // for every registered row.
                ParameterPage settings = new ParameterPage();
                settings.putString("flavor", Integer.toString(2));
                settings.putString("ruleKey", ruleKey);
                settings.putString("formulaRowIndex", Integer.toString(rowIndex));
                settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
                settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
                settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
                settings.putString("className", aRulePage.getString("pyClassName"));
                settings.putString("pageContextClass", aRulePage.getString("pyPageContextClass"));
                if (!handleActivityKeys(2, settings, aRulePage))
                {
                    oLog.error(new StringBuffer().append("processConstraintRulePage(): Instance is missing generated activity key: ").append(ruleKey).toString());
                    return;
                }
                // The activity keys map stored by handleActivityKeys is turned into a string and
                // the row index is appended. For example, for row 3 the key becomes that string
                // plus "3", so rows of one rule stay distinct in the network.
                String chainingRuleKey = ((StringMap) settings.get("activityKeys")).toString();
                settings.putString("chainingRuleKey", chainingRuleKey.concat(Integer.toString(rowIndex)));
                settings.putString("pageContext", aRulePage.getString("pyPageContext"));
                // Constraints always use evaluation method 'n'; only processTriggerRulePage
                // derives another value from pyEvaluationBoundary.
                settings.putString("ruleEvaluationMethod", String.valueOf('n'));
                aDepNet.addChainingRuleDesignation(aThread, settings, inputs, new HashSet());
            }
            rowIndex++;
        }
    }

    /**
     * Builds a single flavor-4 designation for the whole rule. Every non-blank pyOnChanges row
     * adds inputs to one shared set, and the output set stays empty. Row paths are taken relative
     * to pyPageContext, which becomes "" when absent. Any invalid path or class that cannot be
     * resolved logs an error and returns before anything is registered. After the rows, the inputs
     * of referenced rules are added with mode 'i'.
     */
    static void processOnChangeRulePage(ClipboardPage aRulePage, DependencyNetwork aDepNet, PRThread aThread)
    {
        String ruleKey = aRulePage.getString("pzInsKey");
        String pageContext = aRulePage.getStringIfPresent("pyPageContext");
        if (pageContext == null){
            pageContext = "";
        }
        ClipboardProperty expressionsPageList = aRulePage.getProperty("pyOnChanges");
        Iterator expressionsIterator = expressionsPageList.iterator();
        String pyClassName = aRulePage.getString("pyClassName");
        ClassInfo ci = aThread.getDictionary().getClassInfo(pyClassName);
        Set outputs = new HashSet(); // empty set
        Set inputs = new HashSet();
        int rowIndex = 1;
        while(expressionsIterator.hasNext())
        {
            ClipboardProperty expressionRowProperty = (ClipboardProperty) expressionsIterator.next();
            ClipboardPage expressionRowPage = expressionRowProperty.getPageValue();
            String designatedPropertyPath = expressionRowPage.getString("pyOnChangeProperty");
            if(designatedPropertyPath.length() > 0)
            {
                // Accepts a path that starts with "." or has no "." at all, since indexOf is then
                // -1 or 0. For example ".Amount" and "Amount" pass, but "Order.Amount" (index 5)
                // is rejected, and the whole rule is then excluded.
                if (designatedPropertyPath.startsWith(".") || designatedPropertyPath.indexOf(".") < 1)
                {
                    // The page context is prefixed after the check. For example, context ".Order"
                    // and ".Amount" give ".Order.Amount", which is then resolved from the rule's
                    // pyClassName.
                    designatedPropertyPath = new StringBuffer().append(pageContext).append(designatedPropertyPath).toString();
                    if (gUseBug4656){
                        // Passes a null copy property, so no input built here gets a propertyCopy
                        // entry.
                        addComponentVariables(aThread, pyClassName, designatedPropertyPath, inputs, null);
                    }
                    else
                    {
                        String designatedProperty = PropertyReference.getLastProperty(designatedPropertyPath);

                        // Walks the path from the rule's class, and returns null when any segment
                        // or embedded page class cannot be found in the dictionary.
                        String designatedClass = getDesignatedClass(aThread, ci, designatedPropertyPath);

                        if (designatedClass == null)
                        {
                            oLog.error(new StringBuffer().append("processOnChangeRulePage(): Unable to determine class information for property ").append(designatedPropertyPath).toString());
                            oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                            return;
                        }
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug(new StringBuffer(80).append("Read input var des:  ").append(designatedPropertyPath).append(" [").append(designatedClass).append("]").toString());
                        }
                        // Uses the same designatedClass, designatedProperty and
                        // designatedPropertyPath keys as processChangeProperty and
                        // addComponentVariables, so the network reads every input map the same
                        // way.
                        StringMap varDesData = new HashStringMap();
                        varDesData.putString("designatedClass", designatedClass);
                        varDesData.putString("designatedProperty", designatedProperty);
                        varDesData.putString("designatedPropertyPath", designatedPropertyPath);
                        inputs.add(varDesData);
                    }
                }
                else
                {
                    oLog.error(new StringBuffer().append("processOnChangeRulePage(): Invalid property reference: ").append(designatedPropertyPath).toString());
                    oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                    return;
                }
            }
            else if (oLog.isWarnEnabled())
            {
                oLog.warn(new StringBuffer().append("The Rule-Declare-OnChange instance ").append(aRulePage.getString("pyClassName")).append(".").append(aRulePage.getString("pyPurpose")).append(" contains a blank \"property to watch\" in row ").append(rowIndex).toString());
            }
            rowIndex++;
        }
        // Runs after all rows, so inputs of referenced rules join the same set with trackChanges
        // "true". A false result means a referenced rule could not be found or a reference loop
        // was detected.
        if (!examineRuleReferences(pageContext, aRulePage, aThread, aDepNet, inputs, null, 'i'))
        {
            oLog.error(new StringBuffer(80).append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
            return;
        }
        ParameterPage settings = new ParameterPage();
        settings.putString("flavor", Integer.toString(4));
        settings.putString("ruleKey", ruleKey);
        // Fixed at "1" because the whole on-change rule is a single designation, not one per row.
        settings.putString("formulaRowIndex", "1");
        settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
        settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
        settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
        settings.putString("className", aRulePage.getString("pyClassName"));
        // Each of these maps is empty when its activity name is absent or blank, and the params
        // maps are empty when their page property is absent.
        settings.put("activityKeys", handleOnChangeActivityKeys(aRulePage, "pyActivityName"));
        settings.put("elseActivityKeys", handleOnChangeActivityKeys(aRulePage, "pyElseActivityName"));
        settings.put("activityCallParams", handleOnChangeActivityParams(aRulePage, "pyActivityCallParams"));
        settings.put("elseActivityCallParams", handleOnChangeActivityParams(aRulePage, "pyElseActivityCallParams"));
        settings.putString("chainingRuleKey", ruleKey);
        settings.putString("pageContext", pageContext);
        settings.putString("ruleEvaluationMethod", String.valueOf('n'));
        // Null unless pyOnChangeWhen is non-blank; see buildWhenKeys.
        settings.put("whenRuleKeys", buildWhenKeys(4, aRulePage));
        aDepNet.addChainingRuleDesignation(aThread, settings, inputs, outputs);
    }

    /**
     * Splits the path on "."; StringTokenizer skips empty tokens, so a leading dot does not
     * matter. For each segment it looks up the property in the current class. When that property
     * is a Page, PageGroup or PageList, the walk moves into its embedded page class. For example,
     * ".Order.Amount" with Order a page of class X and Amount scalar returns X. The result is the
     * embedded class when the last segment is a page property. A path with no segments returns the
     * start class name.
     */
    private static String getDesignatedClass(
        PRThread aThread,
        ClassInfo aStartClassInfo,
        String aDesignatedPropertyPath)
    {
        StringTokenizer st = new StringTokenizer(aDesignatedPropertyPath, ".");
        ClassInfo currentCi = aStartClassInfo;
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            ImmutablePropertyInfo pi = ((ClassInfoImpl)currentCi).getImmutablePropertyInfo(token, true);
            if (pi == null)
            {
                // The class name and the path are appended with nothing between them.
                oLog.error(new StringBuffer().append("Chaining rule processor: Unable to find property definition for ").append(currentCi.getClassName()).append(aDesignatedPropertyPath).toString());
                return null;
            }
            if (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())
            {
                currentCi = aThread.getDictionary().getClassInfo(pi.getEmbeddedPageClass());
                if (currentCi == null)
                {
                    oLog.error(new StringBuffer().append("Chaining rule processor: Unable to find embedded class definition for ").append(pi.getEmbeddedPageClass()).toString());
                    return null;
                }
            }
        }
        return currentCi.getClassName();
    }

    /**
     * Copies each entry of the named embedded page into a StringMap of strings, and returns an
     * empty map when the property is absent. Null keys and pyTempPlaceHolder are skipped. Entries
     * that are neither scalar nor of mode '?' are logged and left out, so one bad parameter does
     * not stop the others.
     */
    private static StringMap handleOnChangeActivityParams(
        ClipboardPage aRulePage,
        String aPropertyName)
    {
        // Build the additional activity parameter information
        StringMap params = new HashStringMap();
        ClipboardProperty paramProp = aRulePage.getIfPresent(aPropertyName);
        if(paramProp != null)
        {
            ClipboardPage paramPage = paramProp.getPageValue();
            Set propSet = paramPage.keySet();
            Iterator propIter = propSet.iterator();
            while (propIter.hasNext())
            {
                String key = (String)propIter.next();
                if(key == null || key.equals("pyTempPlaceHolder"))
                {
                    continue; // never pass this one
                }
                ClipboardProperty keyProp = paramPage.getProperty(key);
                if (!keyProp.isScalar() && keyProp.getMode() != '?')
                {
                    oLog.error(new StringBuffer().append("OnChange rule '").append(aRulePage.getString("pzInsKey")).append("' has non-String activity parameter: ").append(key).toString());
                }
                else
                {
                    // If getString throws WrongModeException, the key is logged and skipped, and
                    // the loop goes on with the remaining keys.
                    try
                    {
                        String value = paramPage.getString(key);
                        params.putString(key, value);
                    }
                    catch (WrongModeException ex)
                    {
                        oLog.error(new StringBuffer().append("OnChange rule '").append(aRulePage.getString("pzInsKey")).append("' has non-String activity parameter: ").append(key).toString());
                    }
                }
            }
            if (oLog.isDebugEnabled())
            {
                oLog.debug(new StringBuffer().append("processOnChangeRulePage(): Using ").append(aPropertyName).append(" params = ").append(params.toString()).toString());
            }
        }

        return params;
    }


    /**
     * Returns an empty map when the named property is absent or blank, which callers store as
     * having no activity. Otherwise the keys name a Rule-Obj-Activity with that name in
     * pyPageContextClass, falling back to pyClassName when that is blank. For example, a blank
     * context class and pyClassName "Work-X" give pyClassName "Work-X".
     */
    public static StringMap handleOnChangeActivityKeys(
        ClipboardPage aRulePage,
        String aPropertyName)
    {
        // Now build the activity key info
        StringMap activityKeys = new HashStringMap();
        String activityName = aRulePage.getStringIfPresent(aPropertyName);
        if (activityName == null || activityName.length() == 0)
        {
            return activityKeys;
        }

        activityKeys.putString("pyActivityName", activityName);
        activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
        String activityClass = aRulePage.getString("pyPageContextClass");
        if (activityClass.length() == 0)
        {
            activityClass = aRulePage.getString("pyClassName");
        }
        activityKeys.putString("pyClassName", activityClass);

        if (oLog.isDebugEnabled())
        {
            oLog.debug(new StringBuffer().append("processOnChangeRulePage(): Using ").append(aPropertyName).append(" keys = ").append(activityKeys.toString()).toString());
        }
        return activityKeys;
    }

    /**
     * Chooses the when property by flavor: 4 reads pyOnChangeWhen, 5 reads pyTriggerWhen and 3
     * reads pyIndexWhen. Any other flavor throws InvalidParameterException. It returns null when
     * that property is blank. Otherwise the keys name the rule page itself: its own class name,
     * pyClassName and pyPurpose.
     */
    static StringMap buildWhenKeys(
        int aFlavor,
        ClipboardPage aRulePage)
    {
        StringMap whenKeys = null;
        String whenProperty = null;
        switch (aFlavor)
        {
            case 4 :
                whenProperty = "pyOnChangeWhen";
                break;
            case 5 :
                whenProperty = "pyTriggerWhen";
                break;
            case 3 :
                whenProperty = "pyIndexWhen";
                break;
            default :
                throw new InvalidParameterException(new StringBuffer().append("aFlavor: ").append(aFlavor).toString(), "InferenceEngine", "buildWhenKeys", "Unrecognized declarative rule type");
        }

        if (aRulePage.getString(whenProperty).length() > 0)
        {
            whenKeys = new HashStringMap();
            whenKeys.putString("pxObjClass", aRulePage.getClassName());
            whenKeys.putString("pyClassName", aRulePage.getString("pyClassName"));
            whenKeys.putString("pyPurpose", aRulePage.getString("pyPurpose"));
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug(new StringBuffer().append("buildWhenKeys(): Using FUA when keys = ").append((whenKeys == null) ? "[none]" : whenKeys.toString()).toString());
        }
        return whenKeys;
    }

    /**
     * Handles a trigger in one of two ways. The first pyTriggers row is mapped to an action code:
     * SAVED, CREATED or UPDATED give "s", DELETED gives "d", COMMITTED-SAVE gives "cs",
     * COMMITTED-DELETE gives "cd", and NONE or unknown text give null. A non-null code registers
     * an action designation on aIaNet and skips the property rows, so the input set stays empty.
     * Only a null code reads pyTriggerProperties rows as inputs for the dependency network.
     */
    static void processTriggerRulePage(
        ClipboardPage aRulePage,
        DependencyNetwork aDepNet,
        InstanceActionNetwork aIaNet,
        PRThread aThread)
    {
        String ruleKey = aRulePage.getString("pzInsKey");
        String pageContext = aRulePage.getString("pyPageContext");
        ClipboardProperty expressionsPageList = aRulePage.getProperty("pyTriggerProperties");
        Iterator expressionsIterator = expressionsPageList.iterator();
        String pyClassName = aRulePage.getString("pyClassName");
        String evaluate = aRulePage.getString("pyEvaluationBoundary");
        // ADDTOQUEUE gives 'q', QUEUEFORAGENT gives 'a', and any other value, blank included,
        // gives 'n'.
        char ruleEvaluationMethod = 'n';
        if (evaluate.equals("ADDTOQUEUE"))
        {
            ruleEvaluationMethod = 'q';
        }
        else if (evaluate.equals("QUEUEFORAGENT"))
        {
            ruleEvaluationMethod = 'a';
        }
        Set outputs = new HashSet(); // empty set
        Set inputs = new HashSet();
        // Partly filled here and completed by whichever branch registers the rule; at most one of
        // the two registrations reaches it.
        ParameterPage settings = new ParameterPage();
        settings.put("whenRuleKeys", buildWhenKeys(5, aRulePage));
        settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
        settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
        settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
        settings.putString("className", aRulePage.getString("pyClassName"));
        StringMap activityKeys = new HashStringMap();
        activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
        activityKeys.putString("pyClassName", aRulePage.getString("pyClassName"));
        activityKeys.putString("pyActivityName", aRulePage.getString("pyActivityName"));
        settings.put("activityKeys", activityKeys);
        if (oLog.isDebugEnabled())
        {
            oLog.debug(new StringBuffer().append("processOnChangeRulePage(): Using activity keys = ").append(activityKeys.toString()).toString());
        }
        // Only the first trigger row is read; any later rows in pyTriggers are ignored.
        ClipboardProperty instanceActionProperty = aRulePage.getIfPresent("pyTriggers(1)");
        String action = null;
        if (instanceActionProperty != null)
        {
            ClipboardPage expressionRowPage = instanceActionProperty.getPageValue();
            String pyTriggerAction = expressionRowPage.getString("pyTriggerAction");
            if ((pyTriggerAction.equals("SAVED")) || (pyTriggerAction.equals("CREATED")) || (pyTriggerAction.equals("UPDATED")))
            {
                action = "s";
            }
            else if (pyTriggerAction.equals("DELETED"))
            {
                action = "d";
            }
            else if  (pyTriggerAction.equals("NONE"))
            {
                action = null;
            }
            else if  (pyTriggerAction.equals("COMMITTED-SAVE"))
            {
                action = "cs";
            }
            else if  (pyTriggerAction.equals("COMMITTED-DELETE"))
            {
                action = "cd";
            }
            else
            {
                oLog.error(new StringBuffer().append("Skipping instance action in Rule-Declare-Trigger ").append(ruleKey).append(" because of unknown action ").append(pyTriggerAction).toString());
                action = null;
            }

            if (action != null)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug(new StringBuffer().append("Read action trigger:  ").append((action.equals("s")) ? "SAVE" : "DELETE").toString());
                }
                settings.putString("flavor", Integer.toString(5));
                settings.putString("ruleKey", ruleKey);
                settings.putString("formulaRowIndex", "1");
                settings.putString("chainingRuleKey", ruleKey);
                settings.putString("pageContext", aRulePage.getString("pyPageContext"));
                settings.putString("ruleEvaluationMethod", String.valueOf(ruleEvaluationMethod));
                settings.putString("action", action);
                // Keeps the raw text because "s" covers SAVED, CREATED and UPDATED alike, and "d"
                // similarly loses whether the deletion was committed.
                settings.putString("originalAction", pyTriggerAction);
                aIaNet.addActionRuleDesignation(settings);
            }
        }

        // Property rows are considered only when no instance action was registered above.
        if (action == null)
        {
            ClassInfo ci = aThread.getDictionary().getClassInfo(pyClassName);

            int rowIndex = 1;
            while(expressionsIterator.hasNext())
            {
                ClipboardProperty expressionRowProperty = (ClipboardProperty) expressionsIterator.next();
                ClipboardPage expressionRowPage = expressionRowProperty.getPageValue();
                String designatedPropertyPath = expressionRowPage.getString("pyTriggerOnProperty");
                if(designatedPropertyPath.length() > 0)
                {
                    // Unlike on-change, the page context is prefixed before the validity check.
                    // With context ".Order", ".Amount" becomes ".Order.Amount" and passes because
                    // its first dot is at 0. With context "Order" it becomes "Order.Amount" and
                    // the whole rule is excluded.
                    designatedPropertyPath = new StringBuffer().append(pageContext).append(designatedPropertyPath).toString();
                    if (designatedPropertyPath.startsWith(".") || designatedPropertyPath.indexOf('.') < 1)
                    {
                        // The copy property goes only on the final-segment input in
                        // addComponentVariables, or on the single input built below.
                        String propertyCopy = expressionRowPage.getString("pySaveValueProperty");
                        if (gUseBug4656)
                        {
                            addComponentVariables(aThread, pyClassName, designatedPropertyPath, inputs, propertyCopy);
                        }
                        else
                        {
                            String designatedProperty = PropertyReference.getLastProperty(designatedPropertyPath);
                            if (designatedPropertyPath.startsWith(".") || designatedPropertyPath.indexOf('.') < 1)
                            {
                                String designatedClass = getDesignatedClass(aThread, ci, designatedPropertyPath);
                                if (designatedClass == null)
                                {
                                    oLog.error(new StringBuffer().append("processTriggerRulePage(): Unable to determine class information for property ").append(designatedPropertyPath).toString());
                                    oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                                    return;
                                }
                                if (oLog.isDebugEnabled())
                                {
                                    oLog.debug(new StringBuffer(80).append("Read input var des:  ").append(designatedPropertyPath).append(" [").append(designatedClass).append("]").toString());
                                }
                                StringMap varDesData = new HashStringMap();
                                varDesData.putString("designatedClass", designatedClass);
                                varDesData.putString("designatedProperty", designatedProperty);
                                varDesData.putString("designatedPropertyPath", designatedPropertyPath);
                                varDesData.putString("propertyCopy", propertyCopy);
                                inputs.add(varDesData);
                            }
                            else
                            {
                                oLog.error(new StringBuffer().append("processTriggerRulePage(): Invalid property reference: ").append(designatedPropertyPath).toString());
                                oLog.error(new StringBuffer(80).append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                                return;
                            }
                        }
                    }
                    else
                    {
                        oLog.error(new StringBuffer().append("processTriggerRulePage(): Invalid property reference: ").append(designatedPropertyPath).toString());
                        oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                        return;
                    }
                }
                // Rows with a blank property are skipped with no warning and do not stop the loop.
                rowIndex++;
            }
        }

        // A trigger with no inputs is not added to the dependency network, nor is one whose
        // reference walk fails.
        if (inputs.size() > 0)
        {
            settings.putString("flavor", Integer.toString(5));
            settings.putString("ruleKey", ruleKey);
            settings.putString("formulaRowIndex", "1");
            settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
            settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
            settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
            settings.putString("className", aRulePage.getString("pyClassName"));
            settings.putString("chainingRuleKey", ruleKey);
            settings.putString("pageContext", pageContext);
            settings.putString("ruleEvaluationMethod", String.valueOf(ruleEvaluationMethod));
            // References are examined only when inputs exist, so a trigger with no inputs never
            // has its references recorded or followed.
            if (!examineRuleReferences(pageContext, aRulePage, aThread, aDepNet, inputs, null, 'i'))
            {
                oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
                return;
            }
            aDepNet.addChainingRuleDesignation(aThread, settings, inputs, outputs);
        }
    }

    /**
     * Adds one input for each cumulative segment of the path. For example, ".Order.Line.Amount"
     * yields ".Order", ".Order.Line" and ".Order.Line.Amount", each built by
     * PRNodeUtil.buildDeclarativeReference against the class reached so far. After a segment, the
     * class moves into the embedded page class when that segment is a page-mode property. If the
     * class or property is not found, the next segment keeps the same class. The buffer comes from
     * StringBufferFactory and is released at the end.
     */
    private static void addComponentVariables(
        PRThread aThread,
        String aClassName,
        String aPath,
        Set aInputs,
        String aCopyProperty)
    {
        StringBuffer partialRef = StringBufferFactory.acquire(aPath.length());
        StringTokenizer st = new StringTokenizer(aPath, ".");
        String theClassName = aClassName;
        while (st.hasMoreTokens())
        {
            String theSegment = st.nextToken();
            // Always adds a leading ".", so partial references start with a dot whether or not
            // aPath does.
            partialRef.append(".").append(theSegment);
            DeclarativeReference myRef = PRNodeUtil.buildDeclarativeReference(theClassName, aPath, partialRef, theSegment);
            StringMap varDesData = new HashStringMap();
            varDesData.putString("designatedClass", myRef.mDesignatedClass);
            varDesData.putString("designatedProperty", myRef.mDesignatedProperty);
            varDesData.putString("designatedPropertyPath", myRef.mDesignatedClassPath);
            // Only the last segment carries propertyCopy, since hasMoreTokens is false only after
            // the final token.
            if (aCopyProperty != null && !st.hasMoreTokens()){
                varDesData.putString("propertyCopy", aCopyProperty);
            }
            aInputs.add(varDesData);
            ClassInfo ci = aThread.getDictionary().getClassInfo(theClassName);
            if (ci != null)
            {
                ImmutablePropertyInfo pi = ((ClassInfoImpl)ci).getImmutablePropertyInfo(theSegment, true);
                if (pi != null && (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList()))
                {
                    theClassName = pi.getEmbeddedPageClass();
                }
            }
        }
        StringBufferFactory.release(partialRef);
    }

    /**
     * Registers one flavor-1 designation with formulaRowIndex "0". Outputs come from .pyWillChange
     * and inputs from .pyDefaultExpression.pyWhenChange. aDefinedTargets is shared across calls
     * and holds target paths already claimed. Outputs are collected first, so a rule that later
     * fails on inputs or a blank default expression has still added its targets to
     * aDefinedTargets.
     */
    public static void processExpressionsRulePage(
        ClipboardPage aRulePage,
        DependencyNetwork aDepNet,
        Set aDefinedTargets,
        PRThread aThread)
    {
        String pageContext = aRulePage.getString("pyPageContext");
        String ruleKey = aRulePage.getString("pzInsKey");
        // With no pzInsKey, the key is taken from the database handle; if getHandle throws, it
        // stays empty.
        if (ruleKey.length() == 0)
        {
            try
            {
                ruleKey = aThread.getDatabase().getHandle(aRulePage);
            }
            catch (com.lanritec.belvarex.pub.database.DatabaseException ex)
            {
            }
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug(new StringBuffer().append("processExpressionsRulePage(): Processing rule key: ").append(ruleKey).toString());
        }
        Set outputs = new HashSet();
        ClipboardProperty willChangeProperty = aRulePage.getProperty(".pyWillChange");
        // Returns without logging here. False covers a target already claimed in aDefinedTargets,
        // which is only logged at debug level, and a missing property, which processChangeProperty
        // logs itself.
        if(!processChangeProperty(pageContext, willChangeProperty, outputs, aRulePage, aDefinedTargets, aThread, aDepNet))
        {
            return;
        }
        ClipboardProperty whenChangeProperty = aRulePage.getProperty(".pyDefaultExpression.pyWhenChange");
        Set inputs = new HashSet();
        // A failure collecting inputs leaves the rule out.
        if(!processChangeProperty(pageContext, whenChangeProperty, inputs, aRulePage, null, aThread, aDepNet))
        {
            oLog.error(new StringBuffer().append("Excluding invalid declarative rule from network: ").append(aRulePage.getString("pzInsKey")).toString());
            return;
        }
        if(aRulePage.getString(".pyDefaultExpression.pyExpression").length() == 0)
        {
            oLog.warn(new StringBuffer().append("processExpressionsRulePage(): Instance is missing default expression: ").append(ruleKey).toString());
            return;
        }
        ParameterPage settings = new ParameterPage();
        settings.putString("flavor", Integer.toString(1));
        settings.putString("ruleKey", ruleKey);
        settings.putString("formulaRowIndex", "0");
        settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
        settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
        settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
        settings.putString("className", aRulePage.getString("pyClassName"));
        if (!handleActivityKeys(1, settings, aRulePage))
        {
            oLog.error(new StringBuffer().append("processExpressionsRulePage(): Instance is missing generated activity key: ").append(ruleKey).toString());
            return;
        }
        // For flavor 1 the activity keys include pyTargetProperty and pyPageContext, so the same
        // class with a different target or context gets a different chaining key.
        settings.putString("chainingRuleKey", ((StringMap) settings.get("activityKeys")).toString());
        settings.putString("pageContext", pageContext);
        settings.putString("ruleEvaluationMethod", String.valueOf('n'));
        String chainingEvaluationModeString = aRulePage.getStringIfPresent("pyMode");
        // False for exactly the four pyMode values that processChangeProperty maps to a mode other
        // than 'i'; a missing or unrecognized pyMode keeps forward chaining on.
        boolean forwardChain = true;
        if (chainingEvaluationModeString != null &&
            (chainingEvaluationModeString.equals("MISSINGOREMPTY") ||
             chainingEvaluationModeString.equals("MISSING") ||
             chainingEvaluationModeString.equals("ALWAYS") ||
             chainingEvaluationModeString.equals("RULECOLLECTION"))){
            forwardChain = false;
        }
        settings.putString("forwardChain", forwardChain ? "true" : "false");
        settings.putString("targetProperty", aRulePage.getString("pyTargetProperty"));
        aDepNet.addChainingRuleDesignation(aThread, settings, inputs, outputs);
    }

    /**
     * Builds the activity keys from the rule page's own class name and pyClassName, and stores
     * them in aSettings under "activityKeys", where callers read them back. Flavor 1 adds
     * pyTargetProperty and pyPageContext, and flavor 2 adds pyPurpose. Any other flavor returns
     * false and stores nothing.
     */
    private static boolean handleActivityKeys(
        int aFlavor,
        ParameterPage aSettings,
        ClipboardPage aRulePage)
    {
        // Now build the activity key info
        StringMap activityKeys = new HashStringMap();
        activityKeys.putString("pxObjClass", aRulePage.getClassName());
        activityKeys.putString("pyClassName", aRulePage.getString("pyClassName"));
        if (aFlavor == 1)
        {
            activityKeys.putString("pyTargetProperty", aRulePage.getString("pyTargetProperty"));
            activityKeys.putString("pyPageContext", aRulePage.getString("pyPageContext"));
        }
        else if (aFlavor == 2)
        {
            activityKeys.putString("pyPurpose", aRulePage.getString("pyPurpose"));
        }
        else
        {
            return false;
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug(new StringBuffer().append("handleActivityKeys(): Using keys = ").append(activityKeys.toString()).toString());
        }
        aSettings.put("activityKeys", activityKeys);
        return true;
    }

    /**
     * A non-null aDefinedTargets means outputs are being collected: each property must exist in
     * the dictionary, and its path must not yet be claimed. Null means inputs are being collected.
     * Each element of the change property becomes a map; inputs get trackChanges and outputs get
     * the evaluation mode character. After the loop, referenced rules are examined, with the
     * result set passed in the input or output position to match.
     */
    private static boolean processChangeProperty(
        String aPageContextPath,
        ClipboardProperty aChangeProperty,
        Set aResultSet,
        ClipboardPage aRulePage,
        Set aDefinedTargets,
        PRThread aThread,
        DependencyNetwork aDepNet)
    {
        String ruleKey = aRulePage.getString("pzInsKey");
        if(aResultSet==null)
        {
            aResultSet = new HashSet();
        }
        // pyMode maps as follows: absent or unrecognized gives 'i', MISSINGOREMPTY gives 'e',
        // MISSING gives 'm', ALWAYS gives 'a', and RULECOLLECTION gives 'c'.
        char chainingEvaluationMode = 'i';
        String chainingEvaluationModeString = aRulePage.getStringIfPresent("pyMode");
        if (chainingEvaluationModeString == null)
        {
            chainingEvaluationMode = 'i';
        }
        else if (chainingEvaluationModeString.equals("MISSINGOREMPTY"))
        {
            chainingEvaluationMode = 'e';
        }
        else if (chainingEvaluationModeString.equals("MISSING"))
        {
            chainingEvaluationMode = 'm';
        }
        else if (chainingEvaluationModeString.equals("ALWAYS"))
        {
            chainingEvaluationMode = 'a';
        }
        else if (chainingEvaluationModeString.equals("RULECOLLECTION"))
        {
            chainingEvaluationMode = 'c';
        }
        else
        {
            chainingEvaluationMode = 'i';
        }
        Iterator whenChangeIterator = aChangeProperty.iterator();
        while(whenChangeIterator.hasNext())
        {
            ClipboardProperty whenChangeElement = (ClipboardProperty)whenChangeIterator.next();
            ClipboardPage changeDesignationPage = whenChangeElement.getPageValue();
            String designatedClass = changeDesignationPage.getString("pyDesignatedClass");
            String designatedProperty = changeDesignationPage.getString("pyDesignatedProperty");
            String designatedPropertyPath = changeDesignationPage.getString("pyDesignatedClassPath");
            String sUnmodifiedPath = changeDesignationPage.getString("pyUnmodifiedPath");
            String fullDesignatedPropertyPath = changeDesignationPage.getString("pyFullDesignatedClassPath");
            if (oLog.isDebugEnabled())
            {
                oLog.debug(new StringBuffer().append("Read var des:  ").append(designatedClass).append(".").append(designatedProperty).toString());
            }

            if(aDefinedTargets!=null)
            {
                if (aThread.getDictionary().getImmutablePropertyInfo(designatedClass, designatedProperty) == null)
                {
                    oLog.error(new StringBuffer().append(aThread.getRequestor().getDiagID()).append(" Property not found: ").append(designatedClass).append(".").append(designatedProperty).toString());
                    oLog.error(new StringBuffer().append(aThread.getRequestor().getDiagID()).append(" Error processing target definition; excluding rule from expression network: ").append(ruleKey).toString());
                    return false;
                }
                // The first call to claim a path wins. Paths claimed by earlier elements of this
                // same loop stay in aDefinedTargets when a later element makes the method return
                // false.
                if(aDefinedTargets.contains(designatedPropertyPath))
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug(new StringBuffer().append("This output var des already defined by child class:  ").append(designatedPropertyPath).toString());
                    }
                    return false;
                }
                aDefinedTargets.add(designatedPropertyPath);
            }

            StringMap varDesData = new HashStringMap();
            varDesData.putString("designatedClass", designatedClass);
            varDesData.putString("designatedProperty", designatedProperty);
            varDesData.putString("designatedPropertyPath", designatedPropertyPath);
            varDesData.putString("fullDesignatedPropertyPath", fullDesignatedPropertyPath);
            varDesData.putString("unmodifiedPath", sUnmodifiedPath);

            // For inputs only mode 'i' tracks changes; outputs instead carry the mode character
            // for the network to use.
            if (aDefinedTargets == null) // Defining inputs
            {
                if(chainingEvaluationMode == 'i')
                {
                    varDesData.putString("trackChanges", "true");
                }
                else
                {
                    varDesData.putString("trackChanges", "false");
                }
            }
            else  // Defining Outputs
            {
                varDesData.putString("chainingEvaluationMode", String.valueOf(chainingEvaluationMode));
            }

            aResultSet.add(varDesData);
        }
        boolean result = true;
        if(aDefinedTargets!=null)
        {
            result = examineRuleReferences(aPageContextPath, aRulePage, aThread, aDepNet, null, aResultSet, chainingEvaluationMode);
        }
        else
        {
            result = examineRuleReferences(aPageContextPath, aRulePage, aThread, aDepNet, aResultSet, null, chainingEvaluationMode);
        }
        return result;
    }

    /**
     * Starts reference examination with an empty strand of rule keys for loop detection.
     */
    static boolean examineRuleReferences(
        String aPageContextPath,
        ClipboardPage aRulePage,
        PRThread aThread,
        DependencyNetwork aDepNet,
        Set aInputSet,
        Set aOutputSet,
        char aChainingEvaluationMode)
    {
        return examineRuleReferences(aPageContextPath, new ArrayList(), aRulePage, aThread, aDepNet, aInputSet, aOutputSet, aChainingEvaluationMode);
    }

    /**
     * Returns true when the page has no pxRuleReferences. References to Rule-Obj-Class and
     * Rule-Obj-Activity are ignored, as are classes with no entry in
     * DictionaryName.oDeclarativeKeyNames. Each remaining reference is resolved for inputs or
     * outputs; the first failure returns false and stops the loop. It is then recorded against the
     * network's top-level class, with the flavor of the referencing rule.
     */
    static boolean examineRuleReferences(
        String aPageContextPath,
        List aNodeStrand,
        ClipboardPage aRulePage,
        PRThread aThread,
        DependencyNetwork aDepNet,
        Set aInputSet,
        Set aOutputSet,
        char aChainingEvaluationMode)
    {
        String ruleType = aRulePage.getClassName();
        ClipboardProperty refProp = aRulePage.getIfPresent("pxRuleReferences");
        if (refProp == null)
        {
            return true;
        }
        Iterator refIter = refProp.iterator();
        while(refIter.hasNext())
        {
            ClipboardPage refPage = ((ClipboardProperty)refIter.next()).getPageValue();
            String objClass = refPage.getString("pxRuleObjClass");
            if(!objClass.equalsIgnoreCase("Rule-Obj-Class") && !objClass.equalsIgnoreCase("Rule-Obj-Activity"))
            {
                StringMap referenceKeys = new HashStringMap();
                referenceKeys.putString("pxObjClass", objClass);
                referenceKeys.putString("pyClassName", refPage.getString("pxRuleClassName"));
                String keyName = DictionaryName.oDeclarativeKeyNames.getString(objClass);
                if (keyName != null)
                {
                    referenceKeys.putString(keyName, refPage.getString("pxRuleFamilyName"));
                    if (!collectIOFromRuleReference(aPageContextPath, aNodeStrand, aRulePage, referenceKeys, aThread, aDepNet, aInputSet, aOutputSet, aChainingEvaluationMode)){
                        return false;
                    }
                    // With true, the key is built from the pxRule* properties in the same
                    // "[objClass class.family]" form as getKey, so a set created from refPage
                    // matches the key it is stored under.
                    String key = DeclarativeRuleReferenceSet.createKey(refPage, aThread, true);
                    DeclarativeRuleReferenceSet drr = InferenceEngine.getRuleReference(key);
                    if (drr == null)
                    {
                        drr = new DeclarativeRuleReferenceSet(refPage);
                    }
                    // Rule types map to flavors: Expressions 1, Constraints 2, Index 3, OnChange 4
                    // and Trigger 5. Other rule types have their references followed but not
                    // recorded.
                    int flavor = 0;
                    boolean track = true;
                    if (ruleType.equals("Rule-Declare-Expressions"))
                    {
                        flavor = 1;
                    }
                    else if (ruleType.equals("Rule-Declare-Constraints"))
                    {
                        flavor = 2;
                    }
                    else if (ruleType.equals("Rule-Declare-Trigger"))
                    {
                        flavor = 5;
                    }
                    else if (ruleType.equals("Rule-Declare-OnChange"))
                    {
                        flavor = 4;
                    }
                    else if (ruleType.equals("Rule-Declare-Index"))
                    {
                        flavor = 3;
                    }
                    else
                    {
                        track = false;
                    }
                    if (track)
                    {
                        drr.addReference(flavor, aDepNet.getTopLevelClass());
                        InferenceEngine.putRuleReference(key, drr);
                    }
                }
            }
        }
        return true;
    }

    /**
     * A Rule-Obj-Property reference adds nothing and returns true. Otherwise every circumstance
     * version of the referenced rule is opened. A DatabaseException becomes an unchecked
     * PRRuntimeException, and a null or empty result returns false. Each version whose
     * pyRuleAvailable is not No, Blocked or Withdrawn (case ignored) is checked for loops and
     * examined recursively. Its pyWhenChange is then added to the inputs, or its pyWillChange to
     * the outputs. Inputs take precedence when both sets are given.
     */
    private static boolean collectIOFromRuleReference(
        String aPageContextPath,
        List aNodeStrand,
        ClipboardPage aRulePage,
        StringMap aReferenceKeys,
        PRThread aThread,
        DependencyNetwork aDepNet,
        Set aInputSet,
        Set aOutputSet,
        char aChainingEvaluationMode)
    {
        if (aReferenceKeys.getString("pxObjClass").equals("Rule-Obj-Property"))
        {
            return true;
        }
        Map resultMap = null;
        try
        {
            resultMap = aThread.getDatabase().openForAllCircumstanceVals(aReferenceKeys, new RuleResolutionInformation());
        }
        catch(DatabaseException de)
        {
            throw new PRRuntimeException(new StringBuffer().append("collectIOFromRuleReference(): Unable to find rule called by ").append(aRulePage.getString("pzInsKey")).append("; ").append(aReferenceKeys.toString()).append(" not found.").toString(), de);

        }
        if(resultMap == null || resultMap.size() == 0)
        {
            oLog.error(new StringBuffer().append("collectIOFromRuleReference(): Unable to find rule called by ").append(aRulePage.getString("pzInsKey")).toString());
            return false;
        }
        // Loop over all rule versions that match the circumstances

        Collection results = resultMap.values();
        Iterator resultIterator = results.iterator();
        while(resultIterator.hasNext())
        {
            CircumstanceResult circumstanceResult = (CircumstanceResult)resultIterator.next();
            if(circumstanceResult == null)
            {
                continue;
            }
            ClipboardPage calledRulePage = circumstanceResult.getVersion();
            String availability = calledRulePage.getString("pyRuleAvailable");
            if(!availability.equalsIgnoreCase("No") && !availability.equalsIgnoreCase("Blocked") && !availability.equalsIgnoreCase("Withdrawn"))
            {
                String ruleKey = calledRulePage.getString("pzInsKey");
                // A key already in the strand means the called rule is reached again through its
                // own ancestors. For example, strand [A] meeting A again logs "DeclarativeLoop"
                // with [A, A] and fails the rule.
                if (aNodeStrand.contains(ruleKey))
                {
                    aNodeStrand.add(ruleKey);
                    String message = new StringBuffer().append("DeclarativeLoop\t").append(ruleKey).append("\t").append(aNodeStrand.toString()).toString();
                    oLog.error(new StringBuffer().append("Error processing declarative rule '").append(aRulePage.getString("pzInsKey")).append("': ").append(ProcessingStatusImpl.getRuleMessage(message, aThread.getDatabase())).toString());
                    return false;
                }
                aNodeStrand.add(ruleKey);
                // Each recursion gets its own copy of the strand, and the key is then taken off the
                // caller's list, so sibling references do not see each other's keys and only a true
                // ancestor repeat counts as a loop.
                List currentStrand = new ArrayList(aNodeStrand);
                aNodeStrand.remove(aNodeStrand.size() - 1);
                if (!examineRuleReferences(aPageContextPath, currentStrand, calledRulePage, aThread, aDepNet, aInputSet, aOutputSet, aChainingEvaluationMode)){
                    return false;
                }
                if(aInputSet != null)
                {
                    if(calledRulePage.containsKey("pyWhenChange"))
                    {
                        ClipboardProperty whenChangeProp = calledRulePage.getProperty("pyWhenChange");
                        Iterator whenChangeIter = whenChangeProp.iterator();
                        while(whenChangeIter.hasNext())
                        {
                            ClipboardPage whenChange = ((ClipboardProperty)whenChangeIter.next()).getPageValue();
                            StringMap varDesData = new HashStringMap();
                            varDesData.putString("designatedClass", whenChange.getString("pyDesignatedClass"));
                            varDesData.putString("designatedProperty", whenChange.getString("pyDesignatedProperty"));
                            String fullClassPath = whenChange.getString("pyDesignatedClassPath");
                            // When pyAddPageContext is absent, the page context is always
                            // prefixed; when present, it is prefixed only if true.
                            ClipboardProperty addPc = whenChange.getIfPresent("pyAddPageContext");
                            if (addPc != null)
                            {
                                if (addPc.toBoolean())
                                {
                                    fullClassPath = new StringBuffer().append(aPageContextPath).append(fullClassPath).toString();
                                }
                            }
                            else
                            {
                                fullClassPath = new StringBuffer().append(aPageContextPath).append(fullClassPath).toString();
                            }
                            varDesData.putString("designatedPropertyPath", fullClassPath);
                            // Tracking follows the evaluation mode of the rule being processed,
                            // not that of the called rule.
                            if(aChainingEvaluationMode == 'i')
                            {
                                varDesData.putString("trackChanges", "true");
                            }
                            else
                            {
                                varDesData.putString("trackChanges", "false");
                            }
                            aInputSet.add(varDesData);
                        }
                    }
                }
                else
                {
                    if(aOutputSet != null)
                    {
                        if(calledRulePage.containsKey("pyWillChange"))
                        {
                            ClipboardProperty whenChangeProp = calledRulePage.getProperty("pyWillChange");
                            Iterator whenChangeIter = whenChangeProp.iterator();
                            while(whenChangeIter.hasNext())
                            {
                                ClipboardPage whenChange = ((ClipboardProperty)whenChangeIter.next()).getPageValue();
                                StringMap varDesData = new HashStringMap();
                                varDesData.putString("designatedClass", whenChange.getString("pyDesignatedClass"));
                                varDesData.putString("designatedProperty", whenChange.getString("pyDesignatedProperty"));
                                // Output paths always get the page context prefix; there is no
                                // pyAddPageContext check here.
                                varDesData.putString("designatedPropertyPath", new StringBuffer().append(aPageContextPath).append(whenChange.getString("pyDesignatedClassPath")).toString());
                                aOutputSet.add(varDesData);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Records, for one referenced rule, which declarative flavors and top-level classes refer to
     * it. Instances are shared through InferenceEngine under the key from createKey. mReferences
     * is a synchronized set. Association does not override equals, so each addReference adds a new
     * element, even for a flavor and class already present.
     */
    static class DeclarativeRuleReferenceSet
    {
        private final String mRuleObjClass;
        private final String mRuleClassName;
        private final String mRuleFamilyName;
        private final String mStringRepresentation;
        private final Set mReferences = Collections.synchronizedSet(new HashSet());

        public static class Association
        {
            private final int mFlavor;
            private final String mClassName;
            Association(int aFlavor, String aClassName)
            {
                mFlavor = aFlavor;
                mClassName = aClassName;
            }
            public String getClassName()
            {
                return mClassName;
            }
            public int getFlavor()
            {
                return mFlavor;
            }
        }

        /**
         * Takes the three pxRule* properties and precomputes the "[objClass class.family]" string
         * returned by getKey.
         */
        public DeclarativeRuleReferenceSet(StringMap aRefPage)
        {
            mRuleObjClass = aRefPage.getString("pxRuleObjClass");
            mRuleClassName = aRefPage.getString("pxRuleClassName");
            mRuleFamilyName = aRefPage.getString("pxRuleFamilyName");
            mStringRepresentation = StringUtils.concat(0, "[", mRuleObjClass, " ", mRuleClassName, ".", mRuleFamilyName, "]");
        }
        public String getKey()
        {
            return mStringRepresentation;
        }
        /**
         * With aUseRuleReferenceProperties true, the key uses the pxRule* properties of a
         * reference page. Otherwise it uses pxObjClass, pyClassName and the family name from the
         * thread's public API, throwing InvalidParameterException when that API is null. The
         * pooled buffer is exchanged for the resulting string.
         */
        public static String createKey(StringMap aRefPage, PRThread aThread, boolean aUseRuleReferenceProperties)
        {
            StringBuffer key = StringBufferFactory.acquire(1024);
            key.append("[");
            if (aUseRuleReferenceProperties)
            {
                key.append(aRefPage.getString("pxRuleObjClass"));
                key.append(" ");
                key.append(aRefPage.getString("pxRuleClassName"));
                key.append(".");
                key.append(aRefPage.getString("pxRuleFamilyName"));
            }
            else
            {
                PegaAPI pega = (PegaAPI)aThread.getPublicAPI();
                if(pega == null)
                {
                    throw new InvalidParameterException("constructor requires PublicAPI object");
                }
                key.append(aRefPage.getString("pxObjClass"));
                key.append(" ");
                key.append(aRefPage.getString("pyClassName"));
                key.append(".");
                key.append(pega.getFamilyName(aRefPage));
            }
            key.append("]");
            return StringBufferFactory.exchangeForString(key);
        }
        public void addReference(int aFlavor, String aClassName)
        {
            mReferences.add(new Association(aFlavor, aClassName));
        }
        /**
         * Returns a copy, so callers can iterate over it while other threads keep adding
         * references to the synchronized set.
         */
        public Set getReferences()
        {
            return new HashSet(mReferences);
        }
    }
}
