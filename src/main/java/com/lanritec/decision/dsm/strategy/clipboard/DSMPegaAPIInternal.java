/*
 * Presents a wrapped PegaAPI as an IExecutable and as a platform Runtime by forwarding each call
 * to the delegate. Most methods cast getDelegate() to one of those two interfaces and pass the
 * arguments through unchanged, so the delegate must implement that interface or the call fails
 * with ClassCastException. parameterPageConstructor is the only method that tests the delegate's
 * type first, and it falls back to a new ParameterPage. getTools and getPega do not use the
 * delegate and reach the API through the current thread instead.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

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
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.priv.util.OutputType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.PageIterator;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This extends DSMPegaAPI with access to internal and non-internal APIs used by
 * the platform services.
 */
public class DSMPegaAPIInternal extends DSMPegaAPI implements IExecutable, com.lanritec.platform.executionengine.runtime.Runtime {

  private static final String VERSION = ModuleVersion.register("$Id: DSMPegaAPIInternal.java 202023 2016-07-05 12:50:48Z AlexandrosZervakis $");

  /**
   * API constructor.
   *
   * @param executable the executable PegaAPI
   */
  public DSMPegaAPIInternal(PegaAPI executable) {
    super(executable);
  }

  /**
   * putKnownPages runs only after the superclass has been set up with the executable, so the
   * supplied pages are registered on a fully initialised wrapper.
   */
  public DSMPegaAPIInternal(final PegaAPI executable, final Map<String, ClipboardPage> knownPages) {
    super(executable);
    putKnownPages(knownPages);
  }

  /**
   * The wrapper keeps no lock count of its own; increments and decrements both land on the
   * delegate, so keeping them balanced is up to the caller.
   */
  @Override
  public void decrReqSharedPagesLockHeld() {
    ((IExecutable) getDelegate()).decrReqSharedPagesLockHeld();
  }

  @Override
  public String getActivityRuleSet() {
    return ((IExecutable) getDelegate()).getActivityRuleSet();
  }

  @Override
  public String getActivityStepDetails() {
    return ((IExecutable) getDelegate()).getActivityStepDetails();
  }

  /**
   * Each of the typed ...ValueForChaining getters hands the property to the delegate and returns
   * its result as is; nothing is converted or cached here.
   */
  @Override
  public BigDecimal getBigDecimalValueForChaining(final ClipboardProperty property) {
    return ((IExecutable) getDelegate()).getBigDecimalValueForChaining(property);
  }

  @Override
  public boolean getBooleanValueForChaining(final ClipboardProperty property) {
    return ((IExecutable) getDelegate()).getBooleanValueForChaining(property);
  }

  @Override
  public IExecutable getCaller() {
    return ((IExecutable) getDelegate()).getCaller();
  }

  @Override
  public ClipboardProperty getCircumstanceProperty(final String axis) {
    return ((IExecutable) getDelegate()).getCircumstanceProperty(axis);
  }

  /**
   * The rulesetNameMatches array is passed through as given, and the delegate alone decides which
   * version is closest.
   */
  @Override
  public int getClosestRulesetVersion(final RulesetList rulesetList, final LibraryMetadata.TripletMetadata[] rulesetNameMatches) {
    return ((IExecutable) getDelegate()).getClosestRulesetVersion(rulesetList, rulesetNameMatches);
  }

  /**
   * Getter and setter for the current assembler both go to the delegate, so the value read here is
   * whatever the delegate holds, not a copy.
   */
  @Override
  public Assembler getCurrentFUAInstance() {
    return ((IExecutable) getDelegate()).getCurrentFUAInstance();
  }

  @Override
  public Date getDateValueForChaining(final ClipboardProperty property) {
    return ((IExecutable) getDelegate()).getDateValueForChaining(property);
  }

  @Override
  public double getDoubleValueForChaining(final ClipboardProperty property) {
    return ((IExecutable) getDelegate()).getDoubleValueForChaining(property);
  }

  @Override
  public int getIntegerValueForChaining(final ClipboardProperty property) {
    return ((IExecutable) getDelegate()).getIntegerValueForChaining(property);
  }

  @Override
  public String getLocalizedTextForString(final String originalText, final String label, final byte mode, final RuleDependencyInformation ruleDependencyInformation) {
    return ((IExecutable) getDelegate()).getLocalizedTextForString(originalText, label, mode, ruleDependencyInformation);
  }

  /**
   * This overload differs from the previous one only by methodFUA, which is forwarded as given.
   */
  @Override
  public String getLocalizedTextForString(final String originalText, final String label, final byte mode, final RuleDependencyInformation ruleDependencyInformation, Assembler methodFUA) {
    return ((IExecutable) getDelegate()).getLocalizedTextForString(originalText, label, mode, ruleDependencyInformation, methodFUA);
  }

  /**
   * Like the current assembler, the presumed class name lives only on the delegate and is set
   * through setPresumedClassName.
   */
  @Override
  public String getPresumedClassName() {
    return ((IExecutable) getDelegate()).getPresumedClassName();
  }

  @Override
  public ApplicationProfiler getProfiler() {
    return ((IExecutable) getDelegate()).getProfiler();
  }

  @Override
  public String getStringValueForChaining(final ClipboardProperty property) {
    return ((IExecutable) getDelegate()).getStringValueForChaining(property);
  }

  @Override
  public void holdLockOfOtherThread(final IPRThread thread) {
    ((IExecutable) getDelegate()).holdLockOfOtherThread(thread);
  }

  @Override
  public void incrReqSharedPagesLockHeld() {
    ((IExecutable) getDelegate()).incrReqSharedPagesLockHeld();
  }

  /**
   * No frame bookkeeping happens here; the pop is entirely the delegate's.
   */
  @Override
  public void pop() {
    ((IExecutable) getDelegate()).pop();
  }

  @Override
  public boolean isActiveBackgroundTracerSessionAvailable() {
    return ((IExecutable) getDelegate()).isActiveBackgroundTracerSessionAvailable();
  }

  /**
   * The background tracer session and the regular tracer session are set separately, and both
   * setters store only on the delegate.
   */
  @Override
  public void setBackgroundTracerSession(final TracerSession traceSession) {
    ((IExecutable) getDelegate()).setBackgroundTracerSession(traceSession);
  }

  @Override
  public void setCurrentFUAInstance(final Assembler assembler) {
    ((IExecutable) getDelegate()).setCurrentFUAInstance(assembler);
  }

  /**
   * The in-builder and input-processing flags are stored only on the delegate.
   */
  @Override
  public void setInBuilder(final boolean value) {
    ((IExecutable) getDelegate()).setInBuilder(value);
  }

  @Override
  public void setInputProcessing(final boolean value) {
    ((IExecutable) getDelegate()).setInputProcessing(value);
  }

  @Override
  public void setPresumedClassName(final String className) {
    ((IExecutable) getDelegate()).setPresumedClassName(className);
  }

  @Override
  public void setTracerSession(final TracerSession value) {
    ((IExecutable) getDelegate()).setTracerSession(value);
  }

  // non-internal APIs
  @Override
  public LoggingServiceManagerWithoutPrivilegeCheck getLoggingServiceManagerWithoutPrivilegeCheck() {
    // Although grouped as non-internal, this still casts to IExecutable, so it needs the same
    // delegate type as the methods above.
    return ((IExecutable) getDelegate()).getLoggingServiceManagerWithoutPrivilegeCheck();
  }

  @Override
  public Object getAnyValueInTypeViaPropRef(final String reference, final ClipboardPage basePage, final boolean avoidAutoChain,
      final boolean ifPresent, final boolean backChain, final ClipboardObject.DefaultValueForType targetType, final PropertyReference.I ref) {
    // All seven arguments go through in the same order; flags such as avoidAutoChain, ifPresent
    // and backChain are interpreted by the delegate.
    return ((IExecutable) getDelegate()).getAnyValueInTypeViaPropRef(reference, basePage, avoidAutoChain, ifPresent, backChain, targetType, ref);
  }

  @Override
  public PRStackFrame pushTrustedContextStackFrame(final ParameterPage newParam, final ClipboardPage stepPage, final boolean setPrimary,
      final boolean newStatus, final PRStackFrame.Type type, final String label1, final String label2, final String label3) {
    // Push and pop of trusted context frames both reach the same delegate, and the frame object
    // passes straight through with no tracking here.
    return ((IExecutable) getDelegate()).pushTrustedContextStackFrame(newParam, stepPage, setPrimary, newStatus, type, label1, label2, label3);
  }

  @Override
  public PRStackFrame popTrustedContextStackFrame(final PRStackFrame stackFrame, final boolean endOfMethod) {
    return ((IExecutable) getDelegate()).popTrustedContextStackFrame(stackFrame, endOfMethod);
  }

  @Override
  public <T> T get(final Class<T> cl) {
    // Unlike the IExecutable methods, this and the remaining Runtime methods cast to Runtime, so
    // the delegate must implement that interface too.
    return ((com.lanritec.platform.executionengine.runtime.Runtime) getDelegate()).get(cl);
  }

  @Override
  public PublicAPI getTools() {
    // Each call builds a new DSMPegaAPI around getPega(), so callers get a fresh wrapper rather
    // than this object or the delegate.
    return new DSMPegaAPI(getPega());
  }

  @Override
  public PegaAPI getPega() {
    // The API comes from getThread() rather than from the delegate, and the cast fails with
    // ClassCastException if the thread's public API is not a PegaAPI.
    return (PegaAPI) getThread().getPublicAPI();
  }

  @Override
  public ParameterPage parameterPageConstructor(final List<InputBinding> inputBindings, final List<OutputType> outputTypes) {
    PegaAPI delegate = getDelegate();
    // A delegate without Runtime gets an empty ParameterPage, and inputBindings and outputTypes
    // are then ignored.
    if (delegate instanceof com.lanritec.platform.executionengine.runtime.Runtime) {
      return ((com.lanritec.platform.executionengine.runtime.Runtime) delegate).parameterPageConstructor(inputBindings, outputTypes);
    }
    return new ParameterPage();
  }

  @Override
  public PageIterator createIterator(ClipboardProperty property) {
    return ((com.lanritec.platform.executionengine.runtime.Runtime) getDelegate()).createIterator(property);
  }

  @Override
  public ClipboardPage safeFindPage(final String pageName, final String context) {
    return ((com.lanritec.platform.executionengine.runtime.Runtime) getDelegate()).safeFindPage(pageName, context);
  }
}
