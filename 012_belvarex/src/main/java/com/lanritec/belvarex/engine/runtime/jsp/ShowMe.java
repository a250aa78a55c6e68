package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.StreamBuilderTools;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Interface/implementation for the "show me" functionality.
 */
public abstract class ShowMe
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ShowMe.java,v 1.13 2006/06/06 20:49:34 mjones Exp $");

	/**
	 * Pairs of included-stream property name and the parameter name the "show me" stream receives
	 * it under; doShowMe and getInlinedShowMe both walk this table.
	 */
	private static final String[][] oStreamProperties =
		{
		{ "pyCircumstanceDate", "targetCircumstanceDate" },
		{ "pyCircumstanceDateProp", "targetCircumstanceDateProp" },
		{ "pyCircumstanceProp", "targetCircumstanceProp" },
		{ "pyCircumstanceVal", "targetCircumstanceVal" },
		{ "pyClassName", "targetClassName" },
		{ "pyCorrType", "targetCorrType" },
		{ "pyJavaGenerateAPIVersion", "targetJavaGenerateAPIVersion" },
		{ "pyMethodStatus", "targetMethodStatus" },
		{ "pxObjClass", "targetObjClass" },
		{ "pyRuleAvailable", "targetRuleAvailable" },
		{ "pyRuleEnds", "targetRuleEnds" },
		{ "pyRuleSet", "targetRuleSet" },
		{ "pyRuleSetVersion", "targetRuleSetVersion" },
		{ "pyRuleStarts", "targetRuleStarts" },
		{ "pyStreamName", "targetStreamName" },
		{ "pyXMLType", "targetXMLType" },
		{ "pzInsKey", "targetInsKey" } };

    /**
     * Returns the shared array itself; changing its contents changes the mapping for every caller.
     */
    public final static String[][] getStreamProperties()
    {
        return oStreamProperties;
    }
	/**
	 * Insert (stream fragment/form section) version of show me support.
	 */
	public static final ShowMe oInsert = new ShowMe()
	{
		// Instance initializer fills the keys once, when the singleton is built; the same map is
		// handed out on every call.
		private final StringMap mShowMeKeys = new HashStringMap();
		{
			mShowMeKeys.putString("pxObjClass", "Rule-HTML-Fragment");
			mShowMeKeys.putString("pyStreamName", "ShowMeInsert");
		}

        public StringMap getStreamKeys()
        {
            return mShowMeKeys;
        }

        public boolean isEnabled(Executable aTools)
		{
			// Enabled needs the requestor flag on and the thread not blocking it; either alone
			// turns it off.
			return ((PegaRequestor) aTools.getRequestor()).isShowMeInsertEnabled() && (!((PegaThread) aTools.getThread()).isShowMeInsertBlocked());
		}

		public String getInlinedConditionForBuilder()
		{
			return "pega.isShowMeInsertEnabled()";
		}

		public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object[] aTagInfo,PegaStreamAPI aTools)
        {
            // Throws NullPointerException if the included properties lack pxObjClass; XML rules
            // and internal methods are excluded.
            return aTools.isShowMeInsertEnabled() &&
                   !aIncludedStreamProperties.get("pxObjClass").equals("Rule-Obj-XML") &&
                   !"Internal".equals(aIncludedStreamProperties.get("pyMethodStatus")) &&
                   JSPTagProcessor.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"),
                                             (String) aIncludedStreamProperties.get("pxObjClass"));
		}

	};

	/**
	 * Property version of show me support.
	 */
	public static final ShowMe oProperty = new ShowMe()
	{
		private final StringMap mShowMeKeys = new HashStringMap();
		{
			mShowMeKeys.putString("pxObjClass", "Rule-HTML-Property");
			mShowMeKeys.putString("pyStreamName", "ShowMeProperty");
		}

        public StringMap getStreamKeys()
        {
            return mShowMeKeys;
        }

        public boolean isEnabled(Executable aTools)
		{
			return ((PegaRequestor) aTools.getRequestor()).isShowMePropertyEnabled() && (!((PegaThread) aTools.getThread()).isShowMePropertyBlocked());
		}

		public String getInlinedConditionForBuilder()
		{
			return "pega.isShowMePropertyEnabled()";
		}

		public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object[] aTagInfo,PegaStreamAPI aTools)
        {
            // The first tag-info element is the display mode; "normal" and "literal"
            // (case-insensitive) never get property "show me".
            String mode = (String)aTagInfo[0];
            // Unlike insert, the internal check is on the including stream, since a property is
            // shown within it.
            return !"Internal".equals(aIncludingStreamProperties.get("pyMethodStatus")) &&
                   (!"normal".equalsIgnoreCase(mode)) && (!"literal".equalsIgnoreCase(mode)) &&
                   JSPTagProcessor.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"),
                                             (String) aIncludedStreamProperties.get("pxObjClass")) &&
                   aTools.isShowMePropertyEnabled();
		}
	};

	/**
	 * Declarative processing version of show me support.
	 */
	public static final ShowMe oDeclarative = new ShowMe()
	{
		private final StringMap mShowMeKeys = new HashStringMap();
		{
			mShowMeKeys.putString("pxObjClass", "Rule-HTML-Property");
			mShowMeKeys.putString("pyStreamName", "ShowMeDeclarative");
		}

        public StringMap getStreamKeys()
        {
            return mShowMeKeys;
        }

        public boolean isEnabled(Executable aTools)
		{
			return ((PegaRequestor) aTools.getRequestor()).isShowMeDeclarativeEnabled() && (!((PegaThread) aTools.getThread()).isShowMeDeclarativeBlocked());
		}

		public String getInlinedConditionForBuilder()
		{
			return "pega.isShowMeDeclarativeEnabled()";
		}

		public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object[] aTagInfo,PegaStreamAPI aTools)
        {
            String mode = (String)aTagInfo[0];
            return !"Internal".equals(aIncludingStreamProperties.get("pyMethodStatus")) &&
                   (!"normal".equalsIgnoreCase(mode)) && (!"literal".equalsIgnoreCase(mode)) &&
                   (aIncludedStreamProperties != null) &&
                   JSPTagProcessor.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"),
                                             (String) aIncludedStreamProperties.get("pxObjClass")) &&
                   aTools.isShowMeDeclarativeEnabled();
		}
	};

	/**
	 * Invoke the show me support given a particular stream.
	 * <p>
	 * Note that flags for "show me" support are temporarily disabled, but will
	 * be reset to initial values on exit.
	 * 
	 * @param aTools
	 *            Execution context
	 * @param aActiveProperty
	 *            Property to make active while the "show me" stream runs, or null
	 * @param aTargetStreamProperties
	 *            Target stream to get configuration properties from, or null
	 * @param aWriter
	 *            Output device for "show me" stream
	 */
    public void doShowMe(PegaStreamAPI aTools,ClipboardProperty aActiveProperty,Map aTargetStreamProperties,Writer aWriter)
	{
        // Turn all three "show me" kinds off so the "show me" stream cannot trigger itself
        // recursively; the old values come back in the outer finally.
        final boolean oldShowInsert = aTools.enableShowMeInsert(false);
        final boolean oldShowProperty = aTools.enableShowMeProperty(false);
        final boolean oldShowDeclarative = aTools.enableShowMeDeclarative(false);
        try {
            // Stays null when no target is given, so appendStream runs with no parameters.
            ParameterPage params = null;
            if (aTargetStreamProperties!=null)
            {
       		 	params = new ParameterPage();
                for(int streamPropertyIdx = 0;streamPropertyIdx < oStreamProperties.length;streamPropertyIdx++) {
                    // A property missing from the target map is stored as null.
                    params.putParamValue(oStreamProperties[streamPropertyIdx][1],(String)aTargetStreamProperties.get(oStreamProperties[streamPropertyIdx][0]));
                }

            }
            ClipboardProperty prevActive = null;
            if (aActiveProperty!=null) {
                // prevActive stays null when no property is given, and the finally below then
                // leaves the active property alone.
                prevActive = aTools.putActive(aActiveProperty);
            }
            try {
                ((StreamBuilderTools)aTools).appendStream(getStreamKeys(),aTools.getStepPage(),false,params,aWriter);
            } finally {
                if (aActiveProperty!=null) {
                    aTools.putActive(prevActive);
                }
            }
        } finally {
            aTools.enableShowMeInsert(oldShowInsert);
            aTools.enableShowMeProperty(oldShowProperty);
            aTools.enableShowMeDeclarative(oldShowDeclarative);
        }
	}


	/**
	 * Return the stream keys identifying the "show me" stream to use.
	 * 
	 * @return Keys (<code>pxObjClass</code> and <code>pyStreamName</code>) of the "show me" stream.
	 */
    public abstract StringMap getStreamKeys();


    /**
	 * Check to see if this "show me" is enabled in the given tools environment.
	 * 
	 * @param aTools
	 * @return True if this "show me" is enabled.
	 */
	public abstract boolean isEnabled(Executable aTools);

	/**
	 * Get the inlined Java condition, using the <code>pega</code> context
	 * variable, that tests whether this "show me" is enabled.
	 * 
	 * @return Java condition source
	 */
	public abstract String getInlinedConditionForBuilder();

	/**
	 * Generate the code that will be run at stream code generation time for
	 * checking to see if this "show me" will actually do anything. Relies on
	 * <code>getInlinedConditionForBuilder</code>.
	 * 
	 * @param aOut
	 */
	public void getInlinedCodeToCheckIfEnabledForBuilder(StringBuffer aOut)
	{
		aOut.append("<%\n");
		aOut.append("\tif (").append(getInlinedConditionForBuilder()).append(") {\n");
		aOut.append("%>");
	}

	/**
	 * Generate the code that will be run at stream code generation time to
	 * complete to get the enabled code block. Pairs with
	 * <code>getInlinedCodeToCheckIfEnabledForBuilder</code>.
	 * 
	 * @param aOut
	 */
	public void getInlinedCodeToEndEnabledCheck(StringBuffer aOut)
	{
		aOut.append("<%");
		aOut.append("\t}\n");
		aOut.append("%>");
	}

	/**
	 * Should this "show me" execute for the given source/target stream pairing.
	 * 
	 * @param aIncludingStreamProperties
	 *            Stream configuration properties for including stream
	 * @param aIncludedStreamProperties
	 *            Stream configuration properties for included stream
	 * @param aTagInfo
	 *            JSP tag information
	 * @param aTools
	 *            Execution context
	 * @return True if "show me" should be performed, false otherwise.
	 */
    public abstract boolean shouldShowMeBePerformed(Map aIncludingStreamProperties,Map aIncludedStreamProperties,Object[] aTagInfo,PegaStreamAPI aTools);

	/**
	 * Generate JSP code that will perform this "show me" for the passed
	 * included stream.
	 * 
	 * @param aIncludedStream
	 * @return Generated JSP code
	 */
	public String getInlinedShowMe(ClipboardPage aIncludedStream)
	{
		// Pooled buffer; exchangeForString at the end returns it to the pool, so it must not be
		// used afterwards.
		final StringBuffer showMeCode = StringBufferFactory.acquire();

		// 1) open the "show me enabled" check
		getInlinedCodeToCheckIfEnabledForBuilder(showMeCode);

		// 2) do the deed
		showMeCode.append("<% {");
        // Mirrors doShowMe in the generated JSP: flags off during the nested stream, restored in
        // finally.
        showMeCode.append("\tboolean oldShowInsert = pega.enableShowMeInsert(false);\n");
        showMeCode.append("\tboolean oldShowProperty = pega.enableShowMeProperty(false);\n");
        showMeCode.append("\tboolean oldShowDeclarative = pega.enableShowMeDeclarative(false);\n");
		showMeCode.append("\ttry {");
		showMeCode.append("\t\tfinal StringMap keys = new HashStringMap();\n");
		for (final Iterator keyIter = getStreamKeys().entrySet().iterator(); keyIter.hasNext();)
		{
			final Map.Entry entry = (Map.Entry) keyIter.next();
			// Keys and values are pasted into a Java string literal unescaped, so they must
			// contain no quotes or backslashes.
			showMeCode.append("\t\tkeys.putString(\"").append(entry.getKey()).append("\", \"").append(entry.getValue()).append("\");\n");
		}
		showMeCode.append("\t\tfinal ParameterPage paramsForShowMe = new ParameterPage();");
        for (int streamPropertyIdx = 0;streamPropertyIdx < oStreamProperties.length;streamPropertyIdx++) {
			showMeCode.append("\t\tparamsForShowMe.putParamValue(\"").append(oStreamProperties[streamPropertyIdx][1]).append("\", \"");
			// Target values are fixed at generation time from the included page, not read when the
			// JSP runs.
			showMeCode.append(aIncludedStream.getString(oStreamProperties[streamPropertyIdx][0])).append("\");\n");
		}
		showMeCode.append("\t\ttools.appendStream(keys, paramsForShowMe);\n");
		showMeCode.append("\t} finally {\n");
        showMeCode.append("\t\tpega.enableShowMeInsert(oldShowInsert);\n");
        showMeCode.append("\t\tpega.enableShowMeProperty(oldShowProperty);\n");
        showMeCode.append("\t\tpega.enableShowMeDeclarative(oldShowDeclarative);\n");
		showMeCode.append("\t}\n");
		showMeCode.append("} %>");

		// 3) generate matching "end of show-me lock"
		getInlinedCodeToEndEnabledCheck(showMeCode);
		return StringBufferFactory.exchangeForString(showMeCode);
	}

	/**
	 * If this set of stream properties for a stream is the same as for a "show
	 * me" stream, then we should not possibly engage in "show me" recursion...
	 * 
	 * @param aPage
	 *            Stream to check <code>pxObjClass</code> and
	 *            <code>pyStreamName</code> of
	 * @return True if this is part of "show me", false otherwise.
	 */
	public static boolean isShowMeStream(StringMap aPage)
	{
		// Must match the keys registered by the three singletons; add new "show me" streams here
		// too or recursion checks miss them.
		final String className = aPage.getString("pxObjClass");
		final String streamName = aPage.getString("pyStreamName");
		if ("Rule-HTML-Fragment".equals(className))
		{
			if ("ShowMeInsert".equals(streamName))
				return true;
		}
		else if ("Rule-HTML-Property".equals(className))
			if ("ShowMeProperty".equals(streamName) || "ShowMeDeclarative".equals(streamName))
				return true;

		return false;
	}
}
