/*
 * Declares a narrow set of thread accessors for other modules: database, public API, thread page,
 * authorization, requestor and page creation. IPRThread extends it and redeclares several of
 * these.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IPRThreadForModules {

  public static final String VERSION = ModuleVersion.register("$Id$");
  
  public Database getDatabase();

  public ClipboardPage createPage(final String structureName, final String pageName);
  
  public PublicAPI getPublicAPI();

  public ClipboardPage getThreadPage();
  
  public PRAuthorization getAuthorization();
  
  /**
   * IPRThread overrides this to return the narrower IPRRequestor type.
   */
  public IPRRequestorForModules getRequestor();

}
