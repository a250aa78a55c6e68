/*
 * Stand-in for javax.rules.RuleExecutionSetMetadata,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import java.io.Serializable;

public interface RuleExecutionSetMetadata extends Serializable
{
    String getUri();

    String getName();

    String getDescription();
}
