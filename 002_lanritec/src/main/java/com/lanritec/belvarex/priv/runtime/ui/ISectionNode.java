/*
 * Holds the rendering state of one UI section: its name, a unique hash and a context hash, the
 * using page and step page, atomic-update and non-auto markers, and include info as a map. Two int
 * read-only statuses are kept, the current one and the original one, each with its own getter and
 * setter, so changing the current status does not overwrite the original. The non-auto marker has
 * only a setter with no argument and a query.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface ISectionNode
{
  public static final String VERSION = ModuleVersion.register("$Id: ISectionNode.java 0 2019-10-10 14:59:49Z - $");
  
  public String getSectionName();
  
  public String getUniqueHash();
  
  public void setUniqueHash(String uniqueHashValue);
  
  public String getContextHash();
  
  public void setAtomicUpdate(boolean state);
  
  public boolean isAtomicUpdateEnabled();

  public Map<String, Object> getSectionIncludeInfo(); 
  
  public void setUsingPage(String usingPage);
  
  public String getUsingPage();
  
  public void setStepPage(ClipboardPage stepPage);
  
  public ClipboardPage getStepPage();
  
  public void setReadOnlyStatus(int status);
  
  public int getReadOnlyStatus();
  
  /**
   * The interface declares no way to unset this marker once set, and isSectionNonAuto only reads
   * it.
   */
  public void markSectionNonAuto();
  
  public boolean isSectionNonAuto();
  
  public int getOriginalReadOnlyStatus();
  
  public void setOriginalReadOnlyStatus(int status);
  
  public void setContextHash(String inContextHash);

  
}
