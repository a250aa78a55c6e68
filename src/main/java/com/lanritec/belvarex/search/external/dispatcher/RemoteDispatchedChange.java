/*
 * Immutable change description that carries no page snapshot and reports remote status from its
 * constructor.
 */
package com.lanritec.belvarex.search.external.dispatcher;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A change in one of the search indexes, identified by class name and work key
 */
public class RemoteDispatchedChange
    implements ChangeDescription
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String className;
    private final String workKey;
    private final DispatchedChangeType changeType;
    private final boolean remote;

    /**
     * The class name and work key must not be null, while changeType may be null.
     */
    public RemoteDispatchedChange(String className,
                                  String workKey,
                                  DispatchedChangeType changeType,
                                  boolean remote)
    {
        // A null className or workKey fails here with NullPointerException, before any field is
        // set.
        this.className = Objects.requireNonNull(className);
        this.workKey = Objects.requireNonNull(workKey);
        this.changeType = changeType;
        this.remote = remote;
    }

    @Override public String getClassName()
    {
        return className;
    }

    @Override public String getWorkKey()
    {
        return workKey;
    }

    @Override public DispatchedChangeType getChangeType()
    {
        return changeType;
    }

    /**
     * Returns the flag given at construction, unlike DispatchedChange, which always reports false.
     */
    @Override public boolean isRemote()
    {
        return remote;
    }
}
