/*
 * Stand-in for javax.rules.RuleExecutionSetMetadata of the JSR-94 rule engine API, which no
 * registry serves. Called members only.
 */
package javax.rules;

import java.io.Serializable;

public interface RuleExecutionSetMetadata extends Serializable {
    String getUri();

    String getName();

    String getDescription();
}
