/*
 * Extends PegaAPI with execution internals: stack-frame push and pop, typed value reads for
 * chaining, localized text lookup, tracer and profiler hooks, and the current first-use Assembler.
 * Some PegaAPI members are redeclared here with @Override. The remaining methods cover rule-set
 * lookups, the calling IExecutable, presumed class name, builder and input-processing flags, and
 * locking across threads. Members without modifiers are still public and abstract.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;

import java.util.Date;

public abstract interface IExecutable extends PegaAPI
{
  public static final String VERSION = ModuleVersion.register("$Id: IExecutable.java 153583 2015-09-14 16:07:19Z DrewParker $");

  public abstract String getActivityStepDetails();

  public abstract int getClosestRulesetVersion(RulesetList rulesets, LibraryMetadata.TripletMetadata[] libraries);

  @Override
  public abstract PRStackFrame popStackFrame(boolean beStrict);

  /**
   * The lookup is keyed by a StringMap of hash codes, and failures surface as
   * FirstUseAssemblerException.
   */
  public abstract GeneratedJava getImplementation(StringMap hashCodes)
    throws FirstUseAssemblerException;

  @Override
  public abstract boolean sortPageList(ClipboardProperty target, ClipboardProperty source, String[][] options);

  @Override
  public abstract ClipboardPage getExpressionFUA(ClipboardPage fuaStepName, boolean checkInheritance);

	/**
	 * Unlike popStackFrame, pop takes no strictness flag and returns nothing.
	 */
	public abstract void pop();
  
  public abstract ClipboardProperty getCircumstanceProperty(String pageReference);
  
  /**
   * These six readers take the same ClipboardProperty and differ only in return type. The
   * BigDecimal here is the ICU class imported above, not java.math.BigDecimal.
   */
  public abstract String getStringValueForChaining(ClipboardProperty memberProperty);
  public abstract boolean getBooleanValueForChaining(ClipboardProperty memberProperty);
  public abstract Date getDateValueForChaining(ClipboardProperty memberProperty);
  public abstract double getDoubleValueForChaining(ClipboardProperty memberProperty);
  public abstract BigDecimal getBigDecimalValueForChaining(ClipboardProperty memberProperty);
  public abstract int getIntegerValueForChaining(ClipboardProperty memberProperty);
  
  public abstract String getActivityRuleSet();

  public abstract IExecutable getCaller();

  public abstract ApplicationProfiler getProfiler();

  public abstract void setBackgroundTracerSession(TracerSession tracerSession);

  public abstract boolean isActiveBackgroundTracerSessionAvailable();
  
  public abstract void setTracerSession(TracerSession tracerSession);

  public abstract Assembler getCurrentFUAInstance();

  public abstract void setCurrentFUAInstance(Assembler fuaInstance);

  /**
   * The two overloads differ only in the trailing Assembler. The no-Assembler form pairs with
   * getCurrentFUAInstance and setCurrentFUAInstance, which also work on an Assembler.
   */
  public abstract String getLocalizedTextForString(String localizationKey, String defaultString, byte useDefault, RuleDependencyInformation dependencies);

  public abstract String getLocalizedTextForString(String localizationKey, String defaultString, byte useDefault, RuleDependencyInformation dependencies, Assembler fuaInstance);

  public abstract void setInputProcessing(boolean processingInput);

  public abstract String getPresumedClassName();

  public abstract void setPresumedClassName(String presumedClassName);

  public abstract void setInBuilder(boolean inBuilder);
  
  /**
   * Takes another IPRThread. The two methods that follow are an increment and decrement pair with
   * no arguments.
   */
  public abstract void holdLockOfOtherThread(IPRThread otherThread);

  public abstract void incrReqSharedPagesLockHeld();

  public abstract void decrReqSharedPagesLockHeld();

  public LoggingServiceManagerWithoutPrivilegeCheck getLoggingServiceManagerWithoutPrivilegeCheck();

  /**
   * Returns an untyped Object. Its inputs are a range string, a page, three flags, a
   * DefaultValueForType and a PropertyReference.I access object.
   */
  Object getAnyValueInTypeViaPropRef(String range, ClipboardPage clipboard, boolean processTransform, boolean addNew, boolean copyOwner, ClipboardObject.DefaultValueForType typeIfMutable, PropertyReference.I access);
  
  /**
   * This returns a PRStackFrame, the same type that popTrustedContextStackFrame takes as its ID,
   * so a pushed frame can be handed back to pop.
   */
  PRStackFrame pushTrustedContextStackFrame(ParameterPage Caller, ClipboardPage Parameters, boolean UseRuleCache, boolean GenerateDebugInfo, PRStackFrame.Type FrameType, String actStepName, String Purpose, String Pattern);
  
	PRStackFrame popTrustedContextStackFrame(PRStackFrame ID, boolean PopAllFrames);
}
