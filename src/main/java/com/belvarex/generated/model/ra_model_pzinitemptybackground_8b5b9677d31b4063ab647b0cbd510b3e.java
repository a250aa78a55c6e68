/*
 * Applies the pzInitEmptyBackgroundEngine model to the invoking activity's step page, wrapped in
 * model and action tracing calls. The constructor and cleanForReuse set the context and clear
 * per-run state, so one instance can be reset and run again through perform. perform reads the
 * step page, chooses a target class, builds a three-entry model key and passes it to applyModel.
 * The other methods return fixed metadata, dependency lists and the shared trace info.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pzinitemptybackground_8b5b9677d31b4063ab647b0cbd510b3e extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail

{

  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pzInitEmptyBackground.Embed_Skin_Background.Model");


public ra_model_pzinitemptybackground_8b5b9677d31b4063ab647b0cbd510b3e( PegaAPI aContext )
{
  // Delegating to cleanForReuse gives a new instance the same starting state as a reused one.
  cleanForReuse( aContext );
}

public void perform(
)
{
  HashStringMap modelKeys = new HashStringMap();
  modelKeys.putString( "pxObjClass", "Rule-Obj-Model" );

  final RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
  pega.modelProlog( pz_CurrentTraceInfo );
  // Data transform tracing is turned on when any one of the four listed trace events is enabled
  // for this rule's trace info.
  setDataTransformBeingTraced(
       pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)
    || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)
    || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)
    || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo) );

  // The step page is read again on every run, because cleanForReuse leaves it null.
  myStepPage = tools.getStepPage();
  
  try
  {
    actionProlog(pz_CurrentTraceInfo, "1","Apply Data Transform pzInitEmptyBackgroundEngine",null,null);
    {
      // The class comes from the step page when there is one. A null page, or an empty class name,
      // falls back to Embed-Skin-Background.
      String pz_modelClass_1 = null;
      { if ( myStepPage != null )
      { pz_modelClass_1 = myStepPage.getClassName();
        }
      }
      { if ( ( pz_modelClass_1 == null ) || ( pz_modelClass_1.length() == 0 ) )
        { pz_modelClass_1 = "Embed-Skin-Background";
          }
        }
      { StringMap pz_modelKey_1 = new com.lanritec.belvarex.pub.util.HashStringMap( 3 );
        pz_modelKey_1.putString( "pxObjClass", "Rule-Obj-Model" );
        pz_modelKey_1.putString( "pyModelName", "pzInitEmptyBackgroundEngine" );
        pz_modelKey_1.putString( "pyClassName", pz_modelClass_1 );
        // The step page passed here may be null, because the null check above only affects the
        // class name.
        tools.applyModel( myStepPage, pz_modelKey_1, null );
      }
      ;
    }
    actionEpilog(pz_CurrentTraceInfo, "1","Apply Data Transform pzInitEmptyBackgroundEngine",null,null);
    ;
  } // end try action block
  catch (RuntimeException e)
  {
    // A runtime failure is recorded as the end of action 1 and then rethrown. The finally block
    // runs modelEpilog on both success and failure, which pairs it with modelProlog.
    traceActionEnd(pz_CurrentTraceInfo, null, e);
    throw e;
  }
  finally
  {
    modelEpilog(pz_CurrentTraceInfo);
  }


}



public Map getMetadata()
{
  return oMetaData;
}

/**
 * The static map is filled once when the class loads, and getMetadata returns this same instance
 * on every call.
 */
private static final Map oMetaData = new HashMap( 1 );

static
{
  oMetaData.put( ".pyCallSuperClassModel", "true" );
}


/**
 * fuaInit and fuaDestroy do nothing, so reuse relies only on cleanForReuse.
 */
public void fuaInit()
{
}

public void fuaDestroy()
{
}

public String[] getUsedRules()
{
  return oDependencies;
}
private static final String[] oDependencies = new String[] {
    "Rule-Obj-Model:PZINITEMPTYBACKGROUND"
  };

public DependentRuleInfo[] getDependentRuleInfos() {
  return oDependentRuleInfos;
}
private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {
      new DependentRuleInfo("PZINITEMPTYBACKGROUND", "Rule-Obj-Model","EMBED-SKIN-BACKGROUND",false,"","Pega-UIDesign","08-01-01","RULE-OBJ-MODEL EMBED-SKIN-BACKGROUND PZINITEMPTYBACKGROUND #20180713T133937.654 GMT","!PZINITEMPTYBACKGROUND", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -204619141 )
  };

public static String getFUAContentHash()
{
  return "e22d632a8ee03c73fff42964595cc438";
}

public String getDefinitionAppliesToClass()
{
  return "Embed-Skin-Background";
}

public String getAspect()
{
  return "Model";
}

public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
{ return oTraceInfo_0;
}


/**
 * A new two-element array is built on each call, holding the rule set name and then the version
 * from the shared trace info.
 */
public static String[] getRuleSetForUnqualifiedVersion()
{ return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
}



public void cleanForReuse(
  PegaAPI aContext
)
{
  // tools and pega are set to the same context object.
  tools = aContext;
  pega  = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
}




      // constants for iteration control
      private static final int CODE_CONTINUE = 0,
                               CODE_EXIT_ITERATION = 1,
                               CODE_EXIT_MODEL = 2;




/** Step page of the invoking activity */
private ClipboardPage myStepPage;


String pz_CurrentRuleKey = "";

/**
 * The same trace info is shared by perform and the two unqualified-version getters.
 */
private static final RuleTraceInfo oTraceInfo_0;
  static
  {
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-SKIN-BACKGROUND PZINITEMPTYBACKGROUND #20180713T133937.654 GMT", "Embed-Skin-Background pzInitEmptyBackground", "Pega-UIDesign", "08-01-01", "20180713T133937.654 GMT");
  }

}
