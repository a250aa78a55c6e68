package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * All interaction with the Pega management system occurs through this interface.
 */
public interface PegaManagement 
{
  /**
   * Registered with ModuleVersion when the interface is first initialized. getSystemInfo and
   * retrieveSystemInfo have the same documented contract. Both run in the context of the caller's
   * requestor. SystemInfoToZip reports its outcome as a result message string.
   */
  static final String VERSION = ModuleVersion.register("$Id: PegaManagement.java 101940 2014-08-21 19:03:20Z developer4 $");
  
  /**
   * Returns the requestor management interface.
   * 
   * @return Requestor interface to be used locally for the lifetime of the calling process.
   */
  public PegaRequestorManagement getPegaRequestorManagement();
  
  /**
   * Returns a clipboard content containing system information that is relevant for setting up pal for
   * the support staff. This information is what is normally shown in a pal report header. Operates in the
   * context of the callers requestor.
   * 
   * @return ClipboardPage containing the result (pal data, Warning, Error messages).
   */
  public ClipboardPage getSystemInfo();
  
  /**
   * Returns a clipboard content containing system information that is relevant for setting up pal for
   * the support staff. This information is what is normally shown in a pal report header. Operates in the
   * context of the callers requestor.
   * 
   * @return ClipboardPage containing the result (pal data, Warning, Error messages).
   */
  public ClipboardPage retrieveSystemInfo();
  
  /**
   * Packs the system information into a zip file.
   * 
   * @return result message
   */
  public String SystemInfoToZip();
}
