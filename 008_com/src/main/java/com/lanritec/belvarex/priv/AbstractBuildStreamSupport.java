/*
 * Base class for stream builders built on BuildStream, with constructors taking either an Activity
 * and stream type or a PegaStreamAPI. Subclasses supply execute(), and perform() just runs it. A
 * transient flag starts false and can only be switched on. The other methods return fixed
 * defaults: no personal data, no trace info, no dispatch, and always a directive stream.
 */
package com.lanritec.belvarex.priv;

import Pega.Activity;
import Pega.BuildStream;

import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public
abstract class AbstractBuildStreamSupport extends BuildStream
{
  private static final String VERSION = ModuleVersion.register ("$Id: AbstractBuildStreamSupport.java 146103 2015-07-29 16:01:18Z DevUserOne $");

  protected IAutoStreamRuntime pzAuto;

  public
  AbstractBuildStreamSupport
  ( Activity aContext
  , byte     aStreamType
  )
  {
    super (aContext, aStreamType);
  }

  public
  AbstractBuildStreamSupport
  ( PegaStreamAPI aTools
  )
  {
    super (aTools);
  }

  public boolean hasPersonal()
  {
    return false;
  }

  public String getPersonal()
  {
    return "";
  }

  /**
   * Only setTransient() changes this, and nothing here resets it, so once set the instance stays
   * transient.
   */
  protected boolean mIsTransientImpl = false;

  public StreamBuilderToolKit tools;
  protected PegaStreamAPI pega;
  
  public void setTransient() {
      mIsTransientImpl = true;
  }
  
  public boolean isTransient() {
      return mIsTransientImpl;
  }  

  public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return null;
  }

  abstract public void execute();

  public void perform()
  {
    execute();
  }

  protected boolean pzDispatchToInvokedMethod()
  {
    return false;
  }
  
  public boolean isDirectiveStream(){
	  return true;
  }
}
