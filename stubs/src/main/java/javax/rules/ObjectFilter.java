/*
 * Stand-in for javax.rules.ObjectFilter,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

/**
 * Selects (or transforms) the objects a rule session returns; null drops an object.
 */
public interface ObjectFilter
{
    Object filter(Object anObject);

    void reset();
}
