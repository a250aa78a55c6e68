/*
 * Wraps a user name and password so they can be handed to authentication as an interface
 * credential map.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * A user name and password handed to authentication: the schemes read them from the interface
 * credentials under "UserIdentifier" and "Password".
 */
public class BasicCredentials implements IAuthenticationInterface
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mUserName;
  private final String mPassword;

  public BasicCredentials(String aUserName, String aPassword)
  {
    mUserName = aUserName;
    mPassword = aPassword;
  }

  public Map getInterfaceCredentials()
  {
    // A new map is built per call, so a caller that changes it never alters the stored values. A
    // null name or password becomes a null entry.
    HashMap hmCredentials = new HashMap();
    hmCredentials.put("UserIdentifier", mUserName);
    hmCredentials.put("Password", mPassword);
    return hmCredentials;
  }
}
