/*
 * Stand-in for javax.rules.admin.RuleExecutionSet of the JSR-94 rule engine API, which no
 * registry serves. Called members only.
 */
package javax.rules.admin;

import java.io.Serializable;
import java.util.List;

public interface RuleExecutionSet extends Serializable {
    String getName();

    String getDescription();

    Object getProperty(Object key);

    void setProperty(Object key, Object value);

    void setDefaultObjectFilter(String objectFilterClassname);

    String getDefaultObjectFilter();

    List getRules();
}
