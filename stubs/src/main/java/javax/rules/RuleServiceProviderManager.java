/*
 * Stand-in for javax.rules.RuleServiceProviderManager,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of rule service providers by URI: the provider class registered under a URI is
 * instantiated (through its public no-argument constructor) on the first lookup of that URI,
 * and that one instance is returned from then on.
 */
public class RuleServiceProviderManager
{
    private static final Map<String, Class> gProviderClasses = new HashMap<String, Class>();

    private static final Map<String, RuleServiceProvider> gProviders = new HashMap<String, RuleServiceProvider>();

    public static synchronized void registerRuleServiceProvider(String aUri, Class aProviderClass)
        throws ConfigurationException
    {
        if (aUri == null || aProviderClass == null || !RuleServiceProvider.class.isAssignableFrom(aProviderClass))
        {
            throw new ConfigurationException("Not a rule service provider for " + aUri + ": " + aProviderClass);
        }
        gProviderClasses.put(aUri, aProviderClass);
        gProviders.remove(aUri);
    }

    public static synchronized RuleServiceProvider getRuleServiceProvider(String aUri) throws ConfigurationException
    {
        RuleServiceProvider provider = gProviders.get(aUri);
        if (provider == null)
        {
            Class providerClass = gProviderClasses.get(aUri);
            if (providerClass == null)
            {
                throw new ConfigurationException("No rule service provider registered for " + aUri);
            }
            try
            {
                provider = (RuleServiceProvider)providerClass.getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new ConfigurationException("Cannot instantiate rule service provider " + providerClass.getName() + " for " + aUri, e);
            }
            gProviders.put(aUri, provider);
        }
        return provider;
    }
}
