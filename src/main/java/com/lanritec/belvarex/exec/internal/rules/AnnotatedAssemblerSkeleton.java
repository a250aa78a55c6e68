package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

public class AnnotatedAssemblerSkeleton extends Assembler implements JavaGenerator
{
  public static final String COPYRIGHT = "Copyright (c) 2012  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: AnnotatedAssemblerSkeleton.java 0 2019-10-10 14:59:01Z - $");

  private static final LogHelper oLog = new LogHelper(AnnotatedAssemblerSkeleton.class);
  
  // keys of the rule instance this assembler depends upon
  private static final StringMap gInvalidatingInstanceKeys;
  static {
    gInvalidatingInstanceKeys = new HashStringMap();
    gInvalidatingInstanceKeys.putString("pxObjClass", "Rule-Message");
    gInvalidatingInstanceKeys.putString("pyClassName", "@baseclass");
    gInvalidatingInstanceKeys.putString("pyRuleSet", "RandDAssemblerSample");
    gInvalidatingInstanceKeys.putString("pyRuleSetVersion", "01-01-01");
    gInvalidatingInstanceKeys.putString("pxCreateDateTime", "20120618T193526.229 GMT");
    gInvalidatingInstanceKeys.putString("pxUpdateDateTime", "20120618T193704.531 GMT");
    gInvalidatingInstanceKeys.putString("pyMessageName", "com.lanritec.belvarex.exec.internal.rules.AnnotatedAssemblerSkeleton");
  }

  private static final String gUniqueAssemblerId;
  static {
    gUniqueAssemblerId = "AnnotatedAssemblerSample-20120511-001";
  }
  
  /**
   * Returns the shared static map, not a copy.
   */
  public static StringMap getAssemblerDependency() {
    return gInvalidatingInstanceKeys;
  }
  
  
  public AnnotatedAssemblerSkeleton(FirstUseAssembler aFUA)
  {
    super((Assembler) aFUA);
  }

  public String getInterfaceName()
  {
    return "Activity, FUASupport";
  }

  /** Returns instance property name that holds pages and classes used. */
  public String getPagesAndClassesName()
  {
    return null;
  }

  /**
   * A class can be generated with or without a constructor based on
   * the kinds of code generated in some or all of its method bodies.
   * This string is non-null if and only if the constructor is needed.
   */
  public String getConstructorBody()
  {
    // you don't want a constructor, so none will be generated
    return null;
  }
  
  @Override
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
   // A null method name means the keys are sent to tools.doAction at run time; a non-null name
   // emits only a bare call such as "name()" with no semicolon.
   if (aMethodName == null)
    {
      String keys = getUniqueID("keys");
      addImport("com.lanritec.belvarex.pub.util.StringMap");
      addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
      addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
      // The generated code acquires a map from the thread-local factory and releases it after
      // doAction; doAction throwing would skip the release, since no finally is emitted.
      addCode("StringMap ").append(keys).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
      Iterator iter = aKeys.keySet().iterator();
      while (iter.hasNext())
      {
        String keyName = (String) iter.next();
        addCode(keys).append(".putString(\"").append(keyName).append("\", ");
        // Each key's value expression is emitted in place as the second argument of putString.
        aKeys.getExpression(keyName).addExpression(true,false);
        addCode(");\n");
      }
      addCode("tools.doAction(").append(keys).append(", tools.getStepPage(), tools.getParameterPage());\n");
      addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(keys).append(");\n");
    } 
    else 
    {
      addCode(aMethodName).append("()");
    }
  }

  public void methodHeader()
  {
    // produce:
    //
    // public void perform() {
    //
    addCode("public void perform() {\n");
  }

  /**
   * Both branches emit the same runtime doAction call, so the inlining setting does not change the
   * output; the return value is always 0.
   */
  public byte methodAccess(ExpressionMap aKeys)
  {
    if (noInlining())
    {
      methodCall(null, aKeys);
      return 0;
    } 
    else
    {
      methodCall(null, aKeys);
      return 0;
    }
  }

  public void methodAbsent(String aMsgDescr)
  {
    // generate code to essentially do
    //
    // com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError("blah");
    //
    addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
    // The message goes through a string expression, so it reaches the generated source as a quoted
    // literal and not as raw code.
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }

  public void methodBody(int aCircumstanceCount)
  {
    // the rule's Java source becomes the method body
    addCode(getDefinition().getString(".JavaSource")).append('\n');
  }

  public void methodFinish()
  {
    addCode("}\n");
    generateInit();
    generateDestroy();
    addImport("com.belvarex.generated.*");
  }

  public String getLocalParametersName()
  {
    // there are no local params by choice, we're using passed-in params instead
    return null;
  }

  public String getParametersName()
  {
    return null;
  }

  public String getDefinedPrimaryPageClass()
  {
    String primaryClass = getDefinition().getStringIfPresent("pyClassName");
    return primaryClass == null ? "@baseclass" : primaryClass;
  }

  /**
   * These versioned and init/close hooks are unsupported; calling any of them throws
   * UnsupportedOperationException.
   */
  public void methodInit() {
    throw new UnsupportedOperationException();
  }

  public void methodClose() {
    throw new UnsupportedOperationException();
  }

  public void methodCallVersion(String aVersion) {
    throw new UnsupportedOperationException();
  }

  public String methodVersionHeader(int aVersion) {
    throw new UnsupportedOperationException();
  }

  public void methodVersionFinish(int aVersion) {
    throw new UnsupportedOperationException();
  }
  
  /** 
   * Informs the manager of a dependency on the given assembler id and
   * records the repository instance identified by the given keys as used.
   * 
   * @param aUniqueAssemblerId The system-wide unique assembler id to depend upon 
   * @param aInvalidatingInstanceKeys The keys identifying the instance whose
   *        changes mark this assembly as stale. 
   */
  public void emitAssemblerDependency(
    String aUniqueAssemblerId,
    StringMap aInvalidatingInstanceKeys )
  { 
    // 1. Make this depend on unique assembler id
    //
    getManager().noteAdditionalDependency(aUniqueAssemblerId);
  
    // 2. Note information about instance upon which we depend
    //
    
    // 2.1 First, create the instance appropriate for referencing the target
    //
    StringMap dependentInstance =
      computeAssemblerDependency(aInvalidatingInstanceKeys);  
  
    // 2.2 Second, extract details to create the engine info object
    RuleDependencyInformation dinfo =
      PREngineProvider.getGen().createRuleDependencyInfo();
  
    // If the open in computeAssemblerDependency failed, these values come from the given keys and
    // not from the stored instance.
    dinfo.setRequestedObjClass(dependentInstance.getString("pxObjClass"));
    dinfo.setRequestedClassName(dependentInstance.getString("pyClassName"));
    dinfo.setRuleSet(dependentInstance.getString("pyRuleSet"));
    dinfo.setRulesetVersion(dependentInstance.getString("pyRuleSetVersion"));
    dinfo.setUpdateDateTime(dependentInstance.getString("pxUpdateDateTime"));
  
    // 2.3 Determine the family name and key for dependency
    String objClassName = dependentInstance.getString("pxObjClass");
    EngineClassDefinition.I classDef = null;
    try
    {
      InstanceNameAPI inAPI = PREngineProvider.getData().getInstanceName();
      classDef = PREngineProvider.getData().getClassMap().getDef(objClassName);
      dinfo.setFamilyName(inAPI.getFamilyName(classDef, dependentInstance));
      // A class-definition or database failure is logged and swallowed, so noteInstanceUsed is
      // skipped and the caller is not told.
      dinfo.setInsKey(inAPI.getHandle(dependentInstance, classDef, (EngineDatabase)getDatabase()));
  
      noteInstanceUsed(dinfo);
    }
    catch (BadClassDefinitionException e)
    {
      oLog.error("Problem emitting assembler dependency information", e);
    }
    catch (DatabaseException e)
    {
      oLog.error("Problem emitting assembler dependency information", e);
    }
  
  }
  
  /**
   * Opens the instance identified by the given keys.
   * 
   * @param aKeys The keys of the instance.
   * @return the opened instance, or the given keys if it could not be read.
   */
  public static StringMap computeAssemblerDependency(StringMap aKeys) {
    StringMap derivedKeys = null;
    // With no thread context no database is read and the keys come back unchanged.
    PRThread thread = ThreadContainer.get();
    if (thread != null) {
      Database db = thread.getDatabase();
      try {
        derivedKeys = db.open(aKeys, false);
      } 
      catch (DatabaseException e) {
        // if it fails, we don't know more than what we're provided
        oLog.warn("Problem reading dependent instance", e);
      }
    }
    // A null result from open, whether from failure or no match, falls back to the caller's own
    // keys, so the result is never null when aKeys is not null.
    if (derivedKeys == null) {
      return aKeys;
    } 
    return derivedKeys;
  }
  
}
