package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the engine's dictionary contract (EngineDictionary.I, implemented by DictionaryImpl) and
 * that of its static helpers (EngineDictionary.StaticI, implemented by DictionaryImpl.StaticHelper).
 */
public interface EngineDictionary
{
    /**
     * The engine's default dictionary, the one the data provider hands out
     * ({@code PRDataProvider.getEngineDictionary()}).
     */
    static I getInstance()
    {
        // Asks PREngineProvider for the data provider on every call instead of keeping it, so each
        // call follows whatever the provider currently returns.
        return com.lanritec.belvarex.common.PREngineProvider.getData().getEngineDictionary();
    }

    /** The dictionary's class-level operations, as the data provider implements them. */
    static StaticI getStaticCaller()
    {
        return com.lanritec.belvarex.common.PREngineProvider.getData().getEngineDictionaryStaticCaller();
    }

    /** A dictionary of its own for the ruleset context given. */
    static I getNewInstance(RulesetContext aContext)
    {
        // Unlike getInstance, this goes through StaticI and passes the ruleset context on, so the
        // result is built for that context.
        return getStaticCaller().getNewInstance(aContext);
    }

    interface I extends Dictionary
    {
        /**
         * The context the dictionary answers under; for a dictionary from getNewInstance it is the
         * one passed there.
         */
        RulesetContext getRulesetContext();

        ImmutablePropertyInfo getPropertyInfo(String aRootClass, String aReference);

        /**
         * Modes are char codes; getModeName turns one into its display name.
         */
        PropertyInfoAPI.I getDefaultInfoForMode(char aMode, String aModeSpecificInfo);

        PropertyInfoAPI.I getInfoUsingEntryCode(String aEntryCode);

        boolean validate(ClipboardProperty aProp);

        /**
         * The long form names the value to check and whether to consult the dictionary and avoid
         * auto-chaining; the short form takes only the property.
         */
        boolean validate(ClipboardProperty aProp, String aValue, boolean aUseDictionary, boolean aAvoidAutoChain);

        String getModeName(char aMode);

        /**
         * Two ways to reach a definition page: by class and property name, or from the clipboard
         * property itself.
         */
        ClipboardPage getPropertyDefinition(String aClassName, String aPropName);

        ClipboardPage getPropertyDefinition(ClipboardProperty aProperty);

        /**
         * Builds the instance key of the property's definition rule from the class and property
         * names.
         */
        String getInstanceKey(String aClassName, String aPropertyName);

        String getStreamName(ClipboardProperty aProperty);

        /** Whether the property of the class is defined as lightweight. */
        boolean isLightweight(String aClassName, String aPropertyName);

        /** The name of the function that compares values of the property of the class when sorting. */
        String getComparator(String aClassName, String aPropertyName);

        /** The key list of the property's association to one instance (its key properties and values). */
        String[] getAssocReferenceOneKeyList(String aClassName, String aPropertyName);

        String getStreamName(String aClassName, String aPropertyName);

        String getLabel(String aClassName, String aPropertyName);

        String getLabel(String aClassName);

        String getRuleSet(String aClassName, String aPropertyName);

        String getRuleSetVersion(String aClassName, String aPropertyName);

        String getOnInput(String aClassName, String aPropertyName);

        String getOnObjChange(String aClassName, String aPropertyName);

        String getExpectedSize(String aClassName, String aPropertyName);

        String getUpdateDateTime(String aClassName, String aPropertyName);

        String getFamilyName(String aClassName, String aPropertyName);

        boolean serializeJavaObject(ClipboardProperty aProperty);

        boolean isRetrieveEachPageSeperately(String aClassName, String aPropertyName);

        boolean assocUseKeyAtRuntime(String aClassName, String aPropertyName);

        /**
         * Two forms, by clipboard property or by class and property name, as for getStreamName.
         */
        String assocDeclareTemplateName(ClipboardProperty aProperty);

        String assocDeclareTemplateName(String aClassName, String aPropertyName);

        /**
         * The three IfAny methods give the association's data object keys, data transform and its
         * parameters, or nothing when none is defined.
         */
        Map getDataObjectKeysIfAny(String aClassName, String aPropertyName);

        String getDataTransformUsedIfAny(String aClassName, String aPropertyName);

        Map getDataTransformParamsIfAny(String aClassName, String aPropertyName);

        boolean assocUseReferenceKey(String aClassName, String aPropertyName);

        String getAssocReferenceKey(String aClassName, String aPropertyName);

        String[] getAssocReferenceManyKeyList(String aClassName, String aPropertyName);

        boolean hasClassApplet(String aClassName);

        String getMethodStatus(String aClassName);

        /**
         * Returns a String, not a boolean; the caller reads the answer from that text.
         */
        String isTransient(String aClassName, String aPropertyName);

        /**
         * @return true if more than one version of the given property definition is in force
         */
        boolean hasMultipleVersions(ClipboardPage aPropertyDefinition);

        /** The parameters of the property's HTML property rule, as its definition gives them. */
        HashMap getHTMLPropertyParams(ClipboardProperty aProperty);

        HashMap getHTMLPropertyParams(String aClassName, String aPropertyName);

        /** The class of the property's pages, as its definition under the class gives it. */
        String getPropertyClass(String aClassName, String aPropertyName);

        /** Whether a definition of the property stands in force for the class. */
        boolean isPropertyDefinitionPresent(String aClassName, String aPropertyName);

        /** Whether the property's values are localized (its definition's "use for localization"). */
        boolean getUseForLocalization(String aClassName, String aPropertyName);

        /** The class of the page the property is on. */
        String getParentClassNameForProperty(ClipboardProperty aProperty);

        /** The localized text of a value of the property, looked up through the property's table edit. */
        String getLocalizedText(String aStringValue, String aPropertyName, String aClassName, ClipboardPage aParentPage,
                                RuleDependencyInformation aDepInfo, boolean aPreserveReference, boolean aReturnEmptyForLocalisedString);
    }

    /**
     * Operations reached through getStaticCaller, which need no dictionary instance.
     */
    interface StaticI
    {
        /**
         * Finds a definition page by its instance key alone, without a class and property name.
         */
        ClipboardPage getPropertyDefinition(String aInsKey);

        /** The definition of the property as the ruleset list given sees it. */
        ClipboardPage getPropertyDefinition(com.lanritec.belvarex.exec.external.basic.RulesetList aRulesetList, ClipboardProperty aProperty);

        /**
         * Change notices: either the changed instance page, or an object class and class name
         * pair.
         */
        void noteChange(ClipboardPage aInstance);

        void noteChange(String aObjectClass, String aClassName);

        boolean isAnyPropertyReference(String aPropertyName);

        boolean isAnyPropertyAssoc(String aPropertyName);

        String getParentClassName(ClipboardProperty aProperty);

        String getDictionaryName(ClipboardProperty aProperty);

        /**
         * The names of the classes that define a property of the given name.
         */
        String[] getDefinedOnClasses(String propName);

        /**
         * Sets the entry code on the given property definition page.
         */
        void setEntryCodeWithoutSideEffects(ClipboardPage aPropDef);

        EngineDictionary.I getNewInstance(RulesetContext aContext);
    }
}
