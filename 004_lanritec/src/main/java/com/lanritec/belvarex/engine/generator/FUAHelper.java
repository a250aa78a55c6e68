package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.translator.TranslatorContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * A helper object to wrangle FUAs
 */
public class FUAHelper
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software";
    public static final String VERSION = ModuleVersion.register("$Id: FUAHelper.java,v 1.30 2007/02/07 19:23:40 devuser Exp $");

    /**
     * The logger's class is resolved by name through classForName and cached in generatorClass,
     * which must be assigned before this initializer runs or is set by it here.
     */
    private static final LogHelper oLog = new LogHelper(FUAHelper.generatorClass == null ? FUAHelper.generatorClass = FUAHelper.classForName("com.lanritec.belvarex.engine.generator.FUAHelper") : FUAHelper.generatorClass);

    static Class generatorClass;

    /**
     * Quotes the given string.
     * @param aInputStr may be <code>null</code> or an empty-string.
     * @return the quoted input.
     */
    protected static final String quote(String aInputStr) {
        return StringUtils.quote(aInputStr);
    } // quote()



    /**
     * Unquotes the given string.
     * @param aInputStr may be <code>null</code> or an empty-string.
     * @return string without the surrounding double quotes
     */
    protected static final String unquote(String aInputStr) {
        return StringUtils.unquote(aInputStr);
    } // unquote()

    /**
     * Checks whether the when to be put in the buffer actually does exist.
     * @param aFUA the assembler to annotate.
     * @param aStepPPageClass from step page
     * @param aPPageClass from parent page, if step page class is null
     * @param aWhenName name of the when that is checked
     * @return true if the when exists, false if it is missing.
     * @param aWhenRef property to flag errors
     */
    public static final boolean checkWhenInstance(
        FirstUseAssembler aFUA,
        String aStepPPageClass,
        String aPPageClass,
        String aWhenName,
        ClipboardProperty aWhenRef) {
        String classToCheck = null;
        boolean bStatus = true;
        // The step page class wins whenever it is non-empty; the parent page class is consulted
        // only when the step class is null or empty.
        if (aStepPPageClass != null && aStepPPageClass.length() > 0) {
            // A class beginning with '$' is not a literal class name, so classToCheck stays null
            // and no check or message is made.
            if (aStepPPageClass.charAt(0) != '$') {
                classToCheck = aStepPPageClass;
            }
        } else if (aPPageClass != null && aPPageClass.length() > 0) {
            if (aPPageClass.charAt(0) != '$') {
                classToCheck = aPPageClass;
            }
        }
        // When neither class is usable the method returns true without any lookup.
        if (classToCheck != null) {
            ClipboardPage whenPage = null;

            StringMap params = new HashStringMap();
            try {
                params.putString("pxObjClass", "Rule-Obj-When");
                params.putString("pyClassName", classToCheck);
                params.putString("pyBlockName", aWhenName);
                // A DatabaseException on this lookup is logged at debug level and treated like a
                // missing rule, so the method goes on to flag the reference rather than throwing.
                whenPage = aFUA.openRule(params, false);
            } catch (DatabaseException dbEx) {
                oLog.debug("unable to validate when in checkWhenInstance via openRuleCall", dbEx);
            }
            if (whenPage == null) {
                StringBuffer errMessage = StringBufferFactory.acquire(128);
                // Only while editing is the lookup repeated with openRule(params, true), so that a
                // rule reachable through the normal ruleset list can be told apart from one that
                // does not exist.
                if (aFUA.isEditing()) {
                    try {
                        whenPage = aFUA.openRule(params, true);
                    } catch (DatabaseException dbEx) {
                        oLog.debug("unable to validate when in checkWhenInstance via openRuleCall using normal ruleset list", dbEx);
                    }
                    if (whenPage != null) {
                        errMessage.append("Validate-ReferencesWrongRuleset")
                            .append('\t')
                            .append(classToCheck)
                            .append('.')
                            .append(aWhenName)
                            .append('\t')
                            .append("(found when ")
                            .append(whenPage.getStringIfPresent("pyClassName"))
                            .append('.')
                            .append(whenPage.getStringIfPresent("pyBlockName"))
                            .append(" in ")
                            .append(whenPage.getStringIfPresent("pyRuleSet"))
                            .append(':')
                            .append(whenPage.getStringIfPresent("pyRuleSetVersion"))
                            .append(")");
                    }
                } 
                // An empty buffer here means either the assembler is not editing or the second
                // lookup found nothing; in both cases the reference is reported as missing.
                if (errMessage.length() == 0) {
                    errMessage.append("InvalidParameter")
                        .append('\t')
                        .append("Rule-Obj-When instance not found: ")
                        .append(classToCheck)
                        .append('.')
                        .append(aWhenName)
                        .append('\t')
                        .append("When name")
                        .append('\t')
                        .append("the Assembler");
                    bStatus = false;
                }
                // Both outcomes are reported: a rule found only through the full ruleset list is
                // still flagged, but bStatus stays true, so only a rule not found at all makes the
                // method return false.
                aWhenRef.addMessage(errMessage.substring(0, errMessage.length()));
                // The same message is written into the generated source as a block comment, so a
                // failed check is visible in the assembled code as well as on the property.
                aFUA.addCode(new StringBuffer().append("/* ").append(errMessage).append(" */\n").toString());
                // The buffer came from StringBufferFactory and is handed back only after its last
                // use in the line above.
                StringBufferFactory.release(errMessage);
            }
        }
        return bStatus;
    } // checkWhenInstance()

    /**
     * Checks whether the model to be put in the buffer actually does exist.
     * @param aFUA the assembler to annotate.
     * @param aStepPPageClass from step page
     * @param aPPageClass from parent page, if step page class is null
     * @param aModelName name of the model that is checked
     * @param aModelRef property to flag the error at
     * @return true if the model exists, false if it is missing.
     */
    public static final boolean checkModelInstance(
        FirstUseAssembler aFUA,
        String aStepPPageClass,
        String aPPageClass,
        String aModelName,
        ClipboardProperty aModelRef) {
        String classToCheck = null;
        boolean bStatus = true;
        if (aStepPPageClass != null && aStepPPageClass.length() > 0) {
            if (aStepPPageClass.charAt(0) != '$') {
                classToCheck = aStepPPageClass;
            }
        } else if (aPPageClass != null && aPPageClass.length() > 0) {
            if (aPPageClass.charAt(0) != '$') {
                classToCheck = aPPageClass;
            }
        }
        if (classToCheck != null) {
            ClipboardPage modelPage = null;

            StringMap params = new HashStringMap();
            try {
                params.putString("pxObjClass", "Rule-Obj-Model");
                params.putString("pyClassName", classToCheck);
                params.putString("pyModelName", aModelName);
                modelPage = aFUA.openRule(params, false);
            } catch (DatabaseException dbEx) {
                oLog.debug("unable to validate model in checkModelInstance via openRuleCall", dbEx);
            }
            if (modelPage == null) {
                StringBuffer errMessage = StringBufferFactory.acquire(128);
                // Same as for whens: outside editing, a missing model is always reported as not
                // found.
                if (aFUA.isEditing()) {
                    try {
                        modelPage = aFUA.openRule(params, true);
                    } catch (DatabaseException dbEx) {
                        oLog.debug("unable to validate model in checkModelInstance via openRuleCall using normal ruleset list", dbEx);
                    }
                    if (modelPage != null) {
                        errMessage.append("Validate-ReferencesWrongRuleset")
                            .append('\t')
                            .append(classToCheck)
                            .append('.')
                            .append(aModelName)
                            .append('\t')
                            .append("(found model ")
                            .append(modelPage.getStringIfPresent("pyClassName"))
                            .append('.')
                            .append(modelPage.getStringIfPresent("pyModelName"))
                            .append(" in ")
                            .append(modelPage.getStringIfPresent("pyRuleSet"))
                            .append(':')
                            .append(modelPage.getStringIfPresent("pyRuleSetVersion"))
                            .append(")");
                    }
                } 
                if (errMessage.length() == 0) {
                    errMessage.append("InvalidParameter")
                        .append('\t')
                        .append("Rule-Obj-Model instance not found: ")
                        .append(classToCheck)
                        .append('.')
                        .append(aModelName)
                        .append('\t')
                        .append("Model name")
                        .append('\t')
                        .append("the Assembler");
                    bStatus = false;
                }
                // A model found only in another ruleset still gets this message, yet bStatus
                // remains true.
                aModelRef.addMessage(errMessage.substring(0, errMessage.length()));
                aFUA.addCode(new StringBuffer().append("/* ").append(errMessage).append(" */\n").toString());
                StringBufferFactory.release(errMessage);
            }
        }
        return bStatus;
    } // checkModelInstance()

    /**
     *  Checks that the function exists and adds error to context if not.
     *  @param aContext the TranslatorContext
     *  @param aFunctionName function being checked
     *  @param aLibraryName name of the library for the function
     */
    public static final void checkFunctionInstance(
        TranslatorContext aContext,
        String aFunctionName,
        String aLibraryName)
    {
        // A null function or library name skips the check, so nothing is reported for it.
        if (aFunctionName == null || aLibraryName == null) {
            return;
        }

        ClipboardPage funcPage = null;

        StringMap params = new HashStringMap();
        FirstUseAssembler aFUA = aContext.getFUA();
        try {
            params.putString("pxObjClass", "Rule-Utility-Function");
            params.putString("pyLibraryName", aLibraryName);
            params.putString("pyFunctionName", aFunctionName);
            funcPage = aFUA.openRule(params, false);
        } catch (DatabaseException dbEx) {
            oLog.debug("unable to validate R-U-Function in checkFunctionInstance via openRuleCall", dbEx);
        }
        if (funcPage == null) {
            StringBuffer errMessage = StringBufferFactory.acquire(128);
            if (aFUA.isEditing()) {
                try {
                    funcPage = aFUA.openRule(params, true);
                } catch (DatabaseException dbEx) {
                    oLog.debug("unable to validate R-U-Function in checkFunctionInstance via openRuleCall using normal ruleset list", dbEx);
                }
                if (funcPage != null) {
                    errMessage.append("Validate-ReferencesWrongRuleset")
                        .append('\t')
                        .append(aLibraryName)
                        .append('.')
                        .append(aFunctionName)
                        .append('\t')
                        .append("(found Rule-Utility-Function ")
                        .append(funcPage.getStringIfPresent("pyLibraryName"))
                        .append('.')
                        .append(funcPage.getStringIfPresent("pyFunctionName"))
                        .append(" in ")
                        .append(funcPage.getStringIfPresent("pyRuleSet"))
                        .append(':')
                        .append(funcPage.getStringIfPresent("pyRuleSetVersion"))
                        .append(")");
                }
            }
            // Unlike the when and model checks, a function that cannot be found at all adds no
            // error; only one found through the full ruleset list while editing is reported.
            if (errMessage.length() > 0) {
                aContext.addError(errMessage.substring(0, errMessage.length()));
                // The buffer is released only inside this branch, so an empty buffer is not handed
                // back to StringBufferFactory.
                StringBufferFactory.release(errMessage);
            }
        }
    }


    /**
     * Checks that the step page is not one of the reserved page names. If it is, adds a message to the step page property.
     * @param aContext ActivityAssemblerContext
     * @return true if the step page name is reserved; false otherwise
     */
    protected static boolean checkAndFlagReservedStepPageNames(ActivityAssemblerContext aContext) {
        String stepPage = aContext.mCurrentStepContext.mStepPageName;
        String mStepMethod = aContext.mCurrentStepContext.mStepMethodName;

        boolean isInvalidName = false;
        // Null or blank step page names are not checked and are never counted as reserved.
        if (stepPage != null && stepPage.trim().length() != 0) {
            if (PropertyReference.reservedPageName(stepPage)) {
                StringBuffer errorMessageBuffer = StringBufferFactory.acquire(256);
                errorMessageBuffer.append("FUAInstance-BadStepPageName").append("\t").append(mStepMethod).append("\t").append(stepPage);
                // exchangeForString turns the pooled buffer into the message text, so the buffer
                // is not released separately here.
                aContext.mCurrentStepContext.mStepPageProperty.addMessage(StringBufferFactory.exchangeForString(errorMessageBuffer));
                isInvalidName = true;
            }
        }
        return isInvalidName;
    }


    /**
     * Checks that the page name starts correctly.
     * @param aPageName PCore reference
     * @param aPropToFlagErrors property to flag errors (optionally null)
     * @return true if OK, false if the Page Name is invalid
     */
    protected static boolean validatePageName(String aPageName, ClipboardProperty aPropToFlagErrors) {
        boolean isValidPage = true;

        // For a reference like "Page.Prop" the top-level page is checked; if there is none, the
        // name is tried as an atomic reference.
        String topLevelPage = PropertyReference.getFirstPage(aPageName);
        if (topLevelPage == null || topLevelPage.length() == 0) {
            // Maybe it's just atomic and missing the page prefix, so check without the page prefix
            topLevelPage = PropertyReference.getNameIfAtomic(aPageName);
        }
        // If neither form yields a page name, the reference is accepted as valid.
        if (topLevelPage != null && topLevelPage.length() != 0) {
            if (!PropertyReference.validPageName(topLevelPage)) {
                // aPropToFlagErrors may be null; the method still returns false, just without
                // adding a message.
                if (aPropToFlagErrors != null) {
                    StringBuffer errorMessage = StringBufferFactory.acquire(128);
                    errorMessage.append("FUAManager-BadPageName").append("\t").append(topLevelPage)
                        .append("\t").append("Valid Page Names MUST start with a letter. The rest of the name can contain letters, numbers or underscore only.");
                    aPropToFlagErrors.addMessage(StringBufferFactory.exchangeForString(errorMessage));
                }
                isValidPage = false;
            }
        }
        return isValidPage;
    } // validatePageName


    /**
     * Checks that a (literal) class name refers to an existing class.
     * @param aFUA Assembler / Context
     * @param aProperty property to flag errors at
     * @param aClassName name of class to check
     * @return false only if literal and it does not exist
     */
    public static final boolean validateLiteralClassName(FirstUseAssembler aFUA, ClipboardProperty aProperty, String aClassName) {
        boolean isOK = true;
        if (aClassName != null && aClassName.length() != 0) {
            // Only double-quoted names are literals; unquoted names are references resolved
            // elsewhere and are accepted here.
            if (aClassName.charAt(0) == '"') {
                // "$NONE" and "$CLASS" are quoted but are not class names, so they are exempt from
                // the dictionary lookup; the comparison ignores case.
                if (!aClassName.equalsIgnoreCase("\"$NONE\"") && !aClassName.equalsIgnoreCase("\"$CLASS\"")) {
                    // is literal - check for existance
                    String lookupClass = StringUtils.unquote(aClassName);
                    // A quoted empty string unquotes to nothing and is accepted without a lookup.
                    if (lookupClass.length() > 0) {
                        Dictionary dict = aFUA.getDictionary();
                        ClassInfo ctigger = dict.getClassInfo(lookupClass);

                        // A class the dictionary knows only as undefined is treated the same as
                        // one it does not know at all.
                        if (ctigger == null || ctigger.isUndefined()) {
                            aProperty.addMessage(StringUtils.concat(0, "Database-BadClassDef\t", lookupClass));
                            isOK = false;
                        }
                    }
                }
            }
        }
        return isOK;
    }


    static Class classForName(String className) {
        Class rsltClass;
        try {
            rsltClass = Class.forName(className);
        } catch (ClassNotFoundException canfe) {
            // Failure to load the class is rethrown as NoClassDefFoundError, an Error, so static
            // initialization of this class fails rather than continuing with a null class.
            throw new NoClassDefFoundError(canfe.getMessage());
        } // try
        return rsltClass;
    }

} // FUAHelper
