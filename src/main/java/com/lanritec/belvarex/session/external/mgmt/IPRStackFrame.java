/*
 * Declares stack-frame operations: popping and flushing, setting the step page and parameters,
 * setting flags by int code, a match cache keyed by Conclusion and String, and tracking of
 * IPRThread locks taken within the frame.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.exec.external.basic.conclusions.ClassResolvableDatum;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

public abstract interface IPRStackFrame
{
  public static final String VERSION = ModuleVersion.register("$Id: IPRStackFrame.java 95391 2014-06-26 04:50:16Z ChrisTaylor $");
  /**
   * Int codes 0 and 1, the same type as setFlag's first argument; nothing in this interface reads
   * a flag back.
   */
  public static final int USER_DISABLED_AUTOCHAINING = 0;
  public static final int USER_FORCE_RELATIVEPATH_IN_STATICTAG = 1;
  
  public abstract void setFlag(int flag, boolean value);
  
  public abstract PRStackFrame pop()
    throws PRException;
  
  public abstract int flush();
  
  public abstract IPRThread getThread();
  
  public abstract String getLabel();
  
  public abstract void setStepPage(ClipboardPage page);
  
  public abstract void setParameterPage(StringMap parameters);
  
  public abstract void cacheMatch(Conclusion conclusion, String key, ClassResolvableDatum datum);
  
  public abstract ClassResolvableDatum getCachedMatch(Conclusion conclusion, String key);
  
  public abstract void releaseThreadsLockAcqWithinStackFrame();
  
  public abstract List<IPRThread> getThreadslockHeld();
}
