/*
 * Holds the name, requestor and tenant of a secured SOAP service's WS-Security profile. It offers
 * getWssProfile, a static method that reads the profile record and the keystore and truststore
 * records it names into a map of pages. That method is reached through gGetWssProfileMethod,
 * obtained from the session when the class loads, and takes the profile name as its first input.
 * The instance fields serve only handle, which puts them in the text of the exception it throws.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * The XWSS processor's callback handler for a secured SOAP service: it knows the service's
 * WS-Security profile (Data-Admin-Security-WSSecurityProfile) and the requestor and tenant of the
 * service package it is read with. getWssProfile, run under that requestor's lock through
 * gGetWssProfileMethod, reads the profile and the keystore and truststore it names.
 */
public class SOAPSecurityEnvironmentHandler implements CallbackHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * This is resolved in the static initializer, so a failure of getSession or getRunnableMethod
   * surfaces as an error loading this class.
   */
  public static final Method gGetWssProfileMethod = PREngineProvider.getSession().getRunnableMethod(SOAPSecurityEnvironmentHandler.class, "getWssProfile");

  private final String mWssProfileName;
  private final String mRequestorInfo;
  private final TenantIdentifier mTenant;

  public SOAPSecurityEnvironmentHandler(String aWssProfileName, String aRequestorInfo, TenantIdentifier aTenant)
  {
    mWssProfileName = aWssProfileName;
    mRequestorInfo = aRequestorInfo;
    mTenant = aTenant;
  }

  /**
   * Runs under the requestor's lock; aInputs[0] is the profile's name. Returns the profile page
   * under "WSSPROFILE" and the Data-Admin-Security-Keystore pages of its keystore and truststore
   * under "KEYSTOREPAGE" and "TRUSTSTOREPAGE" (absent when the profile names none).
   */
  public static Object getWssProfile(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    String profileName = (String)aInputs[0];
    Map<String, ClipboardPage> artifacts = new HashMap<String, ClipboardPage>();
    // A null or empty name yields an empty map rather than an error, so callers find no WSSPROFILE
    // key.
    if (profileName == null || profileName.length() == 0)
    {
      return artifacts;
    }
    Database db = aRequestor.getThread().getDatabase();
    try
    {
      // Records are opened by class and upper-cased name; for example, profile myProfile opens
      // DATA-ADMIN-SECURITY-WSSECURITYPROFILE MYPROFILE. A null result becomes an unchecked error.
      ClipboardPage profile = db.open("DATA-ADMIN-SECURITY-WSSECURITYPROFILE " + profileName.toUpperCase(), false);
      if (profile == null)
      {
        throw new PRRuntimeException("Unable to find Data-Admin-Security-WSSecurityProfile " + profileName);
      }
      artifacts.put("WSSPROFILE", profile);
      putKeystore(db, artifacts, "KEYSTOREPAGE", profile.getString("pyKeystore"));
      putKeystore(db, artifacts, "TRUSTSTOREPAGE", profile.getString("pyTruststore"));
    }
    catch (DatabaseException e)
    {
      // Only DatabaseException is wrapped here; the PRRuntimeException thrown for a missing record
      // passes straight out.
      throw new PRRuntimeException("Caught database exception reading WS-Security profile " + profileName, e);
    }
    return artifacts;
  }

  private static void putKeystore(Database aDb, Map<String, ClipboardPage> aArtifacts, String aKey, String aKeystoreName) throws DatabaseException
  {
    // A blank store name leaves its key out of the map, while a named store that cannot be opened
    // is an error.
    if (aKeystoreName == null || aKeystoreName.length() == 0)
    {
      return;
    }
    ClipboardPage keystore = aDb.open("DATA-ADMIN-SECURITY-KEYSTORE " + aKeystoreName.toUpperCase(), false);
    if (keystore == null)
    {
      throw new PRRuntimeException("Unable to find Data-Admin-Security-Keystore " + aKeystoreName);
    }
    aArtifacts.put(aKey, keystore);
  }

  /**
   * No callback of the XWSS processor is answered for the profile: each is refused, so that the
   * processor fails the message rather than pass it unchecked.
   */
  @Override
  public void handle(Callback[] aCallbacks) throws UnsupportedCallbackException
  {
    // The first callback ends the call with its exception, so later callbacks are never examined.
    // An empty array returns normally.
    for (Callback callback : aCallbacks)
    {
      throw new UnsupportedCallbackException(callback, "WS-Security profile " + mWssProfileName + " (requestor " + mRequestorInfo + ", tenant " + mTenant + ") answers no " + callback.getClass().getName());
    }
  }
}
