/*
 * Base implementation of FUASupport that gives fixed defaults: no personal data, an empty personal
 * string, null trace info and no dispatch. It also holds a transient flag that can be set once but
 * never cleared.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.runtime.FUASupport;

public abstract class AbstractFUASupportTop implements FUASupport{
	
  private static final String VERSION = ModuleVersion.register ("$Id: AbstractFUASupportTop.java 50199 2013-03-28 21:49:29Z DevUserTwo $");
  
 @Override
 public boolean hasPersonal()
 {
   return false;
 }

 @Override
 public String getPersonal()
 {
   return "";
 }
 
/**
 * Starts false. setTransient() is the only writer, and it only ever sets true.
 */
protected boolean mIsTransientImpl = false;

 @Override
 public void setTransient()
 {
   mIsTransientImpl = true;
 }

 @Override
 public boolean isTransient()
 {
   return mIsTransientImpl;
 }  

@Override
public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
{
 return null;
}

protected boolean pzDispatchToInvokedMethod()
{
 return false;
 }
}
