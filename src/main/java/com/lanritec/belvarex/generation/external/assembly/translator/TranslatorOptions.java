/*
 * Holds default constants for translator choices and one static check, checkTranslatorOptions,
 * that looks up a fixed list of retired setting keys and logs a forced warning for each key it
 * finds. Each test is independent and runs in source order, so several keys that are present give
 * several warnings in that order. All but one key are read from the engine settings; the remaining
 * one is read from the bootstrap properties.
 */
package com.lanritec.belvarex.generation.external.assembly.translator;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Has only static members, so nothing here creates or needs an instance.
 */
public class TranslatorOptions
{
  /**
   * The version string is passed to ModuleVersion.register once, when the class is initialized,
   * and the returned value is kept in this private field.
   */
  private static final String VERSION = ModuleVersion.register(
    "$Id: TranslatorOptions.java 159798 2015-10-22 15:59:27Z RileyParker $");

  /**
   * Logger bound to this class; every warning from the check goes through its warnForced method.
   */
  private static final LogHelper oLog = new LogHelper(TranslatorOptions.class);

  /** Default choice for the parser family. */
  public static final String PARSERFAMILYNAME_DEFAULT = "Prpc71Expr"; //$NON-NLS-1$

  /** Default choice for the code generator class. */
  public static final String CODEGENERATORCLASS_DEFAULT = "CodeGenStrategy7xA4"; //$NON-NLS-1$

  /** Default choice for using the JVM's native double floating-point type. */
  public static final boolean USENATIVEDOUBLE_DEFAULT = false;

  /** Default choice for using the block4 support for contiguous sets. */
  public static final boolean USEBLOCK4CONTIGUOUSSETS_DEFAULT = false;

  // optimizations.
  /** Default choice for enabling block analysis. */
  public static final boolean USE71BLOCKANALYSIS_DEFAULT = true;

  /** Default choice for enabling constant folding. */
  public static final boolean USE71CONSTANTFOLDING_DEFAULT = false;

  /** Default choice for enabling assignment type simplification. */
  public static final boolean USE71ASSIGNMENTTYPESIMPLIFICATION_DEFAULT = true;

  /** Default choice for enabling intrinsic function translation. */
  public static final boolean USE71INTRINSICFUNCTIONS_DEFAULT = true;

  /** Default choice for enabling parser assignment. */
  public static final boolean USE71PARSERASSIGNMENT_DEFAULT = true;



  /**
   * This method checks to see if old translator options, which are no longer supported, are detected and
   * logs warnings.
   *
   */
  public static void checkTranslatorOptions()
  {
    // Only presence matters: a non-null result from getSetting logs the warning whatever the value
    // is, and null counts as not set. Every test calls PREngineProvider.getExec() again, so the
    // executor and its settings must be available whenever this method runs. Example: if only
    // translator/usenativedouble is set, exactly one warning, for that key, is logged.
    if( PREngineProvider.getExec().getSettings().getSetting("translator/useparserfamily") != null )
    {
      oLog.warnForced( "Translator option, 'translator/useparserfamily' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/usecodegenerator") != null )
    {
      oLog.warnForced( "Translator option, 'translator/usecodegenerator' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/usenativedouble") != null )
    {
      oLog.warnForced( "Translator option, 'translator/usenativedouble' is no longer supported" );
    }

    // The optimization and generation switches that follow are tested the same way; none of the
    // tests returns early, so a missing key never stops the later ones.
    if( PREngineProvider.getExec().getSettings().getSetting("translator/optimization/use71BlockAnalysis") != null )
    {
      oLog.warnForced( "Translator option, 'translator/optimization/use71BlockAnalysis' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/optimization/use71ConstantFolding") != null )
    {
      oLog.warnForced( "Translator option, 'translator/optimization/use71ConstantFolding' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/optimization/use71AssignmentTypeSimplification") != null )
    {
      oLog.warnForced( "Translator option, 'translator/optimization/use71AssignmentTypeSimplification' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/optimization/use71IntrinsicFunctions") != null )
    {
      oLog.warnForced( "Translator option, 'translator/optimization/use71IntrinsicFunctions' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/use71PropSetGeneration") != null )
    {
      oLog.warnForced( "Translator option, 'translator/use71PropSetGeneration' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("translator/use71ParserAssignment") != null )
    {
      oLog.warnForced( "Translator option, 'translator/use71ParserAssignment' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("assembly/model/useBlock4ContiguousSets") != null )
    {
      oLog.warnForced( "Translator option, 'assembly/model/useBlock4ContiguousSets' is no longer supported" );
    }

    // This key alone is looked up in the bootstrap properties rather than the engine settings, and
    // its warning calls it a Bootstrap Property.
    if( PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.generation.parseroverride") != null )
    {
      oLog.warnForced( "Bootstrap Property, 'com.lanritec.belvarex.generation.parseroverride' is no longer supported" );
    }

    // The last three keys are written with a leading slash, unlike those above, and are passed to
    // getSetting exactly as written.
    if( PREngineProvider.getExec().getSettings().getSetting("/Compatibility/CheckForTopLevelClassMismatch") != null )
    {
      oLog.warnForced( "Translator option, '/Compatibility/CheckForTopLevelClassMismatch' is no longer supported" );
    }

    if( PREngineProvider.getExec().getSettings().getSetting("/translator/pandc/comparepandcalgorithms") != null )
    {
      oLog.warnForced( "Translator option, '/translator/pandc/comparepandcalgorithms' is no longer supported" );
    }

   if( PREngineProvider.getExec().getSettings().getSetting("/translator/pandc/use6xalgorithms") != null )
    {
      oLog.warnForced( "Translator option, '/translator/pandc/use6xalgorithms' is no longer supported" );
    }

}

}
