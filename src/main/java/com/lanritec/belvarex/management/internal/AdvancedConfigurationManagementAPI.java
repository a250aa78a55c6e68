/*
 * Builds one XML report of the configuration. A PRConfigSettings section lists every engine
 * setting, sorted by key and tagged with its source. A PRBootstrapProperties section then lists
 * the bootstrap properties. Values under keys that look secret are replaced with asterisks. Any
 * Exception turns the output into an error report through processException.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Pega_Engine:AdvancedConfigurationManagement
 *
 */
public class AdvancedConfigurationManagementAPI extends ManagementAPIHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: AdvancedConfigurationManagementAPI.java 101940 2014-08-21 19:03:20Z TaylorKim $");
    private static final LogHelper oLog = new LogHelper(AdvancedConfigurationManagementAPI.class);

    private static final String CONFIGURATION = "Configuration";
    private static final String PRCONFIGSETTINGS = "PRConfigSettings";
    private static final String PRBOOTSTRAPPROPERTIES = "PRBootstrapProperties";
    private static final String SETTING = "Setting";

   /**
     * ConfigurationStatus
     * @return XML string containing all application configuration information.
     */
    public static String ConfigurationStatus()
    {
        // Initial capacity is 32 * 1024 = 32768 characters.
        StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
        InputStream in = null;

        try
        {
            initialize(sb, CONFIGURATION);

            Map configSettings = PREngineProvider.getExec().getSettings().getAllSettings();
            // TreeMap orders keys by their natural order, so every key must be comparable to the
            // others. Otherwise construction throws and the call returns an error report.
            Map sortedMap = new TreeMap(configSettings);
            Map sourceMap = PREngineProvider.getExec().getSettings().getConfigSettingsSource();

            Iterator it = sortedMap.keySet().iterator();
            String nextKey = null;
            String value = null;
            String source = null;

            appendElementStart(sb, PRCONFIGSETTINGS);

            while (it.hasNext())
            {
                nextKey = it.next().toString();
                value = sortedMap.get(nextKey).toString();
                // A setting with no entry in the source map makes this line throw, which sends the
                // whole report to the catch block.
                source = sourceMap.get(nextKey).toString();

                // The match ignores case, so keys naming a password, secret or credential are
                // masked.
                if (isSecretKey(nextKey))
                {
                    value = "************"; // 12 characters
                }

                // Masking happens before the empty check. So a secret key with an empty value is
                // still emitted as asterisks, while other empty values are dropped.
                if (!"".equals(value))
                {
                    appendElementStart(sb, SETTING);
                    appendSimpleElement(sb,"Name",nextKey);
                    appendSimpleElement(sb,"Value",value);
                    appendSimpleElement(sb,"Source",source);
                    appendElementEnd(sb, SETTING);
                }
            }

            appendElementEnd(sb, PRCONFIGSETTINGS);

            // Bootstrap values with secret keys are masked, and values are emitted in Properties iteration
            // order, which is not sorted.
            Properties prbootstrap = PRBootstrapDataSource.getBootstrapProperties();
            Iterator it1 = prbootstrap.entrySet().iterator();

            appendElementStart(sb, PRBOOTSTRAPPROPERTIES);

            while (it1.hasNext())
            {
                Map.Entry entry = (Map.Entry) it1.next();
                nextKey = (String)entry.getKey();
                value = (String)entry.getValue();

                // Here the empty check comes first, so an empty bootstrap password is skipped
                // rather than masked.
                if ((nextKey != null) && (!"".equals(value)))
                {
                    if (isSecretKey(nextKey))
                    {
                        value = "************"; // 12 characters
                    }
                    appendElementStart(sb,SETTING);
                    appendSimpleElement(sb,"Name",nextKey);
                    appendSimpleElement(sb,"Value",value);
                    appendElementEnd(sb,SETTING);
                }
            }

            appendElementEnd(sb,PRBOOTSTRAPPROPERTIES);

            finish(sb,CONFIGURATION);
        }
        catch (Exception e)
        {
            String msg = "Exception getting configuration information: " + e.toString();

            oLog.error(msg, e);
            processException(sb, msg, CONFIGURATION);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        // Turns the buffer lent by StringBufferFactory into the result string, on both the success
        // and the error path.
        return StringBufferFactory.exchangeForString(sb);

    }

    private static boolean isSecretKey(String key)
    {
        // Locale.ROOT keeps lowercasing independent of the default locale; for example DB_Password
        // becomes db_password and matches. A null key would throw, which the bootstrap loop avoids
        // by testing for null first.
        String k = key.toLowerCase(Locale.ROOT);
        return k.contains("password") || k.contains("secret") || k.contains("credential");
    }
}
