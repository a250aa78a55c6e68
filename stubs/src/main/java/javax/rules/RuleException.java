/*
 * Stand-in for javax.rules.RuleException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

/**
 * Base of the exceptions a rule engine throws through this API.
 */
public class RuleException extends Exception
{
    public RuleException(String aMessage)
    {
        super(aMessage);
    }

    public RuleException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
