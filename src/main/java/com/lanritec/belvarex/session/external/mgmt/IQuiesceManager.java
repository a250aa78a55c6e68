/*
 * Declares quiesce handling through a list of exiled requestors that can be added to by id,
 * tested, counted and cleared. It also invalidates a session through the servlet request and
 * response, and handles quiesce system pulses.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IQuiesceManager {

  public static final String VERSION = ModuleVersion.register("$Id: IQuiesceManager.java 55052 2013-05-10 15:41:25Z MaxLee $");

  /**
   * Checks by user name and session id, not by requestor id.
   */
  public boolean tooManyExiledRequests(String username, String sessionId);

  public boolean isExiledRequestorListEmpty();

  public void invalidateSession(HttpServletRequest request, HttpServletResponse response) ;

  boolean isRequestorExiled(String id);

  void clearExiledRequestorList();
  
  public void exileRequestor(String id);
  
  public int getExiledRequestorListSize();
  
  public void handleQuiesceSystemPulse(String id);

}
