/*
 * Defines four fixed ShowMe kinds (insert, property, declarative and field value). Each kind
 * supplies a key page naming the stream to render, a runtime enable check, a generator-time
 * condition string and a test for whether a given include should get ShowMe output. The shared
 * base class turns a target rule into a parameter page of "target…" values. It renders the stream
 * either directly through doShowMe or by emitting JSP code through getInlinedShowMe that does the
 * same work when the page runs. Both paths switch all four ShowMe flags off around the stream
 * build and restore their previous values afterwards.
 */
package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.StreamBuilderTools;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * <em>Invariant:</em> getStreamKeys never returns null
 * <em>Invariant:</em> No more than one ShowMe of each type may be in the system
 * <em>Invariant:</em> ShowMe does not maintain state between calls to doShowMe
 */
public abstract class ShowMe {

	static final public String COPYRIGHT    = "Copyright (c) 2006 Pegasystems Inc.";
	static final public String VERSION      = ModuleVersion.register("$Id: ShowMe.java,v 1.21 2007/02/27 21:11:04 devuser Exp $");

	/**
	 * Maps each source property name (index 0) to the parameter name (index 1) under which its
	 * value is passed to the ShowMe stream. The table has 17 pairs, and both
	 * getParamsFromTargetRule and createShowMeParams walk it in order.
	 */
	private static final String[][] oStreamProperties = new String[][] {
	    new String[] {"pyCircumstanceDate", "targetCircumstanceDate"},
	    new String[] {"pyCircumstanceDateProp", "targetCircumstanceDateProp"},
	    new String[] {"pyCircumstanceProp", "targetCircumstanceProp"},
	    new String[] {"pyCircumstanceVal", "targetCircumstanceVal"},
	    new String[] {"pyClassName", "targetClassName"},
	    new String[] {"pyCorrType", "targetCorrType"},
	    new String[] {"pyJavaGenerateAPIVersion", "targetJavaGenerateAPIVersion"},
	    new String[] {"pyMethodStatus", "targetMethodStatus"},
	    new String[] {"pxObjClass", "targetObjClass"},
	    new String[] {"pyRuleAvailable", "targetRuleAvailable"},
	    new String[] {"pyRuleEnds", "targetRuleEnds"},
	    new String[] {"pyRuleSet", "targetRuleSet"},
	    new String[] {"pyRuleSetVersion", "targetRuleSetVersion"},
	    new String[] {"pyRuleStarts", "targetRuleStarts"},
	    new String[] {"pyStreamName", "targetStreamName"},
	    new String[] {"pyXMLType", "targetXMLType"},
		new String[] {"pzInsKey", "targetInsKey"}
	};

	/********************************************************************************************
	 * External API
	 ********************************************************************************************/
	public static final String[][] getStreamProperties() {
	    // Returns the shared array itself rather than a copy, so a caller that changes an entry
	    // also changes the parameters built by this class.
	    return oStreamProperties;
	}

	/**
	 * ShowMe for stream includes.
	 */
	public static final ShowMe oInsert = new ShowMe() {
	    // Holds the two keys (class and stream name) that appendStream uses to find the ShowMe
	    // stream; it is filled once by the initializer block below.
	    private final StringMap mShowMeKeys = new HashStringMap();
	    {
	    	mShowMeKeys.putString("pxObjClass", "Rule-HTML-Fragment");
	    	mShowMeKeys.putString("pyStreamName", "ShowMeInsert");
	    }

		public StringMap getStreamKeys() {return mShowMeKeys;}

        public boolean isEnabled(final Executable aTools) {
            // Both conditions must hold: the requestor-level setting must be on and the current
            // thread must not be blocking this kind.
            return ((PegaRequestor)aTools.getRequestor()).isShowMeInsertEnabled() && ! ((PegaThread)aTools.getThread()).isShowMeInsertBlocked();
        }

        public String getInlinedConditionForBuilder() {
            return "pega.isShowMeInsertEnabled()";
        }

        public boolean shouldShowMeBePerformed(final Map aIncludingStreamProperties, final Map aIncludedStreamProperties, final Object[] aTagInfo, final PegaStreamAPI aTools) {
            // The tool flag is tested first. The included stream is then skipped when its class is
            // Rule-Obj-XML or its own method status is Internal. A pxObjClass missing from the
            // included map is not guarded here.
            return aTools.isShowMeInsertEnabled() && !aIncludedStreamProperties.get("pxObjClass").equals("Rule-Obj-XML")
            && ! "Internal".equals(aIncludedStreamProperties.get("pyMethodStatus"))
            && JSPTagProcessor.isJSPRule((String)aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"), (String)aIncludedStreamProperties.get("pxObjClass"));
        }
	};

	public static final ShowMe oProperty = new ShowMe() {
	    private final StringMap mShowMeKeys = new HashStringMap();
	    {
	    	mShowMeKeys.putString("pxObjClass", "Rule-HTML-Property");
	    	mShowMeKeys.putString("pyStreamName", "ShowMeProperty");
	    }
	    public StringMap getStreamKeys() {return mShowMeKeys;}

        public boolean isEnabled(final Executable aTools) {
            return ((PegaRequestor)aTools.getRequestor()).isShowMePropertyEnabled() && ! ((PegaThread)aTools.getThread()).isShowMePropertyBlocked();
        }

        public String getInlinedConditionForBuilder() {
            return "pega.isShowMePropertyEnabled()";
        }

        public boolean shouldShowMeBePerformed(final Map aIncludingStreamProperties, final Map aIncludedStreamProperties, final Object[] aTagInfo, final PegaStreamAPI aTools) {
            // Element 0 of the tag info is read as the display mode, so aTagInfo must have at
            // least one element.
            final String mode = (String) aTagInfo[0];
            // Unlike the insert kind, the Internal check looks at the including stream. The modes
            // normal and literal are compared ignoring case, so "NORMAL" also suppresses ShowMe,
            // while a null mode passes both checks.
            return ! "Internal".equals(aIncludingStreamProperties.get("pyMethodStatus"))
                   && ! "normal".equalsIgnoreCase(mode)
                   && ! "literal".equalsIgnoreCase(mode)
                   && JSPTagProcessor.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"), (String) aIncludedStreamProperties.get("pxObjClass"))
                   && aTools.isShowMePropertyEnabled();
        }
	};

	public static final ShowMe oDeclarative = new ShowMe() {
	    private final StringMap mShowMeKeys = new HashStringMap();
	    {
	    	mShowMeKeys.putString("pxObjClass", "Rule-HTML-Property");
	    	mShowMeKeys.putString("pyStreamName", "ShowMeDeclarative");
	    }
		public StringMap getStreamKeys() {return mShowMeKeys;}

        public boolean isEnabled(final Executable aTools) {
            return ((PegaRequestor)aTools.getRequestor()).isShowMeDeclarativeEnabled() && ! ((PegaThread)aTools.getThread()).isShowMeDeclarativeBlocked();
        }

        public String getInlinedConditionForBuilder() {
            return "pega.isShowMeDeclarativeEnabled()";
        }

        public boolean shouldShowMeBePerformed(final Map aIncludingStreamProperties, final Map aIncludedStreamProperties, final Object[] aTagInfo, final PegaStreamAPI aTools) {
            final String mode = (String) aTagInfo[0];
            // The included-properties null check comes before isJSPRule, so a null map makes the
            // result false instead of failing inside the get calls.
            return ! "Internal".equals(aIncludingStreamProperties.get("pyMethodStatus"))
                   && ! "normal".equalsIgnoreCase(mode)
                   && ! "literal".equalsIgnoreCase(mode)
                   && aIncludedStreamProperties != null
                   && JSPTagProcessor.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"), (String) aIncludedStreamProperties.get("pxObjClass"))
                   && aTools.isShowMeDeclarativeEnabled();
        }
	};

	public static final ShowMe oFieldValue = new ShowMe() {
	    private final StringMap mShowMeKeys = new HashStringMap();
	    {
	    	mShowMeKeys.putString("pxObjClass", "Rule-HTML-Fragment");
	    	mShowMeKeys.putString("pyStreamName", "ShowMeFieldValue");
	    }
		public StringMap getStreamKeys() {return mShowMeKeys;}

        public boolean isEnabled(final Executable aTools) {
            return ((PegaRequestor)aTools.getRequestor()).isShowMeFieldValueEnabled() && ! ((PegaThread)aTools.getThread()).isShowMeFieldValueBlocked();
        }

        public String getInlinedConditionForBuilder() {
            return "pega.isShowMeFieldValueEnabled()";
        }

        public boolean shouldShowMeBePerformed(final Map aIncludingStreamProperties, final Map aIncludedStreamProperties, final Object[] aTagInfo, final PegaStreamAPI aTools) {
            // Only the tool flag decides here; the stream maps and tag info are ignored.
            return aTools.isShowMeFieldValueEnabled();
        }
	};

    /**
     * Generates the show me stream. All ShowMe tools are disabled while the stream is built
     * and restored afterwards.
     */
    public void doShowMe(final PegaStreamAPI aTools, final ClipboardProperty aActiveProperty, final Object aTargetStreamProperties, final Writer aWriter) {
        // Each enable call returns the flag's previous value. That value is kept so the outer
        // finally can restore it, and the ShowMe stream itself is built with every ShowMe kind
        // switched off.
        final boolean oldShowInsert = aTools.enableShowMeInsert(false);
        final boolean oldShowProperty = aTools.enableShowMeProperty(false);
        final boolean oldShowDeclarative = aTools.enableShowMeDeclarative(false);
        final boolean oldShowFieldValue = aTools.enableShowMeFieldValue(false);
        try {
            // This call sits inside the outer try, so the flags are still restored if building the
            // parameters throws.
            final ParameterPage params = getParamsFromTargetRule(aTargetStreamProperties);
            // The current active property is saved so the inner finally can put it back. It is
            // restored even when aActiveProperty was null and nothing was replaced.
            final ClipboardProperty prevActive = aTools.getActive();
            if (null != aActiveProperty) {
            	aTools.putActive(aActiveProperty);
            }
            try {
            	((StreamBuilderTools)aTools).appendStream(getStreamKeys(), aTools.getStepPage(), false, params, aWriter);
            } finally {
            	aTools.putActive(prevActive);
            }
        } finally {
            aTools.enableShowMeInsert(oldShowInsert);
            aTools.enableShowMeProperty(oldShowProperty);
            aTools.enableShowMeDeclarative(oldShowDeclarative);
            aTools.enableShowMeFieldValue(oldShowFieldValue);
        }
    }

    private ParameterPage getParamsFromTargetRule(final Object aTarget) {
        // A Map target copies all 17 properties into their target names. For example,
        // {pyRuleSet=R} yields targetRuleSet=R. With a standard Map, the other 16 names receive
        // null because get returns null for absent keys.
        final ParameterPage params = new ParameterPage();

        if (aTarget instanceof Map) {
            final Map targetStreamProperties = (Map) aTarget;
        	for (int streamPropertyIdx = 0; streamPropertyIdx < oStreamProperties.length; streamPropertyIdx++) {
        		params.putParamValue(oStreamProperties[streamPropertyIdx][1], (String)targetStreamProperties.get(oStreamProperties[streamPropertyIdx][0]));
        	}
        } else {
        	// Any target that is not a Map is cast to RuleDependencyInformation, and six of its
        	// fields are passed under their own parameter names.
        	final RuleDependencyInformation ruleInfo = (RuleDependencyInformation)aTarget;
        	params.putString("targetInsKey", ruleInfo.mInsKey);
        	params.putString("targetObjClass", ruleInfo.mRequestedObjClass);
        	params.putString("targetRuleSet", ruleInfo.mRuleSet);
        	params.putString("targetRequestedProperty", ruleInfo.mRequestedProperty);
        	params.putString("targetRequestedClassName", ruleInfo.mRequestedClassName);
        	params.putString("targetRequestedFieldValue", ruleInfo.mRequestedFieldValue);
        }
        return params;
    }

	/********************************************************************************************
	 * Interface to the engine
	 ********************************************************************************************/

    /**
     * @return A key page in StringMap format to lookup the ShowMe stream.
     */
    public abstract StringMap getStreamKeys();

    /**
     * Checks the tool flags to determine if the ShowMe should be performed.
     *
     * @return true if the ShowMe is enabled, both in preferences and in the context
     */
    public abstract boolean isEnabled(final Executable aTools);

    /**
     * @return A boolean condition String for the builder
     */
    public abstract String getInlinedConditionForBuilder();

    /**
     * Determines if this ShowMe should be returned.
     */
    public abstract boolean shouldShowMeBePerformed(final Map aIncludingStreamProperties, final Map aIncludedStreamProperties, final Object[] aTagInfo, final PegaStreamAPI aTools);

    /**
     * Generates a script string for ShowMe.
     */
    public String getInlinedShowMe(final Object aIncludedStream, final JSPTagProcessor aTagProcessor) {
        // Builds two JSP pieces. The first is a declaration block that defines a uniquely named
        // private method. The second is a scriptlet that calls that method where the include
        // appears. The emitted code expects variables named pega and tools to be in scope.
        final StringBuffer showMeCode = StringBufferFactory.acquire();
        final String showMeMethod = aTagProcessor.getUniqueID("showMe");
        showMeCode.append("<%!\n");
		showMeCode.append("\tprivate void ").append(showMeMethod).append("() {\n");

		// Check feature enablement
		showMeCode.append("\t\tif (").append(getInlinedConditionForBuilder()).append(") {\n");
        // Disable tools while the ShowMe stream is built
        showMeCode.append("\t\t\tboolean oldShowInsert = pega.enableShowMeInsert(false);\n");
        // The emitted lines mirror doShowMe: they save and clear the four flags, and the matching
        // finally below restores them.
        showMeCode.append("\t\t\tboolean oldShowProperty = pega.enableShowMeProperty(false);\n");
        showMeCode.append("\t\t\tboolean oldShowDeclarative = pega.enableShowMeDeclarative(false);\n");
        showMeCode.append("\t\t\tboolean oldShowFieldValue = pega.enableShowMeFieldValue(false);\n");
        showMeCode.append("\t\t\ttry {");

        // Write out key
        final String keyVar = aTagProcessor.getUniqueID("keys");
        // The emitted code rebuilds this kind's key page at runtime, emitting one putString line
        // for each entry of getStreamKeys. For example, oInsert produces the pxObjClass and
        // pyStreamName pairs.
        showMeCode.append("\t\t\t\tfinal StringMap ").append(keyVar).append(" = new HashStringMap();\n");
	    for(final Iterator keyIter = getStreamKeys().entrySet().iterator(); keyIter.hasNext(); ) {
	        final Map.Entry entry = (Map.Entry) keyIter.next();
            showMeCode.append("\t\t\t\t").append(keyVar).append(".putString(\"").append(entry.getKey()).append("\", \"").append(entry.getValue()).append("\");\n");
	    }

	    // Appends the parameter-page declaration and its puts into the same buffer. It returns the
	    // generated variable name used in the appendStream line.
	    final String showMeParamsVar = createShowMeParams(aIncludedStream, showMeCode, aTagProcessor);

	    // Write out build stream code
        showMeCode.append("\t\t\t\ttools.appendStream(").append(keyVar).append(", ").append(showMeParamsVar).append(");\n");
        showMeCode.append("\t\t\t} finally {\n");
        showMeCode.append("\t\t\t\tpega.enableShowMeInsert(oldShowInsert);\n");
        showMeCode.append("\t\t\t\tpega.enableShowMeProperty(oldShowProperty);\n");
        showMeCode.append("\t\t\t\tpega.enableShowMeDeclarative(oldShowDeclarative);\n");
        showMeCode.append("\t\t\t\tpega.enableShowMeFieldValue(oldShowFieldValue);\n");
        showMeCode.append("\t\t\t}\n");
        showMeCode.append("\t\t}\n");
        showMeCode.append("\t}\n");

		// Closes the declaration block before opening the scriptlet, because a method definition
		// must sit in a declaration block while the call must sit in a scriptlet.
		showMeCode.append("%>");

        showMeCode.append("<%");
        showMeCode.append("\t").append(showMeMethod).append("();\n");
		showMeCode.append("%>");
        // Returns the generated text as a string through the same factory that supplied the
        // buffer.
        return StringBufferFactory.exchangeForString(showMeCode);
    }

    private String createShowMeParams(final Object aShowedFromRule, final StringBuffer aShowMeCode, final JSPTagProcessor aTagProcessor) {

        // A unique name keeps several ShowMe calls in one generated page from clashing.
        final String paramsKey = aTagProcessor.getUniqueID("showMeParams");

        // Write out the params for this ShowMe call.
        aShowMeCode.append("\t\tfinal ParameterPage ").append(paramsKey).append(" = new ParameterPage();");
        // For a StringMap, each of the 17 table entries becomes a quoted putParamValue line. A
        // null value from getString would be written as the text null inside the quotes.
        if (aShowedFromRule instanceof StringMap) {
        	final StringMap includedRule = (StringMap)aShowedFromRule;
        	for (int streamPropertyIdx = 0; streamPropertyIdx < oStreamProperties.length; streamPropertyIdx++) {
        		aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"").append(oStreamProperties[streamPropertyIdx][1]).append("\", \"").append(includedRule.getString(oStreamProperties[streamPropertyIdx][0])).append("\");\n");
        	}
        } else {
        	final RuleDependencyInformation ruleInfo = (RuleDependencyInformation)aShowedFromRule;
        	// Every value in this branch is emitted as an empty string when mInsKey is null;
        	// otherwise each line uses its own field.
        	aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"targetInsKey\", \"").append(ruleInfo.mInsKey == null ? "" : ruleInfo.mInsKey).append("\");");
        	aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"targetObjClass\", \"").append(ruleInfo.mInsKey == null ? "" : ruleInfo.mRequestedObjClass).append("\");");
        	aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"targetRuleSet\", \"").append(ruleInfo.mInsKey == null ? "" : ruleInfo.mRuleSet).append("\");");
        	aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"targetRequestedProperty\", \"").append(ruleInfo.mInsKey == null ? "" : ruleInfo.mRequestedProperty).append("\");");
        	aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"targetRequestedClassName\", \"").append(ruleInfo.mInsKey == null ? "" : ruleInfo.mRequestedClassName).append("\");");
        	aShowMeCode.append("\t\t").append(paramsKey).append(".putParamValue(\"targetRequestedFieldValue\", \"").append(ruleInfo.mInsKey == null ? "" : ruleInfo.mRequestedFieldValue).append("\");");
        }
	    return paramsKey;
    }

    /**
     * Returns true if the StringMap has one of the "pxObjClass" and "pyStreamName" key/value
     * pairs that ShowMe uses.
     *
     * @param aPage
     * @return true if this is a stream generated by ShowMe
     */
    public static boolean isShowMeStream(final StringMap aPage) {
        // A null class or stream name simply fails the equals checks below and leads to false.
        final String className = aPage.getString("pxObjClass");
        final String streamName = aPage.getString("pyStreamName");

        // Recognizes three class and stream-name pairs: Rule-HTML-Fragment with ShowMeInsert, and
        // Rule-HTML-Property with either ShowMeProperty or ShowMeDeclarative.
        if ("Rule-HTML-Fragment".equals(className)){
            if ("ShowMeInsert".equals(streamName)) return true;
        }
        else if ("Rule-HTML-Property".equals(className)){
            if ("ShowMeProperty".equals(streamName)) return true;
            if ("ShowMeDeclarative".equals(streamName)) return true;
        }
        return false;
    }
}
