/*
 * Holds an immutable list of issue strings; the result counts as successful exactly when that list
 * is empty. Instances come only from the three static factories.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class ExecutionResult
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<String> issues;

    private ExecutionResult(List<String> issues)
    {
        // Guava's ImmutableList.copyOf throws NullPointerException on a null list or a null
        // element, so a null issue is rejected here.
        this.issues = ImmutableList.copyOf(issues);
    }

    public static ExecutionResult success()
    {
        return new ExecutionResult(ImmutableList.of());
    }

    public static ExecutionResult resultOf(List<String> issues)
    {
        return new ExecutionResult(issues);
    }

    public static ExecutionResult failure(String issue)
    {
        return new ExecutionResult(ImmutableList.of(issue));
    }

    public boolean isSuccessful()
    {
        // resultOf with an empty list therefore also counts as a success.
        return issues.isEmpty();
    }

    public List<String> getIssues()
    {
        return issues;
    }

}
