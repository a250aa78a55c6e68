package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;

import net.openhft.hashing.LongHashFunction;

/**
 * Helper for systemsettings
 */
public class SystemSettingsImplHelper
{
    public static final String COPYRIGHT     = "Copyright (c) 2018 Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: SystemSettingsImplHelper.java 0 2019-10-10 14:58:58Z - $");

    private static final LogHelper oLog          = new LogHelper(SystemSettingsImpl.class);
    private static final String DELIMITER        = ":";

    private SystemSettingsImplHelper()
    {
    }

    /** Construct a key, {ruleset}/{key} for the passed in {prefix}{ruleset}/{key} string
     *
     * @param key is the key of the setting to construct a key for
     * @param value is the value of the setting to log
     * @param prefix is the prefix we are constructing a key for (prlogging. or prconfig.)
     * @return the constructed key, or null if none could be determined
     */
    protected static String generateSettingsKey( String key, String value, String prefix )
    {
      // nothing to process?
      if( key == null || value == null || prefix == null )
      {
        return null;
      }

      // make sure this is a dynamic setting (the key name must contain a /)
      String dynamicSetting = key.substring(prefix.length());
      int spliceIndex = dynamicSetting.indexOf('/');
      // The '/' must come after at least one character, so "prconfig./x" (empty ruleset) is
      // rejected like a key with no '/'.
      if( spliceIndex > 0 )
      {
        String owningRuleSet = dynamicSetting.substring(0,spliceIndex);
        // Only the first '/' splits; for "RS/a/b" the ruleset is "RS" and the key is "a/b".
        String dynamicKey = dynamicSetting.substring(dynamicSetting.indexOf('/')  + 1);

        String message = "Overriding setting '" + dynamicKey + "' of owning ruleset '" + owningRuleSet + "' with value '";
        // mask the value of passwords to minimize security vulnerabilities
        if (dynamicKey.toLowerCase().contains("password") || dynamicKey.toLowerCase().contains("searchendpoint"))
          oLog.infoForced( message + "*******'");
        else
          oLog.infoForced( message + value + "'");

        // Joins ruleset and key into the "{ruleset}/{key}" form this method returns.
        return StringUtils.concat(1,owningRuleSet,dynamicKey);
      }
      else
      {
        oLog.warnForced( "Could not override setting '" + dynamicSetting +
          "'; the owning ruleset or prconfig prefix could not be determined (are you missing a '/'?)");

        return null;
      }
    }


  /**
   * Generates a unique key from the values of the contextPage
   *
   * @param aContextPage
   *          Contains the {@code key value} tuples.
   * @return the generated key.
   */
    protected static String generateSettingsKey( StringMap aContextPage )
    {
      if( aContextPage == null || aContextPage.isEmpty() )
        throw new IllegalArgumentException("Expected a non empty context page");

      StringBuilder builder = StringBuilderFactory.acquire();
      // Sorting by key makes the hash independent of the map's iteration order. Only the values
      // are hashed, so the keys themselves never change the result.
      Map<String,String> sortedMap = new TreeMap<>(aContextPage);
      for( Object value : sortedMap.values() )
      {
        String valueStr = String.valueOf(value);
        // Blank values are skipped, so a blank entry and a missing one give the same key.
        if ( StringUtils.isBlank(valueStr)) continue;
        // Lower-casing makes the key case-insensitive; for values "A" and "b" the hashed text is
        // "a:b:".
        builder.append(valueStr.toLowerCase()).append(DELIMITER);
      }

      long idHash = LongHashFunction.xx().hashChars(StringBuilderFactory.exchangeForString(builder));
      // Printed as unsigned so the id is never negative, for example 18446744073709551615 rather
      // than -1.
      return Long.toUnsignedString(idHash);
    }
  
    /**
     * Generates id for setting to use with API endpoints
     *
     * @param settingName setting name
     * @param additionalMetadataForKey Additional Key Metadata
     * @return Generated ID
     */
    public static String generateSettingId(String settingName, StringMap additionalMetadataForKey)
    {
        String settingId = settingName;

        if (additionalMetadataForKey != null && !additionalMetadataForKey.isEmpty())
        {
            StringMap context = new HashStringMap();
            context.put("SettingName", settingName);
            ((Map) context).putAll(additionalMetadataForKey);

            // strip a px, py or pz prefix from the setting name
            String prefix = settingName.length() > 2 ? settingName.substring(0, 2).toLowerCase() : null;
            if (prefix != null && (prefix.equals("px") || prefix.equals("py") || prefix.equals("pz")))
            {
                prefix = settingName.substring(2);
            }
            else
            {
                // no such prefix; use the whole setting name
                prefix = settingName;
            }

            // For "pxFoo" the id is "foo_" followed by the hash. The hashed context still holds
            // the unstripped name under SettingName.
            settingId = prefix.toLowerCase() + "_" + generateSettingsKey(context);
        }
        oLog.debug("Setting Id for API: %s", settingId);
        return settingId;
    }
}
