package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.runtime.Function;

/* Generated class:  pzControl              */
/* Marked Final:     Y                      */
/* RuleSet version:  08.01.01               */
public class pzGenerateMenuScripts_080101__3730532011175398927 extends pega_uiengine_pzcontrol implements Function {
  /** Sets the logging object to write to the PEGA log file. */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


  /** Emits the script block that loads the control menu scripts once. */
  public Object invoke (Object[] aArgs) throws Exception
  {
    pzGenerateMenuScripts08_01_01((IAssemblyStreamSupport)aArgs[0]);
    return null;
  }

 /** The Function method for rule version 08.01.01.
  * @param assembler -
  */
  public static final void pzGenerateMenuScripts08_01_01
  (     IAssemblyStreamSupport  assembler)
   {
    // The emitted client code loads the menu bundle only once per page, keyed by "ControlMenu". It
    // skips loading when static content JS optimization is active.
    assembler.emitln("if(pzAuto.doOnlyOnce(\"ControlMenu\")){");
    assembler.increaseIndent().emitln("if (!pzAuto.hasStaticContentJSOptimization() ) {");
    // The indent increases and decreases here must stay paired, and the emitted closing braces
    // must match the two opening ifs.
    assembler.increaseIndent();
    IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script",null,"ControlMenu");
    sca.addBundle("pzPega_control_menu_scripts");
    sca.emitContent();
    assembler.decreaseIndent();
    assembler.decreaseIndent().emitln("}");
    assembler.emitln("}");
  }

 /** The Metadata string for rule version 08.01.01 */
private static final String[] pzMetadataString =
  { "pzGenerateMenuScripts"
  , "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEMENUSCRIPTS #20180713T133346.297 GMT"
  , "08-01-01"
  , "20180713T133346.297 GMT"
  , "Pega-UIEngine"
  , "Final"
  };

 /**
 * {@inheritDoc}
  */
  public final String[] pzGetMetaData()
   { return pzMetadataString; }

 /** 
 *  Returns the ruleset name and the rule version:
 *  <ol> <li> 0 - the ruleset name </li>
 *       <li> 1 - the rule version </li>
 *  </ol>
  */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // This returns {"Pega-UIEngine", "08-01-01"}, taken from metadata indexes 4 and 2.
    String[] rule =
      new String[]{pzMetadataString[4], pzMetadataString[2]};
    return rule;
  }
}
