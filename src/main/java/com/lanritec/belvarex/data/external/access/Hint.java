package com.lanritec.belvarex.data.external.access;

/**
 * A hint added to a list specification (ConditionListSpecification.addHint) that changes the SQL
 * generated for the list. Hints are compared by identity with the constants below.
 */
public final class Hint
{
    /** Asks DB2 to read uncommitted rows: the query gets the dirty-read isolation clause. */
    public static final Hint oDB2IsolationLevelDirtyRead = new Hint(IsolationLevel.DIRTY_READ);

    private final IsolationLevel mValue;

    private Hint(IsolationLevel aValue)
    {
        mValue = aValue;
    }

    /**
     * @return the isolation level the hint asks for
     */
    public IsolationLevel getValue()
    {
        return mValue;
    }
}
