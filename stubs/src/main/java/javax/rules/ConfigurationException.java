/*
 * Stand-in for javax.rules.ConfigurationException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;


public class ConfigurationException extends RuleException
{
    public ConfigurationException(String aMessage)
    {
        super(aMessage);
    }

    public ConfigurationException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
