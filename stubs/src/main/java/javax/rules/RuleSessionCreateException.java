/*
 * Stand-in for javax.rules.RuleSessionCreateException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;


public class RuleSessionCreateException extends RuleException
{
    public RuleSessionCreateException(String aMessage)
    {
        super(aMessage);
    }

    public RuleSessionCreateException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
