/*
 * Converts the step page between the clipboard and JSON text, using an entity map built for the
 * Log-System-State-Configuration-PRLogging class and the pzSystemStateJSONMapper model. perform
 * reads the executionMode parameter and does one of two things: it writes the page as JSON into
 * the jsonData parameter, or it reads jsonData back onto the page. Prolog, tracing and epilog
 * calls surround that work. The constructor calls cleanForReuse, which binds the context to both
 * tools and pega and clears per-run state. Static fields hold the metadata, dependencies and trace
 * record that the accessors return.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ra_model_pzsystemstatejsonmapper_fe43b2c8cc7ef122651384c548bca3b3 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzSystemStateJSONMapper.Log_System_State_Configuration_PRLogging.Model");



    public ra_model_pzsystemstatejsonmapper_fe43b2c8cc7ef122651384c548bca3b3(PegaAPI pegaContext) {
        super();
        cleanForReuse(pegaContext);
    }

    /**
     * Mode choice, traced: an empty value or "Serialize" writes JSON, and "DESERIALIZE" reads
     * jsonData. Any other text, such as "READ", throws PRRuntimeException, because matching
     * ignores case but accepts only these two words.
     */
    public void perform() {
        HashStringMap modelKeys =  new HashStringMap();
        modelKeys.putString("pxObjClass","Rule-Obj-Model");
        
        RuleTraceInfo _ruleInfo = oTraceInfo_0;

        pega.modelProlog(_ruleInfo);

        // The flag is set when any one of the four trace events is enabled for this rule, so
        // enabling only "Action Begin" turns it on.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",_ruleInfo) || 
                                    pega.isTraceEnabled("Data Transform End",_ruleInfo) || 
                                    pega.isTraceEnabled("Action Begin",_ruleInfo) || 
                                    pega.isTraceEnabled("Action End",_ruleInfo));

      // This runs before the try, as do the prolog and the trace check, so an exception here
      // bypasses both the catch and modelEpilog.
      myStepPage = tools.getStepPage();
      
      try{
        ClipboardDataStreamMapper cdsm = tools.getClipboardDataStreamMapper(DataFormat.JSON);
        EntityMapBuilder emb =  cdsm.getEntityMapBuilder();
        // The map is rebuilt on every call, and its class and model names decide which page
        // properties the JSON carries in either direction.
        EntityMap map = emb.buildEntityMapFromModel("Log-System-State-Configuration-PRLogging",  "pzSystemStateJSONMapper",  tools);
        // an empty executionMode is treated as SERIALIZE
        if(!tools.getParamValue("executionMode").equalsIgnoreCase("SERIALIZE") && !tools.getParamValue("executionMode").isEmpty()){
        	if(tools.getParamValue("executionMode").equalsIgnoreCase("DESERIALIZE")){
        		// The whole jsonData parameter is read, and deserialize writes the mapped values
        		// onto the step page captured above.
        		java.io.Reader reader =  new StringReader(tools.getParamValue("jsonData"));
        		cdsm.deserialize(myStepPage, reader,  map);
        	}else{
        		throw new PRRuntimeException("In order to apply this data transform you must specify either SERIALIZE or DESERIALIZE in params.executionMode");
        	}
        }else{
        	java.io.Writer writer = new StringWriter();
        	cdsm.serialize(myStepPage, writer,  map);
        	// This replaces any earlier jsonData value, so the caller reads the result from the
        	// same parameter it would pass in for DESERIALIZE.
        	tools.putParamValue("jsonData",  writer.toString());
        }
      }catch(RuntimeException exception){
        // The failure is recorded on the trace, then the same exception is rethrown unchanged, and
        // the finally block still runs the epilog.
        traceActionEnd(_ruleInfo, null, exception);
        throw exception; 
      }finally{
        // Runs on success and on failure alike, pairing with modelProlog above.
        modelEpilog(_ruleInfo);
      }

    }

    


    /**
     * One map is shared by every instance, and getMetadata returns this map itself, not a copy.
     */
    private static final Map oMetaData = new HashMap(1);

    static{
    oMetaData.put(".pyCallSuperClassModel","true");
}
public Map getMetadata()
{
    return oMetaData;
}

    /**
     * getUsedRules returns this array as it is, and getDependentRuleInfos returns
     * oDependentRuleInfos the same way.
     */
    private static final String[] oDependencies = { "Rule-Obj-Model:PZSYSTEMSTATEJSONMAPPER" };
private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("PZSYSTEMSTATEJSONMAPPER","Rule-Obj-Model","LOG-SYSTEM-STATE-CONFIGURATION-PRLOGGING",false,"","Pega-RulesEngine","08-01-01","RULE-OBJ-MODEL LOG-SYSTEM-STATE-CONFIGURATION-PRLOGGING PZSYSTEMSTATEJSONMAPPER #20180713T132711.134 GMT","!PZSYSTEMSTATEJSONMAPPER",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-308575216)};

    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;



public void fuaInit(){}
  public void fuaDestroy(){}
  public String[] getUsedRules(){ return oDependencies; }
  public DependentRuleInfo[] getDependentRuleInfos(){ return oDependentRuleInfos;}
  public static String getFUAContentHash() {return "fb43747cd6b94a0f1267f0cfe6610feb"; }


public String getDefinitionAppliesToClass(){ return "Log-System-State-Configuration-PRLogging";}
  public String getAspect(){ return "Model"; }
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){ return oTraceInfo_0; }
  /**
   * Builds a new two-element array on each call, with the rule set name first and its version
   * second, both taken from oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion(){ return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};}



  /**
   * A reused instance must pass through here with its new context before perform runs: tools and
   * pega get the same object, and the step page and rule key are reset.
   */
  public void cleanForReuse(PegaAPI pegaContext)
  {
    tools = pegaContext;
    pega = pegaContext;
    
      myStepPage = null;
    pz_CurrentRuleKey = "";
  }


  String pz_CurrentRuleKey = "";


  private ClipboardPage myStepPage;

  /**
   * This one trace record serves perform for the prolog, trace checks, failure trace and epilog,
   * and serves the two unqualified-version accessors.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL LOG-SYSTEM-STATE-CONFIGURATION-PRLOGGING PZSYSTEMSTATEJSONMAPPER #20180713T132711.134 GMT", "Log-System-State-Configuration-PRLogging pzSystemStateJSONMapper", "Pega-RulesEngine", "08-01-01", "20180713T132711.134 GMT");

}
