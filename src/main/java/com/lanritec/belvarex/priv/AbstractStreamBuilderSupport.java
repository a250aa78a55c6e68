/*
 * Base for stream-builder support classes on top of the AbstractFUASupportTop defaults. It holds
 * runtime references (auto-stream runtime, package runtime, toolkit and stream API) for
 * subclasses, has a no-op page-setup hook, and reports itself as a directive stream.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public abstract class AbstractStreamBuilderSupport extends AbstractFUASupportTop
{
	protected IAutoStreamRuntime  pzAuto;
	  
	    
  private static final String VERSION = ModuleVersion.register ("$Id: AbstractStreamBuilderSupport.java 99841 2014-07-31 16:59:29Z DevUserThree $");

  public StreamBuilderToolKit tools;
  protected PegaStreamAPI    pega;
  protected IPackageRuntime        pzPackageRuntime;

  /**
   * Hook that does nothing here; subclasses may override it to prepare pages.
   */
  protected void initRequiredPages ()
  {
    return;
  }
  

    public boolean isDirectiveStream() {
		return true;
	}

}
