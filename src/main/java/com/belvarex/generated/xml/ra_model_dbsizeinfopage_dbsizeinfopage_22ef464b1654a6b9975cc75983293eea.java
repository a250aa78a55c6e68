/*
 * Maps the attributes of a database-size XML reply onto ten named values and, at run time,
 * attaches a wrapper that pairs an already-parsed XML map with that mapping to the current step
 * page. The mapping index is built once, when the class is initialised: createindex_1 makes a
 * builder and passes it down a chain of methods. Each method in the chain adds one text mapping
 * and then calls the next, so the order of the chain is the order in which mappings are added.
 * perform() takes its inputs from the parameter page, picks one of three wrapper constructors from
 * the context parameters present, and fails with a PRRuntimeException if any step throws. The
 * remaining methods only return fixed rule metadata.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLBase;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper;
import com.lanritec.belvarex.priv.integration.xml.XmlIndex;
import com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class ra_model_dbsizeinfopage_dbsizeinfopage_22ef464b1654a6b9975cc75983293eea extends AbstractFUASupport implements Activity, FUASupport
  {

    /**
     * The logger is static, so every instance shares it; it is used only to guard and write the
     * debug line in perform().
     */
    private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.DBSizeInfoPage.DBSizeInfoPage.PegaAES_Interface_DBSizeInfo.Model");

   /**
    * Both inherited context fields, tools and pega, are set to the same object; perform() reads
    * its step page and parameter page through tools.
    */
   public ra_model_dbsizeinfopage_dbsizeinfopage_22ef464b1654a6b9975cc75983293eea (PegaAPI aContext) {
      tools = pega = aContext;
    }
    /**
     * perform() reads these two static fields to choose where the SAX output map comes from;
     * nothing shown assigns them, so they keep their null start values.
     */
    private static Set elementSubstitutableSet = null;
    private static String nodeConfiguredForElementSubstitution = null;

    /**
     * Built once during static initialisation and shared by every instance and call of perform(),
     * because the index is fixed and does not depend on input.
     */
    private static final XmlIndexCollection index_1 = createindex_1();
    /**
     * Creates one builder, lets the mapping chain fill it, and then freezes it with build(); a
     * mapping added after build() would not reach index_1.
     */
    private static XmlIndexCollection createindex_1()
    {
      XmlIndex.Builder builder = new XmlIndex.Builder();
      createSingleNodeIndex_2(builder);
      return builder.build();
    }
    private static void createSingleNodeIndex_2( XmlIndex.Builder builder)
    {
		createSingleNodeindex_3 (builder);
    }

    private static void createSingleNodeindex_3( XmlIndex.Builder builder)
    {
		
		// Each mapping in this chain uses the same flag and type arguments and differs only in its
		// names and path; the path "@DBDriverName{}" has no element prefix, unlike the nested
		// "Entries{}\Entry{}\..." paths used elsewhere.
		builder.addTextValueMapping("DBDriverName","","@DBDriverName",
                                        "@DBDriverName{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_4 (builder);
    }

private static void createSingleNodeindex_4( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("DBVersion","","@DBVersion",
                                        "@DBVersion{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_5 (builder);
    }
    
private static void createSingleNodeindex_5( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("NodeName","","@NodeName",
                                        "@NodeName{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_6 (builder);
    }
 private static void createSingleNodeindex_6( XmlIndex.Builder builder)
    {
		
		// This is the one mapping whose first name and path name differ: the value is listed as
		// DBTimeZone but read from the @TimeZone path.
		builder.addTextValueMapping("DBTimeZone","","@TimeZone",
                                        "@TimeZone{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_7 (builder);
    }  
 private static void createSingleNodeindex_7( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("DBDriverVersion","","@DBDriverVersion",
                                        "@DBDriverVersion{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_8 (builder);
    }
    
    private static void createSingleNodeindex_8( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("NodeID","","@NodeID",
                                        "@NodeID{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_9 (builder);
    }
    
private static void createSingleNodeindex_9( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("DBName","","@DBName",
                                        "@DBName{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_10 (builder);
    }
private static void createSingleNodeindex_10( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("ClusterName","","@ClusterName",
                                        "@ClusterName{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_11 (builder);
    }

private static void createSingleNodeindex_11( XmlIndex.Builder builder)
    {
		
		builder.addTextValueMapping("DBtype","","@DBtype",
                                        "@DBtype{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_12 (builder);
    }
private static void createSingleNodeindex_12( XmlIndex.Builder builder)
    {
		
		// The last link in the chain calls nothing further, so the index holds ten text mappings
		// in total.
		builder.addTextValueMapping("DBSize","","@DBSize",
                                        "@DBSize{}","",false,"",false,false,'T','s',false,false,false,false );
    }
    /**
     * Produces no return value: its effect is the wrapper it attaches to the step page, which
     * pairs the parsed map with index_1.
     */
    public void perform()
    {
        try {
            // The step page is the target of the attach call at the end and also provides the
            // class name given to the wrapper.
            ClipboardPage myStepPage = tools.getStepPage();
            if (oLog.isDebugEnabled())
	        {
	        	oLog.debug("executing current parse rule with 7.1 assembler");
	        }
			ParameterPage paramPage = tools.getParameterPage();
			// rootElement stays null and is passed to every constructor branch below.
			Map saxOutputMap=null;
			PRObjectWrapper wrapper=null;
			Element rootElement=null;
			// With no node set up for element substitution, the parsed result is expected to be
			// supplied already as the "source" parameter; otherwise the raw "xmlString" parameter
			// is parsed here together with the substitution set.
			if(nodeConfiguredForElementSubstitution==null){
			        // If "source" holds something other than a HashMap, the cast throws
			        // ClassCastException, and the catch block turns it into a PRRuntimeException.
			        saxOutputMap=(HashMap)paramPage.getObject("source");
			        }
			else{
			saxOutputMap=ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"),elementSubstitutableSet,nodeConfiguredForElementSubstitution,paramPage);
			}
			// Order matters: the three-argument context case must be tested before the plain
			// parentRuleContext case, because every input that passes this test would also pass
			// the next one. An empty parentRuleContext counts as missing and goes to the last
			// branch.
			if(paramPage.getString("parentRuleContext") !=null && !paramPage.getString("parentRuleContext").equals("") &&   paramPage.getString("isElementSubstitutable")!=null && paramPage.getString("elementSubstitutableRoot")!=null){
                wrapper= new ParseXMLSAXRuleWrapper(saxOutputMap, index_1,tools.getParameterPage().getString("parentRuleContext"),tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"),rootElement);
                }
              else if(paramPage.getString("parentRuleContext") !=null && !paramPage.getString("parentRuleContext").equals("")){
              	// Reached when parentRuleContext is non-empty but at least one of
              	// isElementSubstitutable or elementSubstitutableRoot is null.
              	wrapper= new ParseXMLSAXRuleWrapper(saxOutputMap, index_1,tools.getParameterPage().getString("parentRuleContext"),rootElement);
              	}
              else{
              	// Reached when parentRuleContext is null or "", whatever the other two parameters
              	// hold.
              	wrapper= new ParseXMLSAXRuleWrapper(saxOutputMap, index_1,rootElement);
              	}
        	((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
        	((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
            // Before attaching, the wrapper receives the raw "xmlString" text and the step page's
            // class name; attaching is the last step, so a failure in any earlier step leaves
            // nothing attached.
            myStepPage.attachJavaObject(wrapper);

            }catch (Exception ex) {
            	// Only the original exception's message is appended, with no separator, so a null
            	// message gives the text "Parse XML runtime failed.null".
            	throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
            }
    }

    /**
     * Both lifecycle hooks are empty, because the class holds no per-instance resources beyond the
     * context set in the constructor.
     */
    public void fuaInit() {
    }
    public void fuaDestroy() {
    }

    /**
     * A single rule key that getUsedRules returns.
     */
    private static final String[] oDependencies = { "Rule-Parse-XML:DBSIZEINFOPAGE!DBSIZEINFOPAGE" };

    /**
     * Returns the static array itself, not a copy, so a caller that writes into it changes what
     * every later caller sees.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * One fixed descriptor built at class load; getDependentRuleInfos hands out this same array.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("DBSIZEINFOPAGE!DBSIZEINFOPAGE", "Rule-Parse-XML", "PEGAAES-INTERFACE-DBSIZEINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-DBSIZEINFO DBSIZEINFOPAGE!DBSIZEINFOPAGE #20210617T022744.838 GMT", "!DBSIZEINFOPAGE!DBSIZEINFOPAGE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 794557733) };

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * A fixed string; it does not depend on any state or input.
     */
    public static String getFUAContentHash()
    {
        return "5f9c165187d5810c2589b4196f21e61c";
    }

    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Interface-DBSizeInfo";
    }

    public String getAspect()
    {
        return "Model";
    }


    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array, rule set name first and version second, taken from
     * oTraceInfo_0; it is safe to call once the class is initialised, even though the field is
     * declared after this method.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] {
        oTraceInfo_0.getRuleSetName(),
        oTraceInfo_0.getRuleSetVersion()
        };
    }

    /**
     * A static final field, so it is set during class initialisation before either trace method
     * can run.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-DBSIZEINFO DBSIZEINFOPAGE!DBSIZEINFOPAGE #20210617T022744.838 GMT", "PegaAES-Interface-DBSizeInfo DBSizeInfoPage DBSizeInfoPage", "PegaAES", "09-01-01", "20210617T022744.838 GMT");

  }
