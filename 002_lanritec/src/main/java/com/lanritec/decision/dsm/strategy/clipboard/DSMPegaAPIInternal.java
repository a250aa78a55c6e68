/*
 * Wraps a PegaAPI delegate, which the DSMPegaAPI superclass holds, so that it can also be used as
 * an IExecutable. Each method overridden here casts getDelegate() to IExecutable and passes its
 * arguments and result through unchanged. The class has no fields besides its constants, so these
 * calls add no state or logic. The constructors do not check the cast: a delegate that is not also
 * an IExecutable is accepted, but each forwarding method then throws ClassCastException when
 * called.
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
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;

import java.util.Date;
import java.util.Map;

/**
 * Custom implementation of {@link PegaAPI}.
 * 
 */
public class DSMPegaAPIInternal extends DSMPegaAPI implements IExecutable
{

	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: DSMPegaAPIInternal.java 0 2019-10-10 14:59:40Z - $");

	/**
	 * Wraps the delegate without registering any known pages.
	 */
	public DSMPegaAPIInternal(PegaAPI aExecutable)
	{
		super(aExecutable);
	}

	/**
	 * @param aExecutable delegate
	 * @param knownPages map of pages registered as known pages
	 */
	public DSMPegaAPIInternal(PegaAPI aExecutable, Map<String, ClipboardPage> knownPages)
	{
		super(aExecutable);
		// Known pages are registered after the superclass has stored the delegate, through the
		// inherited putKnownPages.
		this.putKnownPages(knownPages);
	}

	/**
	 * This call and incrReqSharedPagesLockHeld go to the same delegate, so a count raised through
	 * this wrapper is lowered on that same object.
	 */
	@Override
	public void decrReqSharedPagesLockHeld()
	{
		((IExecutable) getDelegate()).decrReqSharedPagesLockHeld();
	}

	@Override
	public String getActivityRuleSet()
	{
		return ((IExecutable) getDelegate()).getActivityRuleSet();
	}

	@Override
	public String getActivityStepDetails()
	{
		return ((IExecutable) getDelegate()).getActivityStepDetails();
	}

	@Override
	public BigDecimal getBigDecimalValueForChaining(ClipboardProperty aArg0)
	{
		return ((IExecutable) getDelegate()).getBigDecimalValueForChaining(aArg0);
	}

	@Override
	public boolean getBooleanValueForChaining(ClipboardProperty aArg0)
	{
		return ((IExecutable) getDelegate()).getBooleanValueForChaining(aArg0);
	}

	@Override
	public IExecutable getCaller()
	{
		return ((IExecutable) getDelegate()).getCaller();
	}

	@Override
	public ClipboardProperty getCircumstanceProperty(String aArg0)
	{
		return ((IExecutable) getDelegate()).getCircumstanceProperty(aArg0);
	}

	@Override
	public int getClosestRulesetVersion(RulesetList aArg0, LibraryMetadata.TripletMetadata[] aArg1)
	{
		return ((IExecutable) getDelegate()).getClosestRulesetVersion(aArg0, aArg1);
	}

	@Override
	public Assembler getCurrentFUAInstance()
	{
		return ((IExecutable) getDelegate()).getCurrentFUAInstance();
	}

	@Override
	public Date getDateValueForChaining(ClipboardProperty aArg0)
	{
		return ((IExecutable) getDelegate()).getDateValueForChaining(aArg0);
	}

	@Override
	public double getDoubleValueForChaining(ClipboardProperty aArg0)
	{
		return ((IExecutable) getDelegate()).getDoubleValueForChaining(aArg0);
	}

	@Override
	public int getIntegerValueForChaining(ClipboardProperty aArg0)
	{
		return ((IExecutable) getDelegate()).getIntegerValueForChaining(aArg0);
	}

	/**
	 * The five-argument overload below differs only in also passing an Assembler on to the
	 * delegate.
	 */
	@Override
	public String getLocalizedTextForString(String aArg0, String aArg1, byte aArg2, RuleDependencyInformation aArg3)
	{
		return ((IExecutable) getDelegate()).getLocalizedTextForString(aArg0, aArg1, aArg2, aArg3);
	}

	@Override
	public String getLocalizedTextForString(String aArg0, String aArg1, byte aArg2, RuleDependencyInformation aArg3, Assembler aArg4)
	{
		return ((IExecutable) getDelegate()).getLocalizedTextForString(aArg0, aArg1, aArg2, aArg3, aArg4);
	}

	@Override
	public String getPresumedClassName()
	{
		return ((IExecutable) getDelegate()).getPresumedClassName();
	}

	@Override
	public ApplicationProfiler getProfiler()
	{
		return ((IExecutable) getDelegate()).getProfiler();
	}

	@Override
	public String getStringValueForChaining(ClipboardProperty aArg0)
	{
		return ((IExecutable) getDelegate()).getStringValueForChaining(aArg0);
	}

	@Override
	public void holdLockOfOtherThread(IPRThread aArg0)
	{
		((IExecutable) getDelegate()).holdLockOfOtherThread(aArg0);
	}

	@Override
	public void incrReqSharedPagesLockHeld()
	{
		((IExecutable) getDelegate()).incrReqSharedPagesLockHeld();
	}

	/**
	 * Pops on the delegate itself; this wrapper keeps no stack of its own.
	 */
	@Override
	public void pop()
	{
		((IExecutable) getDelegate()).pop();
	}

	@Override
	public boolean isActiveBackgroundTracerSessionAvailable()
	{
		return ((IExecutable) getDelegate()).isActiveBackgroundTracerSessionAvailable();
	}

	@Override
	public void setBackgroundTracerSession(TracerSession aArg0)
	{
		((IExecutable) getDelegate()).setBackgroundTracerSession(aArg0);
	}

	/**
	 * Stored on the delegate, so getCurrentFUAInstance through this wrapper or through the
	 * delegate returns the same value.
	 */
	@Override
	public void setCurrentFUAInstance(Assembler aArg0)
	{
		((IExecutable) getDelegate()).setCurrentFUAInstance(aArg0);
	}

	@Override
	public void setInBuilder(boolean aArg0)
	{
		((IExecutable) getDelegate()).setInBuilder(aArg0);
	}

	@Override
	public void setInputProcessing(boolean aArg0)
	{
		((IExecutable) getDelegate()).setInputProcessing(aArg0);
	}

	@Override
	public void setPresumedClassName(String aArg0)
	{
		((IExecutable) getDelegate()).setPresumedClassName(aArg0);
	}

	@Override
	public void setTracerSession(TracerSession value)
	{
		((IExecutable) getDelegate()).setTracerSession(value);
	}

	@Override
	public LoggingServiceManagerWithoutPrivilegeCheck getLoggingServiceManagerWithoutPrivilegeCheck()
	{
		return ((IExecutable) getDelegate()).getLoggingServiceManagerWithoutPrivilegeCheck();
	}

	/**
	 * All seven arguments are passed on in the same order, including the flags that control
	 * chaining and presence checks.
	 */
	@Override
	public Object getAnyValueInTypeViaPropRef(String aReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent,
			boolean aBackChain, ClipboardObject.DefaultValueForType aTargetType, PropertyReference.I ref)
	{
		return ((IExecutable) getDelegate()).getAnyValueInTypeViaPropRef(aReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain,
				aTargetType, ref);
	}

	/**
	 * Push and pop both go to the same delegate, so a frame returned here can be handed back to
	 * popTrustedContextStackFrame on this wrapper.
	 */
	@Override
	public PRStackFrame pushTrustedContextStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus,
			PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3)
	{
		return ((IExecutable) getDelegate()).pushTrustedContextStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2,
				aLabel3);
	}

	@Override
	public PRStackFrame popTrustedContextStackFrame(PRStackFrame aStackFrame, boolean aEndOfMethod)
	{
		return ((IExecutable) getDelegate()).popTrustedContextStackFrame(aStackFrame, aEndOfMethod);
	}

}
