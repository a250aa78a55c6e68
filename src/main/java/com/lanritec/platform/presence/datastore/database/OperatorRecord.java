/*
 * Carries one operator's presence data: operator id, presence state and logged-in time. Values can
 * come from plain strings, from an already-resolved State, or from a column-name map. The first
 * and third constructors delegate to the State constructor. The string form turns the state text
 * into a State through its integer code.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceRecord.State;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;

import java.util.Map;

/**
 * The presence operator record kept in the database.
 */
public class OperatorRecord {
    /** Source code version information */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private String mOperatorID;
    private State mState;
    /**
     * Kept as the raw string it was given; nothing here parses or checks it.
     */
    private String mLoggedInTime;

    public OperatorRecord(final String aOperatorID, final String aState, final String aOperatorLoggedInTime) {
        // A null state string gives a null State; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        this(aOperatorID, aState == null ? null : PresenceRecord.State.getState(Integer.parseInt(aState)), aOperatorLoggedInTime);
    }

    public OperatorRecord(final String aOperatorID, final State aState, final String aOperatorLoggedInTime) {
        mOperatorID = aOperatorID;
        mState = aState;
        mLoggedInTime = aOperatorLoggedInTime;
    }

    /**
     * Reads the operator id, state and logged-in time columns by their standard attribute names;
     * absent keys come back as null from Map.get and leave those fields null.
     */
    public OperatorRecord(Map<String, String> opRecord) {
        this(opRecord.get(PresenceStandardAttributes.OPERATOR_ID.getColumnName()), opRecord.get(PresenceStandardAttributes.STATE.getColumnName()),
                                        opRecord.get(PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName()));
    }

    public String getOperatorID()
    {
        return mOperatorID;
    }

    public PresenceRecord.State getState()
    {
        return mState;
    }

    public void setOperatorID(final String aOperatorID)
    {
        mOperatorID = aOperatorID;
    }

    public void setState(final State aState)
    {
        mState = aState;
    }

    public String getLoggedInTime() {
        return mLoggedInTime;
    }

    public void setLoggedInTime(String loggedInTime) {
        mLoggedInTime = loggedInTime;
    }
}
