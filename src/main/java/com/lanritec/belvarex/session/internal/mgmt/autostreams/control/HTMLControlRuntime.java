/*
 * Renders one named HTML control for autostreams, using the executable and thread given at
 * construction. appendControlMarkup pushes a GET_STREAM stack frame for the control and asks the
 * generator for its compiled code. If that code is a RuleContainer, it borrows a ControlBuilder,
 * bumps the thread's PAL count of streams run for controls, and executes the builder with the cell
 * page overrides. A finally block then returns the builder, pops the frame and services thread
 * interrupts.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.control;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.general.internal.stream.controls.AssemblyParametersInternal;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.ControlBuilder;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Provides a runtime capability needed by autostreams
 * 
 */
public class HTMLControlRuntime {

	/** Version string registered with ModuleVersion. */
	private static final String VERSION = ModuleVersion.register("$Id: Executable.java 207693 2016-08-11 23:17:59Z devuser $");

	/** Logging variable. */
	private static final LogHelper oLog = new LogHelper(HTMLControlRuntime.class);

  /**
   * A separate logger named ControlAssembly, used only when the generator returns an unexpected
   * type.
   */
  private static final LogHelper oLogControlAssembly = new LogHelper("ControlAssembly");

  IExecutable mExecutable;
  IPRThread mThread;

  public HTMLControlRuntime(IExecutable aExecutable, IPRThread aThread) {
    mExecutable = aExecutable;
    mThread = aThread;
  }

  public void appendControlMarkup(String aControlName, AssemblyParameters aControlParams) {
    // The name is upper-cased and used both in the stack frame and for the generator lookup, so
    // "textInput" and "TEXTINPUT" find the same rule.
    String controlName = aControlName.toUpperCase();
    // The frame uses the executable's current parameter and step pages and is pushed before the
    // try, so the finally block always pops it.
    PRStackFrame stackFrame = mExecutable.pushStackFrame(
				mExecutable.getParameterPage(), mExecutable.getStepPage(), 
				true, false,
				PRStackFrame.Type.GET_STREAM, "Rule-HTML-Property", controlName);
    // Kept null until a builder is borrowed, so finally returns only what was actually taken.
    ControlBuilder controlBuilder = null;
    GeneratedJava genCode = null;
    try {
      genCode = PREngineProvider.getGen().get(mExecutable, controlName, aControlParams);
      // Any other result is logged and nothing is rendered; no exception is thrown.
      if (genCode instanceof RuleContainer) {
        controlBuilder = (ControlBuilder)((RuleContainer)genCode).borrowInstance(mExecutable);            
        // The counter goes up before execute runs, so a failing control is still counted.
        PALCount streamCounter = getStreamPALCounter();
        streamCounter.increment();
        // aControlParams must be an AssemblyParametersInternal, or this cast throws
        // ClassCastException.
        ClipboardPage cellPageOverrides = ((AssemblyParametersInternal)aControlParams).getCellPageOverrides(
            					(RuleContainer)genCode, mThread);
        controlBuilder.execute(cellPageOverrides);
      }
      else {
        oLogControlAssembly.error("Unexpected return type from PREngineProvider.getGen().get(): expected a RuleContainer");
      }
    }
    catch (RuleNotFoundException rnfe) {
      // Each of the three lookup and assembly failures is rethrown unchecked, keeping the message
      // and cause.
      throw new PRRuntimeException(rnfe.getMessage(), rnfe);
  	}
    catch (FirstUseAssemblerException fuae) 
  	{
  		throw new PRRuntimeException(fuae.getMessage(), fuae);
  	}
    catch (UnresolvedAssemblyError uae) 
  	{
  		throw new PRRuntimeException(uae.getMessage(), uae);
  	}
    finally {
      // Returning the borrowed instance to its container lets it be reused.
      if (controlBuilder != null) {
        ((RuleContainer)genCode).returnInstance(controlBuilder);
      }
      if (stackFrame != null)
        mExecutable.popStackFrame(stackFrame, false);

      // Interrupts are serviced on every exit, including after an exception.
      mThread.serviceInterrupts();
    }
  }

  /**
   * Looks up the run-stream-for-control count statistic on this thread's PAL.
   */
  protected PALCount getStreamPALCounter() {
    PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
    IPAL pal = (IPAL)mThread.getPAL();
    return (PALCount)pal.getStatVal(psf.getRunStreamForControlCount());
  }
}
