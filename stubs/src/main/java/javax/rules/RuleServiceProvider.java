/*
 * Stand-in for javax.rules.RuleServiceProvider,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import javax.rules.admin.RuleAdministrator;

/**
 * A rule engine's entry point: its administrator (to register rule execution sets) and its
 * runtime (to run them).
 */
public abstract class RuleServiceProvider
{
    public abstract RuleAdministrator getRuleAdministrator() throws ConfigurationException;

    public abstract RuleRuntime getRuleRuntime() throws ConfigurationException;
}
