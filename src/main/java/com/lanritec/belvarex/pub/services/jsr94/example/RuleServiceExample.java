/*
 * Command-line entry point that runs one JSR-94 stateless rule execution against the engine,
 * passing the remaining arguments as the input objects.
 */
package com.lanritec.belvarex.pub.services.jsr94.example;

import com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.StatelessRuleSession;

/**
 * The part of a JSR-94 caller (the host of the rule service): registers the program's rule
 * service provider with the RuleServiceProviderManager, gets its rule runtime (which starts the
 * engine), creates a stateless rule session on a registered rule execution set and executes it
 * on the objects given, then prints what the rules returned.
 *
 * Usage: RuleServiceExample ruleExecutionSetUri [object ...]
 */
public class RuleServiceExample
{
    public static void main(String[] args) throws Exception
    {
        // The first argument names the rule execution set, so without it there is nothing to run.
        if (args.length < 1)
        {
            System.err.println("Usage: RuleServiceExample ruleExecutionSetUri [object ...]");
            System.exit(1);
        }
        // The provider class must be registered under its URI before the manager can hand out an
        // instance for that URI.
        RuleServiceProviderManager.registerRuleServiceProvider(
            PRuleServiceProvider.RULE_SERVICE_PROVIDER_URI, PRuleServiceProvider.class);
        RuleServiceProvider provider =
            RuleServiceProviderManager.getRuleServiceProvider(PRuleServiceProvider.RULE_SERVICE_PROVIDER_URI);

        RuleRuntime runtime = provider.getRuleRuntime();
        System.out.println("Registered rule execution sets: " + runtime.getRegistrations());

        StatelessRuleSession session =
            (StatelessRuleSession) runtime.createRuleSession(args[0], new HashMap<String, Object>(), RuleRuntime.STATELESS_SESSION_TYPE);
        try
        {
            // Arguments after the URI become the input list, which is empty when only the URI is
            // given; copying into an ArrayList gives a resizable list rather than the fixed-size
            // view that Arrays.asList returns.
            List<Object> input = new ArrayList<Object>(Arrays.asList(args).subList(1, args.length));
            List result = session.executeRules(input);
            System.out.println("Result of " + args[0] + ": " + result);
        }
        finally
        {
            // Released in finally so the session is freed even when executing the rules throws.
            session.release();
        }
    }
}
