/*
 * Stand-in for javax.rules.RuleSessionTypeUnsupportedException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;


public class RuleSessionTypeUnsupportedException extends RuleException
{
    public RuleSessionTypeUnsupportedException(String aMessage)
    {
        super(aMessage);
    }

    public RuleSessionTypeUnsupportedException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
