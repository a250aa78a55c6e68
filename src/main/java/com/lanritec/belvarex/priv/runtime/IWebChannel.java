/*
 * Declares create, update, delete and open-for-edit operations on web channels, removal from
 * dynamic navigation, and Constellation portal generation and update, each taking PublicAPI first.
 * Create and update share identical parameter lists.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IWebChannel {
  /**
   * Deletion, open-for-edit and navigation removal declare DatabaseException, while the remaining
   * methods declare PRException.
   */
  public void deleteWebChannel(PublicAPI tools,String className,String name) throws DatabaseException;
  
  public void createWebChannel(PublicAPI tools,ClipboardPage oClipboardPage,ClipboardPage oConfigurationClipboardPage,ClipboardPage oValidationPage,String sOrientation) throws PRException;

  public void updateWebChannel(PublicAPI tools,ClipboardPage oClipboardPage,ClipboardPage oConfigurationClipboardPage,ClipboardPage oValidationPage,String sOrientation) throws PRException;

  public void openWebChannelForEdit(PublicAPI tools,String templateClassName) throws DatabaseException;
  
  public void removePageFromDynamicNavigation(PublicAPI tools,
			String pageName, String pageClassName, String pyOwner) throws DatabaseException;
  
  /**
   * Generation also takes an answers page and a target rule set name, while the update form below
   * takes only the options page.
   */
  public void generateConstellationPortal(PublicAPI tools,ClipboardPage portalOptionsPage,ClipboardPage answersPage,String targetRuleSet) throws PRException;
  public void updateConstellationPortal(PublicAPI tools,ClipboardPage portalOptionsPage) throws PRException;
}
