/*
 * Maps an agent-status XML reply onto a status value, a cluster name and a list of agent entries,
 * and at run time attaches a wrapper pairing the parsed XML map with that mapping to the current
 * step page. Two indexes are built when the class is initialised. index_5 holds fifteen text
 * mappings for the attributes of each repeated Entry under Entries, and index_1 holds the two
 * top-level values plus an element mapping that applies index_5 to every Entry. Each index is
 * filled by a chain of methods in which each method adds one mapping and calls the next. perform()
 * picks one of three wrapper constructors from the context parameters on the parameter page and
 * turns any failure into a PRRuntimeException.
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

public class ra_model_logagentinfoview_agentinfo_d6a1e63a7383a4a63bde630c98f2c8f4 extends AbstractFUASupport implements Activity, FUASupport
  {

    /**
     * The logger is shared by all instances and is used only for the guarded debug line in
     * perform().
     */
    private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogAgentInfoView.AgentInfo.PegaAES_Interface_LogAgentsInfo.Model");

   /**
    * Sets the inherited tools and pega fields to the same context object; perform() goes through
    * tools only.
    */
   public ra_model_logagentinfoview_agentinfo_d6a1e63a7383a4a63bde630c98f2c8f4 (PegaAPI aContext) {
      tools = pega = aContext;
    }
    /**
     * These static fields decide in perform() whether the SAX map is read from the "source"
     * parameter or parsed from "xmlString"; nothing shown assigns them, so they stay null.
     */
    private static Set elementSubstitutableSet = null;
    private static String nodeConfiguredForElementSubstitution = null;

    // Index for the repeating Entry elements
    private static final XmlIndexCollection index_5 = createindex_5();
    /**
     * Fills one builder through the chain that starts at createSingleNodeIndex_6 and freezes it
     * with build(); the result is the per-entry index used by the LogAgentInfoList element
     * mapping.
     */
    private static XmlIndexCollection createindex_5()
    {
      XmlIndex.Builder builder = new XmlIndex.Builder();
      createSingleNodeIndex_6(builder);
      return builder.build();
    }
    private static void createSingleNodeIndex_6( XmlIndex.Builder builder)
    {
		createSingleNodeindex_7 (builder);
    }

    private static void createSingleNodeindex_7( XmlIndex.Builder builder)
    {
		
		// Each Entry mapping carries the path "Entries{}\Entry{}\@Ruleset{}" together with the
		// context "Entry{}", which scopes the value to one repeated Entry rather than to the whole
		// document.
		builder.addTextValueMapping("Ruleset","","@Ruleset",
                                        "Entries{}\\Entry{}\\@Ruleset{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_8 (builder);
    }
    
    private static void createSingleNodeindex_8( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("Category","","@Category",
                                        "Entries{}\\Entry{}\\@Category{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_9 (builder);
    }
    private static void createSingleNodeindex_9( XmlIndex.Builder builder)
    {
        // NodeName and AgentName use 'I' as the type character, where most entry mappings use 'T';
        // the type character is the only argument besides the names and path that differs between
        // mappings.
        builder.addTextValueMapping("NodeName","","@NodeName",
                                        "Entries{}\\Entry{}\\@NodeName{}","Entry{}",false,"",false,false,'I','s',false,false,false,false );


        createSingleNodeindex_10 (builder);
    }
    private static void createSingleNodeindex_10( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("Mode","","@Mode",
                                        "Entries{}\\Entry{}\\@Mode{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_11 (builder);
    }
    private static void createSingleNodeindex_11( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("RunDuration","","@RunDuration",
                                        "Entries{}\\Entry{}\\@RunDuration{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_12 (builder);
    }
    private static void createSingleNodeindex_12( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("QueueClass","","@QueueClass",
                                        "Entries{}\\Entry{}\\@QueueClass{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_13 (builder);
    }
    private static void createSingleNodeindex_13( XmlIndex.Builder builder)
    {
        // Enabled is the only mapping here with the 'S' type character.
        builder.addTextValueMapping("Enabled","","@Enabled",
                                        "Entries{}\\Entry{}\\@Enabled{}","Entry{}",false,"",false,false,'S','s',false,false,false,false );


        createSingleNodeindex_14 (builder);
    }
    private static void createSingleNodeindex_14( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("Scheduling","","@Scheduling",
                                        "Entries{}\\Entry{}\\@Scheduling{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_15 (builder);
    }
    private static void createSingleNodeindex_15( XmlIndex.Builder builder)
    {
        // The three run-time mappings (NextRunStartTime, LastRunStartTime, LastRunEndTime) all use
        // 'M' and differ from the other mappings in that respect alone.
        builder.addTextValueMapping("NextRunStartTime","","@NextRunStartTime",
                                        "Entries{}\\Entry{}\\@NextRunStartTime{}","Entry{}",false,"",false,false,'M','s',false,false,false,false );


        createSingleNodeindex_16 (builder);
    }
    private static void createSingleNodeindex_16( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("LastRunStartTime","","@LastRunStartTime",
                                        "Entries{}\\Entry{}\\@LastRunStartTime{}","Entry{}",false,"",false,false,'M','s',false,false,false,false );


        createSingleNodeindex_17 (builder);
    }
    private static void createSingleNodeindex_17( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("AgentStatus","","@AgentStatus",
                                        "Entries{}\\Entry{}\\@AgentStatus{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_18 (builder);
    }
    private static void createSingleNodeindex_18( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("LastRunEndTime","","@LastRunEndTime",
                                        "Entries{}\\Entry{}\\@LastRunEndTime{}","Entry{}",false,"",false,false,'M','s',false,false,false,false );


        createSingleNodeindex_19 (builder);
    }
    private static void createSingleNodeindex_19( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("NodeID","","@NodeID",
                                        "Entries{}\\Entry{}\\@NodeID{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_20 (builder);
    }
    private static void createSingleNodeindex_20( XmlIndex.Builder builder)
    {
        builder.addTextValueMapping("AgentName","","@AgentName",
                                        "Entries{}\\Entry{}\\@AgentName{}","Entry{}",false,"",false,false,'I','s',false,false,false,false );


        createSingleNodeindex_21 (builder);
    }
    private static void createSingleNodeindex_21( XmlIndex.Builder builder)
    {
        // ExceptionInfo ends the chain, so index_5 holds fifteen text mappings, one per Entry
        // attribute.
        builder.addTextValueMapping("ExceptionInfo","","@ExceptionInfo",
                                        "Entries{}\\Entry{}\\@ExceptionInfo{}","Entry{}",false,"",false,false,'T','s',false,false,false,false );
    }
   
    /**
     * Declaration order is required here: static fields are set in textual order, so index_5 above
     * is already built when createindex_1 reads it. Moving this line above index_5 would pass null
     * to addElementMapping.
     */
    private static final XmlIndexCollection index_1 = createindex_1();
    /**
     * Builds the document-level index: two text values, then the repeating Entry list, in that
     * order.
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
		
		// Unlike the entry paths, "Status{}" has no "@" prefix and no enclosing path, and its
		// context string is empty, so it is read once for the whole document.
		builder.addTextValueMapping("Status","","Status",
                                        "Status{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_4 (builder);
    }
private static void createSingleNodeindex_4( XmlIndex.Builder builder)
    {
		
		// The first name and the path name differ here: the value is listed as ClusterName but
		// read from the Cluster path.
		builder.addTextValueMapping("ClusterName","","Cluster",
                                        "Cluster{}","",false,"",false,false,'T','s',false,false,false,false );


        createSingleNodeindex_5 (builder);
    }
   
    
 private static void createSingleNodeindex_5( XmlIndex.Builder builder)
    {
		
		// Ties the nested index_5 to each "Entries{}\Entry{}" node under the name LogAgentInfoList
		// with list code 'L' and class "PegaAES-Data-AgentInfo"; this is the only element mapping
		// and the last one added, so each Entry is read by the fifteen mappings above.
		builder.addElementMapping( "LogAgentInfoList","Entry",index_5,"","Entries{}\\Entry{}","Entry{}",'L',"PegaAES-Data-AgentInfo",null ,false,true);
    }
  
    /**
     * Attaches to the step page a wrapper built from the parsed map and index_1; index_5 is
     * reached only through the element mapping inside index_1.
     */
    public void perform()
    {
        try {
            ClipboardPage myStepPage = tools.getStepPage();
            if (oLog.isDebugEnabled())
	        {
	        	oLog.debug("executing current parse rule with 7.1 assembler");
	        }
			ParameterPage paramPage = tools.getParameterPage();
			Map saxOutputMap=null;
			PRObjectWrapper wrapper=null;
			Element rootElement=null;
			// When no substitution node is set, the parsed map must already be on the parameter
			// page as "source". A value that is not a HashMap fails the cast, and the catch below
			// turns that into a PRRuntimeException.
			if(nodeConfiguredForElementSubstitution==null){
			        saxOutputMap=(HashMap)paramPage.getObject("source");
			        }
			else{
			saxOutputMap=ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"),elementSubstitutableSet,nodeConfiguredForElementSubstitution,paramPage);
			}
			// The branch order is significant: this branch needs a non-empty parentRuleContext and
			// both substitution parameters non-null, so it must come before the plain-context
			// branch that would also accept these inputs.
			if(paramPage.getString("parentRuleContext") !=null && !paramPage.getString("parentRuleContext").equals("") &&   paramPage.getString("isElementSubstitutable")!=null && paramPage.getString("elementSubstitutableRoot")!=null){
                wrapper= new ParseXMLSAXRuleWrapper(saxOutputMap, index_1,tools.getParameterPage().getString("parentRuleContext"),tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"),rootElement);
                }
              else if(paramPage.getString("parentRuleContext") !=null && !paramPage.getString("parentRuleContext").equals("")){
              	wrapper= new ParseXMLSAXRuleWrapper(saxOutputMap, index_1,tools.getParameterPage().getString("parentRuleContext"),rootElement);
              	}
              else{
              	// Chosen when parentRuleContext is null or empty; rootElement is null in all three
              	// branches.
              	wrapper= new ParseXMLSAXRuleWrapper(saxOutputMap, index_1,rootElement);
              	}
        	((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
        	((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
            // The raw "xmlString" text and the step page class name are set on the wrapper before
            // it is attached, so a failure in either step leaves the page without a wrapper.
            myStepPage.attachJavaObject(wrapper);

            }catch (Exception ex) {
            	// Only the message text of the caught exception is kept, appended directly after
            	// the fixed prefix with no separator.
            	throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
            }
    }

    public void fuaInit() {
    }
    public void fuaDestroy() {
    }

    /**
     * The single rule key reported by getUsedRules.
     */
    private static final String[] oDependencies = { "Rule-Parse-XML:LOGAGENTINFOVIEW!AGENTINFO" };

    /**
     * Returns the shared static array directly, so changes made by a caller are seen by every
     * later call.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * A single fixed descriptor built at class load; getDependentRuleInfos returns this same
     * array.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("LOGAGENTINFOVIEW!AGENTINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGAGENTSINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGAGENTSINFO LOGAGENTINFOVIEW!AGENTINFO #20210617T022744.897 GMT", "!LOGAGENTINFOVIEW!AGENTINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1095567290) };

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * Returns a constant that depends on no state.
     */
    public static String getFUAContentHash()
    {
        return "9b62611721b567566553da3eb582a819";
    }

    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-Interface-LogAgentsInfo";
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
     * Returns a new array holding the rule set name and then the version from oTraceInfo_0;
     * calling it any number of times gives equal contents.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] {
        oTraceInfo_0.getRuleSetName(),
        oTraceInfo_0.getRuleSetVersion()
        };
    }

    /**
     * Set during class initialisation, before any trace method can be called, even though it is
     * declared last.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGAGENTSINFO LOGAGENTINFOVIEW!AGENTINFO #20210617T022744.897 GMT", "PegaAES-Interface-LogAgentsInfo LogAgentInfoView AgentInfo", "PegaAES", "09-01-01", "20210617T022744.897 GMT");

  }
