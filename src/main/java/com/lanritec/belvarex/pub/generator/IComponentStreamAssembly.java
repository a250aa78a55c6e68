package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface providing access to page stream related assembly functionality
 * for components.
 */

public interface IComponentStreamAssembly
{
  /**
   * Registers this file's revision string when the interface is initialised.
   */
  public final String VERSION = ModuleVersion.register ("$Id: IComponentStreamAssembly.java 207274 2016-08-08 06:09:40Z ParkerLane $");
  
  /**
   * @param cpage - ClipboardPage of the component
   * @return - The assembled code
   */
  public String assembly(ClipboardPage cpage);
  
  /**
   * Generate the assembly meta data for the component. <br>
   * 
   * @param aPage - Clipboard page. 
   */
  public void generateMetaData(ClipboardPage aPage);
    
  /**
   * Generate single or multiple renderers
   */
  public void generateRenderer();
  
  /**
   * Set the page used for Java generation
   * 
   * @param data - is the data page
   */
  
  public void setGenJava(ClipboardPage data);
}
