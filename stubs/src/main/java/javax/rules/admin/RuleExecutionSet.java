/*
 * Stand-in for javax.rules.admin.RuleExecutionSet,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import java.io.Serializable;
import java.util.List;

public interface RuleExecutionSet extends Serializable
{
    String getName();

    String getDescription();

    Object getProperty(Object aKey);

    void setProperty(Object aKey, Object aValue);

    void setDefaultObjectFilter(String anObjectFilterClassName);

    String getDefaultObjectFilter();

    List getRules();
}
