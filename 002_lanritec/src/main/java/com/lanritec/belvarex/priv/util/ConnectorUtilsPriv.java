/*
 * Declares the runtime services a connector needs from its host: requestor, thread, parameter page
 * and operator context, clipboard property lookups, password decoding and resolution, dynamic
 * settings, database access, authentication profiles, OAuth2 clients and connector invocation.
 * Only abstract method signatures and two constants appear here, so every behavior comes from the
 * implementing class.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.connect.oauth2.OAuth2Client;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface ConnectorUtilsPriv
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  /**
   * Evaluated when the interface is initialized, so the registration with ModuleVersion runs
   * before the constant can be read.
   */
  public static final String VERSION   = ModuleVersion.register("$Id: ConnectorUtilsPriv.java 0 2019-10-10 14:59:52Z - $");

  public abstract PRRequestor getRequestor();
  public abstract ParameterPage getParameterPage();
  public abstract PRThread getThread();
  public abstract String getOperatorID();
  public abstract String getStringIndirect (ClipboardPage page, String indirectName);
  public abstract String decodePassword(String b64);
  public abstract String resolvePassword (String password, ClipboardPage page);
  public abstract ClipboardProperty getProperty(String pagename);
  public abstract ClipboardProperty getIfPresent(String pagename);

  /**
   * These four overloads differ only in the default argument; the int and boolean forms return the
   * setting already typed, and the form without a default leaves missing-value handling to the
   * implementation.
   */
  public abstract String getDynamicSetting(String file, String name);
  public abstract String getDynamicSetting(String file, String name, String dflt);
  public abstract int    getDynamicSetting(String file, String name, int dflt);
  public abstract boolean getDynamicSetting(String file, String name, boolean dflt);
  public abstract Database getDatabase();

  public abstract ClipboardPage getAuthProfileFromRecord (ClipboardPage recordPage);
  /**
   * Declares DatabaseException, so callers must handle a failed open rather than assume a page
   * comes back.
   */
  public abstract ClipboardPage openServerPage(String className, String key) throws DatabaseException;
  // Obtain a PublicAPI to aid in manipulating clipboard.
  public abstract PublicAPI getPublicAPI();
  
  public abstract ClipboardPage invokeConnector (ClipboardPage requestPage, ClipboardPage dataPage, ParameterPage parameterPage);

  /** Check if given ancestorClass is ancestor of class or equals it. */
  public abstract boolean isAncestorOf (String class1, String class2) throws BadClassDefinitionException;

    public abstract OAuth2Client getOAuth2Client(ClipboardPage dataPage, String accessTokenRef);

    public abstract void incrementExternalSystemUpdateCount(ClipboardPage page);
}
