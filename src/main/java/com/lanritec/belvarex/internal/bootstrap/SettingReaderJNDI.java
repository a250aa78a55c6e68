package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Reads PRPC settings from the local JNDI context - to be passed to PRBootstrap.
 * 
 */

public class SettingReaderJNDI {

  /** ID: Version string */
  private static final String VERSION = "$Id: SettingReaderJNDI.java 91647 2014-06-02 13:07:03Z MorganReyes $";

  private static final AppServerBaseLogger oLog = new AppServerBaseLogger(SettingReaderJNDI.class);

  /**
   * Looks for the specified jndiSettingPrefix name in the local context and returns any settings it finds inside. If
   * it's not found, an info message is logged and an empty map is returned.
   */

  public static Map<String, String> getEnvSettingsFromJNDI(String jndiSettingPrefix) {
    HashMap<String, String> jndiEnvSettings = new HashMap<String, String>();

    try {
      Context localContext = new InitialContext();

      if (localContext != null) {
        // Throws NamingException, handled below, when the prefix is not bound; a binding that is
        // not a Context throws ClassCastException, which is not caught here.
        Context startingContext = (Context) localContext.lookup(jndiSettingPrefix);
        constructJNDISettings("", startingContext, jndiEnvSettings);

      }
    } catch (NamingException ne) {
      oLog.info("Could not find " + jndiSettingPrefix + " in the local JNDI context, skipping prconfig setting lookup");
    }

    return jndiEnvSettings;
  }

  /**
   * Walks the context depth first, storing each String binding under its path relative to the
   * start, e.g. "database/timeout".
   */
  private static void constructJNDISettings(String settingPrefix, Context aLocalContext, Map<String, String> aSettingsMap) {
    try {
      NamingEnumeration jndiSettingList = aLocalContext.listBindings("");
      while (jndiSettingList.hasMore()) {
        Binding currentBinding = (Binding) jndiSettingList.next();
        oLog.debug(currentBinding.toString());
        String bindingName = currentBinding.getName();
        Object boundObject = currentBinding.getObject();

        // Subcontexts are recursed into before later siblings; the prefix gains the binding name
        // plus '/'.
        if (Class.forName("javax.naming.Context").isInstance(boundObject)) {
          // found a new subcontext
          Context subContext = (Context) boundObject;
          String newSettingPrefix = settingPrefix + bindingName + "/";
          constructJNDISettings(newSettingPrefix, subContext, aSettingsMap); // recurse
        } else {
          //found a setting - look for a type
          if (Class.forName("java.lang.String").isInstance(currentBinding.getObject())) {
            String settingValue = (String) boundObject;
            String settingKey = settingPrefix + bindingName;
            aSettingsMap.put(settingKey, settingValue);
          } else {
            //only support (java.lang.) String type settings
            oLog.error("PRPC JNDI configuration settings only support settings of type java.lang.String.");
            oLog.error("Current setting: " + currentBinding.getName() + ", Class of setting: " + currentBinding.getClassName());
          }

        }
      }
    } catch (Exception e) {
      oLog.warn("Exception listing the contents of JNDI context " + aLocalContext + ": " + e.getMessage());
    }

  }

}
