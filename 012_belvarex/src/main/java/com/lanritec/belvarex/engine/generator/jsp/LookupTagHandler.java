/*
 * Handles the lookup tag during JSP generation by replacing an empty-element lookup with its
 * localized text when inlining is enabled and the lookup resolves completely. JSPTagProcessor
 * resolves the property reference, supplies the localized text and receives the generated output
 * through appendToStream. handleEmptyElementTag returns false only on paths that have appended
 * that output, and true everywhere else without writing anything. Counters and an optional list of
 * inlined lookups accumulate until reset and are reported by writeStatsToLog.
 */
package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.PositionalParameters;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LookupTagHandler
        implements ITagHandler {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: LookupTagHandler.java,v 1.4 2006/04/26 21:10:41 dev1 Exp $");
    /**
     * Caches the Class object handed to the logger; the static initializer fills it through
     * classForName the first time.
     */
    static Class lookupTagHandlerClass;
    private static final LogHelper oLog =
            new LogHelper(lookupTagHandlerClass == null ? (lookupTagHandlerClass = classForName(
                    "com.lanritec.belvarex.engine.generator.jsp.LookupTagHandler")) : lookupTagHandlerClass);
    private static final String ATTRIBUTE_PROPERTY = "property";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String ATTRIBUTE_CLASSNAME = "className";
    private static final String ATTRIBUTE_FORMAT_OUTPUT = "formatOutput";
    private JSPTagProcessor mProcessor;
    private boolean mInlineLookups;
    private int mTotalTags;
    private int mUnhandledTagsDueToStyle;
    private int mTotalSimplePropValue;
    private int mTotalConditionalPropValue;
    private int mTotalHTMLProperty;
    /**
     * Holds a "property value" string for each inlined lookup; stays null unless stat collection
     * is enabled, so a null list means nothing is recorded.
     */
    private ArrayList mFieldValueLookups;

    public LookupTagHandler(JSPTagProcessor aProcessor, boolean aEnableLookupInlining) {
        mInlineLookups = false;
        mTotalTags = 0;
        mUnhandledTagsDueToStyle = 0;
        mTotalSimplePropValue = 0;
        mTotalConditionalPropValue = 0;
        mTotalHTMLProperty = 0;
        mFieldValueLookups = null;
        mProcessor = aProcessor;
        mInlineLookups = aEnableLookupInlining;
    }

    public String getName() {
        return "lookup";
    }

    /**
     * Lookup has no abbreviated tag name, unlike the reference handler's "r".
     */
    public String getShortName() {
        return null;
    }

    /**
     * A lookup written with a body is never inlined; it is counted as a tag and as unhandled due
     * to style, and left as written.
     */
    public boolean handleStartTag(HashMap aAttributes)
            throws MalformedStreamException {
        mTotalTags++;
        mUnhandledTagsDueToStyle++;
        return true;
    }

    public boolean handleEndTag(HashMap aAttributes)
            throws MalformedStreamException {
        return true;
    }

    /**
     * Only property is required; a missing attribute map or property throws
     * MalformedStreamException carrying the processor's current tag and rule key.
     */
    public boolean handleEmptyElementTag(HashMap aAttributes)
            throws MalformedStreamException {
        if (aAttributes == null) {
            throw new MalformedStreamException("Lookup Tag lacks attributes", mProcessor);
        }
        String sProperty = (String) aAttributes.get("property");
        String sValue = (String) aAttributes.get("value");
        String sClassName = (String) aAttributes.get("className");
        String sFormatOutput = (String) aAttributes.get("formatOutput");
        Boolean bFormatOutput;
        if (sFormatOutput == null) {
            bFormatOutput = null;
        } else {
            // Boolean.valueOf returns the shared Boolean.TRUE for "true" in any letter case, so
            // the identity tests below match exactly those values.
            bFormatOutput = Boolean.valueOf(sFormatOutput);
        }
        if (sProperty == null) {
            throw new MalformedStreamException("The lookup tag requires a \"property\" attribute.", mProcessor);
        }
        mTotalTags++;
        // resolveReference fills the pooled three-slot array with defining class, property name
        // and base context, which are copied out before the array is released.
        Object objPropInfo[] = ObjectArrayFactory.acquire(3);
        mProcessor.resolveReference(sProperty, objPropInfo);
        ClassInfo ciPropDefinedOn = (ClassInfo) objPropInfo[0];
        String sPropertyName = (String) objPropInfo[1];
        ClassInfo ciBaseContext = (ClassInfo) objPropInfo[2];
        ObjectArrayFactory.release(objPropInfo);
        // An unresolved reference or a missing base context leaves the tag untouched and records
        // nothing.
        if (sPropertyName == null && ciPropDefinedOn == null) {
            return true;
        }
        if (ciPropDefinedOn == null) {
            return true;
        }
        if (ciBaseContext == null) {
            return true;
        }
        // Property information is recorded before the className and inlining checks, so tags that
        // are not inlined still contribute it.
        mProcessor.collectLightweightPropertyInfo(ciBaseContext, sProperty, ciPropDefinedOn, sPropertyName, true);
        if (sClassName != null) {
            return true;
        }
        if (!mInlineLookups || !mProcessor.isInliningAllowed()) {
            return true;
        }
        if (mProcessor.isStatCollectionEnabled() && mFieldValueLookups == null) {
            mFieldValueLookups = new ArrayList();
        }
        // With formatOutput="true" the lookup is only counted as HTML-property formatting and is
        // never inlined, with or without a value.
        if (sValue != null) {
            if (bFormatOutput != null && bFormatOutput == Boolean.TRUE) {
                mTotalHTMLProperty++;
                return true;
            }
            // On the primary context the tag is replaced outright by the localized text for the
            // bare property name, but only when text exists, contains no '{' and its dependency
            // information is complete.
            if (ciPropDefinedOn.equals(mProcessor.getPrimaryContext())) {
                RuleDependencyInformation rdiLookup = new RuleDependencyInformation();
                String sResult = mProcessor.getExecutable().getLocalizedTextForString(sPropertyName,
                        (new PositionalParameters("\\t")).extractPositionalParameters(sValue), rdiLookup);
                if (sResult == null || sResult.indexOf('{') != -1) {
                    return true;
                }
                if (!rdiLookup.isComplete()) {
                    return true;
                }
                if (mFieldValueLookups != null) {
                    mFieldValueLookups.add(StringUtils.concat(0, sProperty, " ", sValue));
                }
                mProcessor.noteInstanceUsed(rdiLookup);
                mTotalSimplePropValue++;
                mProcessor.appendToStream(sResult);
                return false;
            } else {
                // Other contexts need a reference with exactly one dot and a non-empty page name
                // known to the processor: "Order.Status" gives page Order, while "Status",
                // ".Status" or "A.B.C" leave the tag as written.
                int nFirstPropSep = sProperty.indexOf('.');
                int nLastPropSep = sProperty.lastIndexOf('.');
                if (nFirstPropSep == -1) {
                    return true;
                }
                if (nFirstPropSep == nLastPropSep) {
                    String sPageName = sProperty.substring(0, nFirstPropSep);
                    if (sPageName.length() == 0) {
                        return true;
                    }
                    String sDefinedClass = mProcessor.getClassForPageName(sPageName);
                    if (sDefinedClass == null) {
                        return true;
                    }
                    RuleDependencyInformation rdiLookup = new RuleDependencyInformation();
                    String sResult = mProcessor.getExecutable().getLocalizedTextForString(sProperty,
                            (new PositionalParameters("\\t")).extractPositionalParameters(sValue), rdiLookup);
                    if (sResult == null || sResult.indexOf('{') != -1 || !rdiLookup.isComplete()) {
                        return true;
                    }
                    if (mFieldValueLookups != null) {
                        mFieldValueLookups.add(StringUtils.concat(0, sProperty, " ", sValue));
                    }
                    mTotalConditionalPropValue++;
                    mProcessor.noteInstanceUsed(rdiLookup);
                    // Emits a runtime branch: if mInline_<page> is true the escaped text is
                    // written, otherwise the original tag runs; for page Order the scriptlet opens
                    // with if (mInline_Order).
                    mProcessor.appendToStream(StringUtils.concat(0, "<% if (mInline_", sPageName, ") { out.write(\""));
                    mProcessor.appendToStream(StringUtils.escapeIntoJavaString(sResult));
                    mProcessor.appendToStream("\"); } else { %>");
                    mProcessor.appendToStream(mProcessor.getCurrentTag());
                    mProcessor.appendToStream("<%} %>");
                    mProcessor.requirePage(sPageName, sDefinedClass);
                    return false;
                }
            }
        } else {
            if (bFormatOutput != null && bFormatOutput == Boolean.TRUE) {
                mTotalHTMLProperty++;
            }
            return true;
        }
        return true;
    }

    /**
     * Clears counters and drops the list, which is recreated on the next inlined lookup if stats
     * are enabled; processor and inlining flag are kept.
     */
    public void reset() {
        mTotalTags = 0;
        mTotalConditionalPropValue = 0;
        mTotalSimplePropValue = 0;
        mTotalHTMLProperty = 0;
        mUnhandledTagsDueToStyle = 0;
        mFieldValueLookups = null;
    }

    public void writeStatsToLog() {
        oLog.infoForced("[pega:lookup]");
        oLog.infoForced((new StringBuffer("\tInlining Enabled: ")).append(mInlineLookups).toString());
        oLog.infoForced((new StringBuffer("\tUnhandled Due To Style: ")).append(mUnhandledTagsDueToStyle).toString());
        oLog.infoForced(
                (new StringBuffer("\tSpecify HTML-Property Formatting: ")).append(mTotalHTMLProperty).toString());
        oLog.infoForced((new StringBuffer("\tDirectly Inlined: ")).append(mTotalSimplePropValue).toString());
        oLog.infoForced((new StringBuffer("\tConditionally Inlined: ")).append(mTotalConditionalPropValue).toString());
        oLog.infoForced("\tLookups Inlined:");
        if (mFieldValueLookups != null) {
            for (int i = 0; i < mFieldValueLookups.size(); i++) {
                oLog.infoForced((new StringBuffer("\t\t")).append((String) mFieldValueLookups.get(i)).toString());
            }
        }
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the static logger initializer needs
     * no checked-exception handling.
     */
    static Class classForName(String aClassName) {
        try {
            return Class.forName(aClassName);
        } catch (ClassNotFoundException aException) {
            throw new NoClassDefFoundError(aException.getMessage());
        }
    }
}
