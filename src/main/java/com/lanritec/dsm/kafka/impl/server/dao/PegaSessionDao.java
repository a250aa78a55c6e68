/*
 * Stores and reads session rows in one data class through the engine's native SQL builder,
 * converting every value to and from strings. Each operation builds a fresh query and runs it on
 * the current thread taken from PegaDaoUtils. Insert writes all columns, including the local node
 * id. Update rewrites only timeout and last-seen for the row whose pyId matches, and treats a zero
 * result count as a missing session. Delete removes by id. Stale-session lookup reads every row
 * and filters in memory.
 */
package com.lanritec.dsm.kafka.impl.server.dao;

import com.lanritec.charlatan.node.dao.DataAccessException;
import com.lanritec.charlatan.session.bean.Session;
import com.lanritec.charlatan.session.dao.SessionDao;
import com.lanritec.charlatan.session.dao.SessionNotFoundException;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.filter;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.insertFieldWithValue;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.updateField;
import static com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType.EQ;
import static java.lang.String.format;

public class PegaSessionDao implements SessionDao
{
    /**
     * Data class that holds the session rows; every insert, update, delete and select targets it.
     */
    public static final String CLASS = "Data-Decision-StreamService-Session";
    /**
     * Alias used both in from() and to qualify each projected column, so the two must stay the
     * same.
     */
    public static final String TABLE_ALIAS = "SS";

    /**
     * Written only on insert, as the session id in hex with a "0x" prefix; no method here reads it
     * back.
     */
    public static final String FIELD_SESSION_UUID = "pyUuid";
    /**
     * Holds the session id in decimal; every lookup, update and delete filters on this column.
     */
    public static final String FIELD_SESSION_ID = "pyId";
    public static final String FIELD_SESSION_TIMEOUT = "pyTimeout";
    public static final String FIELD_SESSION_START_TIME = "pyStartTime";
    public static final String FIELD_SESSION_LAST_SEEN_TIME = "pyLastSeenDateTime";
    /**
     * Set only on insert; the select methods project it, but it is never copied into a Session.
     */
    public static final String FIELD_PR_NODE_ID = "pyPrNodeId";


    @Override
    public void insertSession(String localNodeId, Session session)
    {
        InsertField[] insertFieldWithValues = {
                insertFieldWithValue(FIELD_SESSION_UUID, "0x"+Long.toHexString(session.getId())),
                insertFieldWithValue(FIELD_SESSION_START_TIME, String.valueOf(session.getStartTime())),
                insertFieldWithValue(FIELD_SESSION_ID, String.valueOf(session.getId())),
                insertFieldWithValue(FIELD_SESSION_TIMEOUT, String.valueOf(session.getTimeout())),
                insertFieldWithValue(FIELD_SESSION_LAST_SEEN_TIME, String.valueOf(session.getLastTimeSeen())),
                insertFieldWithValue(FIELD_PR_NODE_ID, localNodeId)
        };

        try
        {
            INativeSQLBuilder sqlBuilder = PegaDaoUtils.getNativeSQLBuilder()
                    .insertIntoClass(CLASS)
                    .insertForColumnsWithValues(insertFieldWithValues);
            PREngineProvider.getData().executeNativeSQL(sqlBuilder, PegaDaoUtils.getPublicAPI().getThread());
        }
        catch (Exception e)
        {
            throw new DataAccessException("Failed to insert node update", e);
        }
    }


    @Override
    public void updateSession(Session session) throws SessionNotFoundException
    {
        Filter filter = filter(FIELD_SESSION_ID, FIELD_SESSION_ID, EQ, String.valueOf(session.getId()), true);

        UpdateField[] updateFields = new UpdateField[]{
                updateField(FIELD_SESSION_TIMEOUT, String.valueOf(session.getTimeout())),
                updateField(FIELD_SESSION_LAST_SEEN_TIME, String.valueOf(session.getLastTimeSeen()))
        };

        // Stays false unless a result count above zero is read. An empty or null result therefore
        // counts as "not found".
        boolean updateSuccess = false;
        try
        {
            INativeSQLBuilder sqlBuilder = PegaDaoUtils.getNativeSQLBuilder()
                    .updateInClass(CLASS)
                    .updateForColumns(updateFields)
                    .where(filter)
                    .filterLogic(FIELD_SESSION_ID);

            List<StringMap> results = PREngineProvider.getData().executeNativeSQL(sqlBuilder,
                    PegaDaoUtils.getPublicAPI().getThread());

            if (results != null && !results.isEmpty())
            {
                // A missing or non-numeric pxResultCount makes Integer.valueOf throw, and the
                // catch below reports that as the session not being found.
                int count = Integer.valueOf(results.get(0).getString("pxResultCount"));
                if (count > 0)
                {
                    updateSuccess = true;
                }
            }
        }
        catch (Exception e)
        {
            throw new SessionNotFoundException(format("Unable to update session %s", session), e);
        }

        // Reached when no row matched, for example after another node deleted the session as
        // stale.
        if (!updateSuccess)
        {
            throw new SessionNotFoundException(format("Unable to find session %s. Please make sure clocks are " +
                    "properly synchronized across nodes.", session));
        }
    }


    @Override
    public void deleteSession(long sessionId)
    {
        PublicAPI tools = PegaDaoUtils.getPublicAPI();
        Filter[] filters = {
                filter(FIELD_SESSION_ID, FIELD_SESSION_ID, EQ, String.valueOf(sessionId), true)
        };

        try
        {
            INativeSQLBuilder sqlBuilder = PegaDaoUtils.getNativeSQLBuilder();

            // The chained call's return value is not kept; the sqlBuilder variable itself is what
            // gets executed.
            sqlBuilder.deleteFromClass(CLASS)
                    .where(filters)
                    .filterLogic(FIELD_SESSION_ID);
            PREngineProvider.getData().executeNativeSQL(sqlBuilder, tools.getThread());
        }
        catch (Exception e)
        {
            throw new DataAccessException(format("Unable to delete session %d", sessionId), e);
        }
    }

    @Override
    public List<Session> getStaleSessions(long maxLastSeenTime)
    {
        return getStaleSessions(System.currentTimeMillis(), maxLastSeenTime);
    }

    public List<Session> getStaleSessions(long currentTime, long maxLastSeenTime)
    {
        PublicAPI tools = PegaDaoUtils.getPublicAPI();
        String[] fields = {FIELD_SESSION_ID, FIELD_SESSION_TIMEOUT, FIELD_SESSION_START_TIME,
                FIELD_SESSION_LAST_SEEN_TIME, FIELD_PR_NODE_ID};
        ProjectionField[] selectFields = new ProjectionField[fields.length];

        for (int i = 0; i < fields.length; i++)
        {
            // Each column is qualified by the alias and keyed by its own name, so rows can be read
            // back with the field constants.
            selectFields[i] = field(TABLE_ALIAS, fields[i], fields[i]);
        }

        INativeSQLBuilder sqlBuilder = PegaDaoUtils.getNativeSQLBuilder()
                .select(selectFields)
                .from(CLASS, TABLE_ALIAS);

        List<StringMap> results = PREngineProvider.getData().executeNativeSQL(sqlBuilder, tools.getThread());

        List<Session> staleSessions = new ArrayList<Session>();
        if (results != null && !results.isEmpty())
        {
            for (StringMap stringMap : results)
            {
                long sessionId = Long.parseLong(stringMap.getString(FIELD_SESSION_ID));
                int timeout = Integer.parseInt(stringMap.getString(FIELD_SESSION_TIMEOUT));
                long startTime = Long.parseLong(stringMap.getString(FIELD_SESSION_START_TIME));
                long lastSeenTime = Long.parseLong(stringMap.getString(FIELD_SESSION_LAST_SEEN_TIME));
                // A row is stale if it timed out or if it was last seen before the cutoff. With
                // lastSeen 1000 and timeout 500: currentTime 1600 gives 1500 < 1600, so the row is
                // stale. With currentTime 1400 and cutoff 900, neither test holds. With cutoff
                // 1200, 1000 < 1200, so the row is stale.
                if (lastSeenTime + timeout < currentTime || lastSeenTime < maxLastSeenTime)
                {
                    // The node id read from the row is dropped; callers get only id, timeout,
                    // start and last-seen.
                    Session session = new Session(startTime);
                    session.setTimeout(timeout);
                    session.setSessionId(sessionId);
                    session.setLastTimeSeen(lastSeenTime);
                    staleSessions.add(session);
                }
            }
        }
        return staleSessions;
    }

    @Override
    public Session getSession(long sessionId) throws SessionNotFoundException
    {
        Filter filter = filter(FIELD_SESSION_ID, FIELD_SESSION_ID, EQ, String.valueOf(sessionId), true);
        String[] fields = {FIELD_SESSION_TIMEOUT, FIELD_SESSION_START_TIME,
                FIELD_SESSION_LAST_SEEN_TIME, FIELD_PR_NODE_ID};
        ProjectionField[] selectFields = new ProjectionField[fields.length];

        for (int i = 0; i < fields.length; i++)
        {
            selectFields[i] = field(TABLE_ALIAS, fields[i], fields[i]);
        }

        INativeSQLBuilder sqlBuilder = PegaDaoUtils.getNativeSQLBuilder()
                .select(selectFields)
                .where(filter)
                .filterLogic(FIELD_SESSION_ID)
                .from(CLASS, TABLE_ALIAS);

        List<StringMap> results = PREngineProvider.getData().executeNativeSQL(sqlBuilder,
                PegaDaoUtils.getPublicAPI().getThread());

        if (results != null && !results.isEmpty())
        {
            StringMap stringMap = results.get(0);
            int timeout = Integer.parseInt(stringMap.getString(FIELD_SESSION_TIMEOUT));
            long startTime = Long.parseLong(stringMap.getString(FIELD_SESSION_START_TIME));
            long lastSeenTime = Long.parseLong(stringMap.getString(FIELD_SESSION_LAST_SEEN_TIME));
            Session session = new Session(startTime);
            session.setTimeout(timeout);
            session.setSessionId(sessionId);
            session.setLastTimeSeen(lastSeenTime);
            return session;
        }
        throw new SessionNotFoundException(format("Session %d not found", sessionId));
    }
}
