/*
 * Declares a cache of OAuth 2 client registration records held as clipboard pages and found by
 * client ID. It also finds a client ID for a user name and takes changes as a page or a pulse map.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

public interface OAuth2ClientCache { 

  public final static String VERSION = ModuleVersion.register( "$Id: OAuth2ClientCache.java  pat $");
  
   public ClipboardPage getClientRegistrationRecord(PublicAPI aPublicAPI, String clientId);
   

  
    /**
     * Unlike the other caches here, the change hooks take no PublicAPI or thread argument.
     */
    public void noteChange(ClipboardPage aChangedPage);
  
    public void pulseChange(StringMap aPulseMap);

	public String getClientIdFromCache(PublicAPI pub, String uName);

}
