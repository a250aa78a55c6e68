/*
 * Handles the reference tag, or its short form r, by inlining the JSP of the single HTML-property
 * rule that formats the referenced property. handleEmptyElementTag resolves the property through
 * JSPTagProcessor and takes the format from the tag or the dictionary. It then requires exactly
 * one matching rule in the database and has the processor inline it. The output is wrapped in a
 * scriptlet that activates the property and, in input mode, turns input mode on around it. It
 * returns false only after writing that output; counters and optional rule lists last until reset
 * and are logged by writeStatsToLog.
 */
package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ReferenceTagHandler
        implements ITagHandler {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: ReferenceTagHandler.java,v 1.7 2006/05/31 19:55:05 dev3 Exp $");
    static Class referenceTagHandlerClass;
    private static final LogHelper oLog =
            new LogHelper(referenceTagHandlerClass == null ? (referenceTagHandlerClass = classForName(
                    "com.lanritec.belvarex.engine.generator.jsp.ReferenceTagHandler")) : referenceTagHandlerClass);
    /**
     * Each attribute has a long and a short spelling; the long one wins when both appear, so
     * name="A" n="B" resolves to A.
     */
    private static final String ATTRIBUTE_NAME_LONG = "name";
    private static final String ATTRIBUTE_NAME_SHORT = "n";
    private static final String ATTRIBUTE_FORMAT_LONG = "format";
    private static final String ATTRIBUTE_FORMAT_SHORT = "f";
    private static final String ATTRIBUTE_MODE_LONG = "mode";
    private static final String ATTRIBUTE_MODE_SHORT = "m";
    private static final String MODE_DISPLAY = "display";
    private static final String MODE_INPUT = "input";
    private JSPTagProcessor mProcessor;
    private boolean mInlineHTMLProps;
    /**
     * Both lists are created together when stat collection is enabled and nulled together by
     * reset, so they are null or non-null as a pair.
     */
    private ArrayList mRulesIncluded;
    private ArrayList mWrongAPIRules;
    private int mTotalTags;
    private int mUnhandledDueToStyle;
    private int mTotalFailedDueToAPI;

    public ReferenceTagHandler(JSPTagProcessor aProcessor, boolean aEnableHTMLPropertyInlining) {
        mProcessor = null;
        mInlineHTMLProps = false;
        mRulesIncluded = null;
        mWrongAPIRules = null;
        mTotalTags = 0;
        mUnhandledDueToStyle = 0;
        mTotalFailedDueToAPI = 0;
        mProcessor = aProcessor;
        mInlineHTMLProps = aEnableHTMLPropertyInlining;
    }

    public String getName() {
        return "reference";
    }

    public String getShortName() {
        return "r";
    }

    /**
     * Reference tags with a body are not inlined; they are only counted as unhandled due to style.
     */
    public boolean handleStartTag(HashMap aAttributes)
            throws MalformedStreamException {
        mTotalTags++;
        mUnhandledDueToStyle++;
        return true;
    }

    public boolean handleEndTag(HashMap aAttributes)
            throws MalformedStreamException {
        return true;
    }

    public boolean handleEmptyElementTag(HashMap aAttributes)
            throws MalformedStreamException {
        if (aAttributes == null) {
            throw new MalformedStreamException("No attributes specified", mProcessor);
        }
        String sName = (String) aAttributes.get("name");
        if (sName == null) {
            sName = (String) aAttributes.get("n");
            if (sName == null) {
                throw new MalformedStreamException("No \"name\" attribute specified.", mProcessor);
            }
        }
        String sFormat = (String) aAttributes.get("format");
        if (sFormat == null) {
            sFormat = (String) aAttributes.get("f");
        }
        String sMode = (String) aAttributes.get("mode");
        if (sMode == null) {
            sMode = (String) aAttributes.get("m");
            if (sMode == null) {
                // Without mode or m the tag is treated as display.
                sMode = "display";
            }
        }
        mTotalTags++;
        Object objPropInfo[] = ObjectArrayFactory.acquire(3);
        mProcessor.resolveReference(sName, objPropInfo);
        ClassInfo ciPropDefinedOn = (ClassInfo) objPropInfo[0];
        String sPropertyName = (String) objPropInfo[1];
        ObjectArrayFactory.release(objPropInfo);
        if (sPropertyName == null && ciPropDefinedOn == null) {
            return true;
        }
        if (ciPropDefinedOn == null) {
            return true;
        }
        // Only defining class and property name are used; the base context slot is ignored and
        // null is passed here, before any inlining check, so information is recorded even with
        // inlining off.
        mProcessor.collectLightweightPropertyInfo(null, sName, ciPropDefinedOn, sPropertyName, false);
        if (!mInlineHTMLProps || !mProcessor.isInliningAllowed()) {
            return true;
        }
        if (mProcessor.isStatCollectionEnabled() && mRulesIncluded == null) {
            mRulesIncluded = new ArrayList();
            mWrongAPIRules = new ArrayList();
        }
        // Mode is matched case-insensitively: "Input" selects input mode, while a value such as
        // "edit" leaves the tag as written.
        sMode = sMode.toLowerCase();
        if (!sMode.equals("display") && !sMode.equals("input")) {
            return true;
        }
        boolean bIsModeInput = sMode.equals("input");
        // With no explicit format the dictionary's stream name is used, falling back to Default
        // when null or empty; a property with an overriding definition is then skipped, a check
        // not made when the tag names a format.
        if (sFormat == null) {
            sFormat = ((DictionaryImpl) mProcessor.getExecutable().getDictionary()).getStreamName(ciPropDefinedOn.getClassName(), sPropertyName);
            if (sFormat == null || sFormat.length() == 0) {
                sFormat = "Default";
            }
            if (((DictionaryImpl) mProcessor.getExecutable().getDictionary()).hasOverridingDefinition(ciPropDefinedOn,
                    sPropertyName)) {
                return true;
            }
        }
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-HTML-Property");
        hsmKeys.putString("pyStreamName", sFormat);
        ClipboardPage cpHTMLPropDef = null;
        try {
            RuleResolutionCandidates rrcResults = ((PegaDatabase) mProcessor.getExecutable().getThread().getDatabase()).openAllVersionsWithStats(hsmKeys);
            Collection colRules = rrcResults.getCandidates();
            // Inlining proceeds only with exactly one candidate; zero or several leave the tag,
            // and only then is the rule opened.
            if (colRules.size() == 0 || colRules.size() > 1) {
                return true;
            }

            cpHTMLPropDef = mProcessor.getExecutable().getDatabase().open(hsmKeys, true);
        } catch (DatabaseException dbEx) {
            oLog.error("Database Error while performing JSP inlining", dbEx);
            throw new MalformedStreamException("Database Error while performing JSP inlining", dbEx);
        }
        // The property is recorded as used before the JSP check, so it is noted even when the rule
        // cannot be inlined.
        mProcessor.notePropertyUsed(ciPropDefinedOn.getClassName(), sPropertyName);
        // A rule that is not a JSP rule counts as an API mismatch and its key is kept when stats
        // are collected.
        if (!JSPTagProcessor.isJSPRule(cpHTMLPropDef)) {
            mTotalFailedDueToAPI++;
            if (mWrongAPIRules != null) {
                mWrongAPIRules.add(cpHTMLPropDef.getString("pzInsKey"));
            }
            return true;
        }
        String sInlineOutput = null;
        try {
            sInlineOutput = mProcessor.inline(cpHTMLPropDef, ciPropDefinedOn);
        } catch (MalformedStreamException msEx) {
            oLog.error((new StringBuffer("Error while attempting to inline ")).append(cpHTMLPropDef.getString("pzInsKey")).append
                    (" in the stream for ").append(mProcessor.getRuleDefinition().getString("pzInsKey")).toString());
            return true;
        }
        if (mRulesIncluded != null) {
            mRulesIncluded.add(cpHTMLPropDef.getString("pzInsKey"));
        }
        mProcessor.mergePagesAndClasses(cpHTMLPropDef);
        mProcessor.noteInstanceUsed(cpHTMLPropDef);
        // Opens a braced block that saves the previously active property in a variable suffixed
        // with the current stream ID and activates the named property; for stream 3 the variable
        // is propPrevActive3.
        mProcessor.appendToStream((new StringBuffer("<% { ClipboardProperty propPrevActive")).append(mProcessor
                .getCurrentStreamID()).append(" = tools.putActive(tools.getPrimaryPage().getProperty(\"").append(sName)
                .append("\")); ").toString());
        // Input mode saves the previous mode in bPrevInputMode<id> and forces input mode on for
        // the inlined output.
        if (bIsModeInput) {
            mProcessor.appendToStream((new StringBuffer("boolean bPrevInputMode")).append(mProcessor.getCurrentStreamID()).append
                    (
                            " = tools.useModeInput(); ").toString());
            mProcessor.appendToStream("tools.setModeInput(true); ");
        }
        mProcessor.appendToStream("%>");
        mProcessor.appendDirectlyToStream(sInlineOutput);

        // ShowMe hooks are added only when the rule being generated is not Internal.
        if (!"Internal".equals(mProcessor.getRuleDefinition().getStringIfPresent("pyMethodStatus"))) {

            mProcessor.appendDirectlyToStream(ShowMe.oProperty.getInlinedShowMe(cpHTMLPropDef));
            mProcessor.appendDirectlyToStream(ShowMe.oDeclarative.getInlinedShowMe(cpHTMLPropDef));

        }
        // Undoes the setup in reverse order: input mode is restored first, then the previous
        // active property, and the last brace closes the block opened before the inlined output.
        mProcessor.appendToStream("<%");
        if (bIsModeInput) {
            mProcessor.appendToStream((new StringBuffer("tools.setModeInput(bPrevInputMode")).append(mProcessor
                    .getCurrentStreamID()).append("); ").toString());
        }
        mProcessor.appendToStream((new StringBuffer("tools.putActive(propPrevActive")).append(mProcessor.getCurrentStreamID())
                .append("); } %>").toString());
        return false;
    }

    public void reset() {
        mTotalTags = 0;
        mUnhandledDueToStyle = 0;
        mTotalFailedDueToAPI = 0;
        mRulesIncluded = null;
        mWrongAPIRules = null;
    }

    /**
     * Included rules print first, then mismatched ones, both under the Rules Inlined heading;
     * nothing is listed when the lists were never created.
     */
    public void writeStatsToLog() {
        oLog.infoForced("[pega:reference]");
        oLog.infoForced((new StringBuffer("\tInlining Enabled: ")).append(mInlineHTMLProps).toString());
        oLog.infoForced((new StringBuffer("\tTotal Tags: ")).append(mTotalTags).toString());
        oLog.infoForced((new StringBuffer("\tUnhandled Due To Style: ")).append(mUnhandledDueToStyle).toString());
        oLog.infoForced((new StringBuffer("\tInlining Failed Due To API Mismatch: ")).append(mTotalFailedDueToAPI).toString());
        oLog.infoForced("\tRules Inlined: ");
        if (mRulesIncluded != null) {
            for (int i = 0; i < mRulesIncluded.size(); i++) {
                oLog.infoForced((new StringBuffer("\t\t")).append((String) mRulesIncluded.get(i)).toString());
            }
        }
        if (mWrongAPIRules != null) {
            for (int i = 0; i < mWrongAPIRules.size(); i++) {
                oLog.infoForced((new StringBuffer("\t\t")).append((String) mWrongAPIRules.get(i)).toString());
            }
        }
    }

    /**
     * Converts ClassNotFoundException to NoClassDefFoundError so the static logger initializer can
     * call it.
     */
    static Class classForName(String aClassName) {
        try {
            return Class.forName(aClassName);
        } catch (ClassNotFoundException aException) {
            throw new NoClassDefFoundError(aException.getMessage());
        }
    }
}
