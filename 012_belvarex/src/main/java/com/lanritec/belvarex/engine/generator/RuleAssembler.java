package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * Assemble a JAVA based rule.
 */
public class RuleAssembler extends FUAInstance implements JavaGenerator, JavaGeneratorExtended {

  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleAssembler.java,v 1.17 2006/04/26 21:10:23 devuser Exp $");

  static Class loadedRuleAssemblerClass;

  private static final LogHelper oLog = new LogHelper(loadedRuleAssemblerClass == null ? (loadedRuleAssemblerClass = lookupClass("com.lanritec.belvarex.engine.generator.RuleAssembler")) : loadedRuleAssemblerClass);

  /*
   * Private fields
   */
  private Executable mContext;

  /*
   * Names and other fields for code generation
   */
  private String mPagesAndClassesName = null;

  private String mLocalParametersName = null;

  private String mParametersName = null;

  private String mDefinedPrimaryPageClass = "@baseclass";

  /**
   * Construct a new assembler.
   * 
   * @param aCaller assembler
   */
  public RuleAssembler(FirstUseAssembler aCaller) {
    // The cast requires callers to be FUAInstance objects.
    super((FUAInstance) aCaller);
  }


  /**
   * A comma-separated list of interface names for the generated class.
   */
  public String getInterfaceName() {
    return "Activity, FUASupport";
  }

  /**
   * The pages and classes name set through setPagesAndClassesName.
   */
  public String getPagesAndClassesName() {
    return mPagesAndClassesName;
  }


  /**
   * The local parameters name set through setLocalParametersName.
   */
  public String getLocalParametersName() {
    return mLocalParametersName;
  }


  /**
   * The parameters name set through setParametersName.
   */
  public String getParametersName() {
    return mParametersName;
  }


  public String getConstructorBody() {
    return null;
  }


  /**
   * This assembler builds whole classes through getCode and buildClass; the per-method generator
   * hooks are unsupported and throw if called.
   */
  public void methodAbsent(String aMsgDescr) {
    throw new UnsupportedOperationException("RuleAssembler-methodAbsent");
  }


  public byte methodAccess(ExpressionMap aKeys) {
    throw new UnsupportedOperationException("RuleAssembler-methodAccess");
  }


  public void methodBody(int aCircumstanceCount) {
    throw new UnsupportedOperationException("RuleAssembler-methodBody");
  }


  public void methodCall(String aMethodName, ExpressionMap aKeys) {
    throw new UnsupportedOperationException("RuleAssembler-methodCall");
  }


  public void methodFinish() {
    throw new UnsupportedOperationException("RuleAssembler-methodFinish");
  }


  public void methodHeader() {
    throw new UnsupportedOperationException("RuleAssembler-methodHeader");
  }

  
  // Save caller
  public void finishCtor(Executable aCaller) {
    // The caller is kept because getCode creates pages and runs the doFUA activity through it;
    // finishCtor must run before getCode.
    mContext = aCaller;
    super.finishCtor(aCaller);
  }

  
  /**
   * Get the Java code for the current rule.
   * 
   * @param aCode where generated code is written
   * @return name of the generated class
   */
  public String getCode(StringBuffer aCode) {
    // set up calling FUA instance in page
    String usePageName = getUniqueID("GenJava");
    // The page carries this assembler so the activity can call back into it; its name travels in
    // the pyGenJava parameter.
    ClipboardPage usePage = mContext.createPage("Code-Pega-GeneratedJava", usePageName);
    usePage.putObject("pyFUAInstance", this);
    usePage.putObject("pyAssembler", this);

    // generate code and dependencies
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-Activity");
    keys.putString("pyActivityName", "doFUA");
    ParameterPage parms = new ParameterPage();
    if (isEditing())
      parms.putString("isEditing", "true");
    parms.putString("pyGenJava", usePageName);

    // The activity may replace pyGenJava with the name of another page, so the name is read back
    // from the parameters afterwards.
    mContext.doActivity(keys, getDefinition(), parms);

    // Get Java code for Java method
    String pyGenJava = parms.getString("pyGenJava");
    // The returned page is used only if it exists and has class Code-Pega-GeneratedJava; otherwise
    // no imports or dependencies are recorded.
    ClipboardPage genJava = mContext.findPage(pyGenJava);
    if ((genJava != null) && !genJava.getClassName().equals("Code-Pega-GeneratedJava"))
      genJava = null;

    // collect imports and dependencies from the generated java page
    if ((genJava != null) && genJava.getClassName().equals("Code-Pega-GeneratedJava")) {

      // import packages from generated java page
      ClipboardProperty descriptor = genJava.getProperty(".pyImports");

      if (!descriptor.isEmpty()) {
        Iterator iter = descriptor.iterator();
        while (iter.hasNext()) {
          ClipboardProperty toImport = (ClipboardProperty) iter.next();
          addImport(toImport.getStringValue());
        }
      }

      // remember that we used the activity instance
      mManager.noteInstanceUsed(keys, null);

      // all instance dependencies are in generated java
      descriptor = genJava.getProperty(".pyInstancesUsed");
      if (!descriptor.isEmpty()) {
        Iterator iter = descriptor.iterator();
        while (iter.hasNext()) {
          ClipboardProperty usedPage = (ClipboardProperty) iter.next();
          mManager.noteInstanceUsed(usedPage.getPageValue(), null);
        }
      }

      // ruleset and class dependencies are read but not recorded
      descriptor = genJava.getProperty(".pyRuleSetsUsed");
      if (descriptor.isEmpty()) {}

      descriptor = genJava.getProperty(".pyClassRequired");
      if (descriptor.isEmpty()) {}
    }

    // header
    addClassContext(aCode);

    // add class header
    addClassHeader(aCode);

    // set body
    String implementation = null;
    if (genJava != null)
      implementation = genJava.getString(".pyGeneratedJava");

    // A missing or blank implementation yields a perform method that throws, so the class still
    // compiles.
    if (implementation != null && implementation.trim().length() > 0) {
      aCode.append(implementation);
    } else {
      // dummy perform
      aCode.append("public void perform() {\n").append("\tthrow new UnsupportedOperationException();\n").append("}\n");
    }

    // add the init code on class
    generateInit();

    // add the destroy code on class
    generateDestroy();

    // Add ruleset used comment for debugging
    aCode.append(mManager.getUsedRuleSet());

    // Add debugging code for list of unused rules.
    aCode.append(mManager.getRuleListDiagnostic());

    // close class
    aCode.append("}\n");

    // clean up clipboard
    usePage.putObject("pyFUAInstance", null);
    // References to this assembler are cleared before the pages are removed from the thread.
    usePage.putObject("pyAssembler", null);
    mContext.getThread().removePage(usePage);

    if (genJava != null) {
      genJava.putObject("pyFUAInstance", null);
      genJava.putObject("pyAssembler", null);
      mContext.getThread().removePage(genJava);
    }

    // return class name
    return mManager.mJavaName;
  }

  /**
   * Create the new class.
   */
  public final void buildClass() throws FirstUseAssemblerException {

    // get definition
    try {
      // A null result from open means no such rule and is reported as RuleNotFound.
      mDefinitions = new Object[] { mManager.mDatabase.open(mKeys, false) };
    } catch (DatabaseException aErr) {
      throw new FirstUseAssemblerException("RuleAssembler-DatabaseException" + "\t" + aErr.getMessage());
    }
    if (mDefinitions[0] == null)
      throw new FirstUseAssemblerException("RuleAssembler-RuleNotFound");

    String className = null;
    int status;

    // Both buffers come from a pool and are released in the finally below, so they must not be
    // used after compile.
    StringBuffer log = StringBufferFactory.acquire(1024);
    StringBuffer code = StringBufferFactory.acquire(60 * 1024);
    String logStr = null;

    try {
      ((PALCount) mManager.getPALStat(PALStatistic.oJavaAssembleCount)).increment();
      PALDuration palJavaAssembleTime = (PALDuration) mManager.getPALStat(PALStatistic.oJavaAssembleTime);
      // Assembly timing is recursive, since getCode can trigger nested assemblies; compile timing
      // is not.
      palJavaAssembleTime.startRecursiveTiming();
      try {
        className = getCode(code);
      } finally {
        palJavaAssembleTime.stopTiming();
      }
      // The code is copied to a String before the buffer is released to the pool.
      String codeString = code.substring(0, code.length());

      // compile class
      ((PALCount) mManager.getPALStat(PALStatistic.oJavaCompileCount)).increment();
      PALDuration palCompileTime = (PALDuration) mManager.getPALStat(PALStatistic.oJavaCompileTime);
      palCompileTime.startTiming();
      try {
        status = oCompiler.compile(className, codeString, log);

      } finally {
        palCompileTime.stopTiming();

        // save compiler log before we release it and the code
        logStr = log.substring(0, log.length());

        StringBufferFactory.release(log);
        log = null;
        StringBufferFactory.release(code);
      }
    } catch (Exception aErr) {
      oLog.error(className + " buildClass threw Exception", aErr);
      // Any exception during assembly or compile is logged and counted as a failed compile; logStr
      // can then be null.
      status = -1;
    }

    // dump the compiler log on any nonzero status (may only be warnings);
    // only -1 is treated as a failed compile
    if (status != 0) {
      // Any nonzero status logs the compiler output, but only -1 throws; other nonzero values are
      // treated as success.
      oLog.info(logStr);
    }

    if (status == -1)
      throw new FirstUseAssemblerException("RuleAssembler-CompileFailed" + "\t" + className + "\t" + logStr);
  }


  /**
   * Set the pages and classes name.
   *
   * @param aName pages and classes name
   */
  public void setPagesAndClassesName(String aName) {
    mPagesAndClassesName = aName;
  }


  /**
   * Set the parameters name.
   *
   * @param aName name for parameters
   */
  public void setParametersName(String aName) {
    mParametersName = aName;
  }


  /**
   * Set the local parameters name.
   *
   * @param aName name for local parameters
   */
  public void setLocalParametersName(String aName) {
    mLocalParametersName = aName;
  }


  /**
   * Set the primary class name of the rule.
   *
   * @param aName name for primary class
   */
  public void setDefinedPrimaryPageClass(String aName) {
    mDefinedPrimaryPageClass = aName;
  }


  /**
   * Get the primary page class of the rule.
   *
   * @return defined primary page class
   */
  public String getDefinedPrimaryPageClass() {
    return mDefinedPrimaryPageClass;
  }

  static Class lookupClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
