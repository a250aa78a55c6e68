package com.lanritec.belvarex.search.external.dispatcher;

/**
 * A change in one of the search indexes, identified by class name and work key
 */
public interface ChangeDescription
{

    /**
     * UNKNOWN covers changes whose kind was not determined.
     */
    public enum DispatchedChangeType
    {
        INSERT,
        UPDATE,
        DELETE,
        UNKNOWN
    }

    public String getClassName();

    public String getWorkKey();

    public DispatchedChangeType getChangeType();

    /**
     * True when the change came from another node rather than this one.
     */
    public boolean isRemote();
}
