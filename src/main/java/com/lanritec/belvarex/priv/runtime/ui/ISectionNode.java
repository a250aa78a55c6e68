package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * ISectionNode is the base class definition for objects representing
 * both master (UI/renderer) sections, as well as 'leaf' section instances.
 */
public interface ISectionNode
{
  /**
   * Registers this interface's version string with ModuleVersion when the interface is first
   * initialized.
   */
  public final static String VERSION = ModuleVersion.register("$Id$");
  
  /**
   * Returns the human-readable section name.
   * @return the rule name
   */
  public abstract String getSectionName();

  /**
   * Returns the section's unique hash.
   * @return the section's unique hash
   */
  public abstract String getUniqueHash();

  /**
   * Sets the node's unique hash.
   * @param uniqueHash the node's unique hash
   */
  public abstract void setUniqueHash(final String uniqueHash);

  /**
   * Returns the section's context hash.
   * @return the section's context hash
   */
  public abstract String getContextHash();
  
  /**
   * Sets the status of atomic update.
   * @param isAtomic
   */
  public abstract void setAtomicUpdate(boolean isAtomic);
  
  /**
   * Returns boolean flag to represents flow action uniqueStreamID
   * @return isAtomic
   */
  public abstract boolean isAtomicUpdateEnabled();

  /**
   * Returns generated section metadata that is needed when
   * the section is included from another stream.
   * @return the metadata
   */
  public abstract Map<String, Object> getSectionIncludeInfo();
  
  /**
   * Sets the handle token for the source record (e.g. WorkObject, WorkHistory)
   * for embedded 'unique stream' operations inside included sections that
   * reference the 'PublicAPI'.
   * @param usingPage the containing page for the embedded 'unique stream' operations
   */
  public abstract void setUsingPage(final String usingPage);

  /**
   * Returns the source page (token/handle) when embedded sections resolve 
   * 'WorkObject' (API) references during operations like offline packaging.
   * @return the containing page for the embedded 'unique stream' operations
   */
  public abstract String getUsingPage();
  
  /**
   * Set the stream's source clipboard page, used to see if current section/stream node 
   * is a case step and to then record the case step's properties onto the actual
   * stream root source page (for set privilege evaluation and mobile step
   * evaluation.)
   * @param stepPage the clipboard page representing the step (e.g. CleanCurrent.PageInstructions.job0)
   */
  public abstract void setStepPage(final ClipboardPage stepPage);

  /**
   * Returns the source clipboard page, used to see if current section/stream node
   * is a case step and to then record the case step's properties onto the actual 
   * stream root source page (for set privilege evaluation and mobile step
   * evaluation.)
   * @return the clipboard page representing the step 
   */
  public abstract ClipboardPage getStepPage();
  
  /*
   * Set the ReadOnly status of the section.
   */
  public void setReadOnlyStatus(int readOnlyStatus);
  
  /*
   * get the ReadOnly status of the section.
   */
  public int getReadOnlyStatus();
  
  /**
   * Set the section(Control Section) status as Non Auto.
   */
  public void markSectionNonAuto();

  /**
   * Returns boolean flag to represents if section is non auto
   * @return isAuto
   */
  public abstract boolean isSectionNonAuto();
  
  /**
   * get the original ReadOnly status of the section this will always be variable. One at the ctrl level.
   * @return
   */
  public abstract int getOriginalReadOnlyStatus();
  
  /**
   * Store the previous readonly status of the control.
   * @param originalReadOnlyStatus
   */
  public abstract void setOriginalReadOnlyStatus(int originalReadOnlyStatus);

  /**
   * The context hash setter pairs with getContextHash; the parameter name refers to a unique hash,
   * but it sets the context hash.
   */
  public abstract void setContextHash(String pzUniqueHash);
}
