package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface to the ControlBuilder.
 */

public interface ControlBuilder extends StreamBuilder
{
	/**
	 * Implicitly static and final, like every interface field.
	 */
	static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

  /***
   * Execute the control builder against a data source page
   * @param   aDataSource - page that control is after
   */

  public void execute(ClipboardPage aDataSource) ;
     
  

}
