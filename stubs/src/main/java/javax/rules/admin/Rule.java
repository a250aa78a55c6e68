/*
 * Stand-in for javax.rules.admin.Rule,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import java.io.Serializable;

public interface Rule extends Serializable
{
    String getName();

    String getDescription();

    Object getProperty(Object aKey);

    void setProperty(Object aKey, Object aValue);
}
