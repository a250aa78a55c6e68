/*
 * Stand-in for javax.rules.Handle,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

/**
 * Names an object added to a stateful rule session.
 */
public interface Handle
{
}
