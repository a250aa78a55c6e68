/*
 * Records node change events as rows of a data class and reads them back by time. insertUpdate
 * writes one row per event under a random UUID key. getNodeUpdates returns rows at or after a
 * timestamp that came from other emitters, and clearOldUpdates deletes rows older than a cutoff.
 * Ids and timestamps are stored as strings and parsed when read.
 */
package com.lanritec.dsm.kafka.impl.server.dao;

import com.lanritec.charlatan.node.bean.NodeUpdate;
import com.lanritec.charlatan.node.dao.DataAccessException;
import com.lanritec.charlatan.watches.bean.Watcher;
import com.lanritec.charlatan.watches.dao.NodeUpdateDao;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PegaNodeUpdateDao implements NodeUpdateDao {

    protected static final String CLASS = "Data-Decision-StreamService-NodeUpdate";
    private static final String TABLE_ALIAS = "NU";
    /**
     * Key column, filled with a fresh random UUID on each insert, so two identical events still
     * get separate rows.
     */
    private static String EVENTID_TYPE = "pyEventId";
    private static String FIELD_TYPE = "pyType";
    private static String FIELD_PATH = "pyPath";
    private static String FIELD_BROKER_ID = "pyBrokerId";
    private static String FIELD_TIMESTAMP = "pyTimestamp";

    @Override
    public void insertUpdate(NodeUpdate nodeUpdate) {
        // The event's emitter id goes into the broker column, which getNodeUpdates filters on and
        // reads back as the broker.
        InsertField[] fields =
                { NativeSQL.insertFieldWithValue(EVENTID_TYPE, UUID.randomUUID().toString()),
                        NativeSQL.insertFieldWithValue(FIELD_TYPE, nodeUpdate.getType().name()),
                        NativeSQL.insertFieldWithValue(FIELD_PATH, nodeUpdate.getPath()),
                        NativeSQL.insertFieldWithValue(FIELD_BROKER_ID, String.valueOf(nodeUpdate.getEmitterId())),
                        NativeSQL.insertFieldWithValue(FIELD_TIMESTAMP, String.valueOf(nodeUpdate.getTimestamp())) };
        try {
            INativeSQLBuilder builder =
                    PegaDaoUtils.getNativeSQLBuilder().insertIntoClass(CLASS).insertForColumnsWithValues(
                            fields);
            PREngineProvider.getData().executeNativeSQL(builder,
                    PegaDaoUtils.getPublicAPI().getThread());
        } catch (Exception e) {
            throw new DataAccessException("Failed to insert node update", e);
        }
    }

    @Override
    public List<NodeUpdate> getNodeUpdates(int brokerId, long fromTimestamp) {
        List<NodeUpdate> updates = new ArrayList<>();

        // Node updates at or after fromTimestamp that were not emitted by the given broker
        Filter filterTimestamp =
                NativeSQL.filter(FIELD_TIMESTAMP, FIELD_TIMESTAMP, OperatorType.GTE,
                        String.valueOf(fromTimestamp), true);
        // NEQ drops the caller's own events. With brokerId 1 and fromTimestamp 1000, a row from
        // broker 2 at 1000 is returned, but a row from broker 1 at 1500 is not.
        Filter filterBroker =
                NativeSQL.filter(FIELD_BROKER_ID, FIELD_BROKER_ID, OperatorType.NEQ,
                        String.valueOf(brokerId), true);

        String[] fields =
                { FIELD_TYPE, FIELD_PATH, FIELD_BROKER_ID, FIELD_TIMESTAMP };
        // The event id column is not selected; the rebuilt updates carry only type, path, broker
        // and timestamp.
        ProjectionField[] projectionFields = new ProjectionField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            projectionFields[i] =
                    NativeSQL.field(TABLE_ALIAS, fields[i], fields[i]);
        }

        INativeSQLBuilder builder =
                PegaDaoUtils.getNativeSQLBuilder().select(projectionFields).where(filterTimestamp,
                        filterBroker).filterLogic(
                                FIELD_TIMESTAMP + PegaDaoUtils.AND + FIELD_BROKER_ID).from(CLASS,
                                        TABLE_ALIAS);
        List<StringMap> result = PREngineProvider.getData().executeNativeSQL(builder,
                PegaDaoUtils.getPublicAPI().getThread());
        if (!(result == null || result.isEmpty())) {
            for (StringMap map : result) {
                // An unknown type name makes valueOf throw IllegalArgumentException, and
                // non-numeric text makes the parse calls throw NumberFormatException. Unlike the
                // insert and delete methods, this method does not wrap these.
                Watcher.Event.Type type = Watcher.Event.Type.valueOf(map.getString(FIELD_TYPE));
                int broker = Integer.parseInt(map.getString(FIELD_BROKER_ID));
                String path = map.getString(FIELD_PATH);
                long timestamp = Long.parseLong(map.getString(FIELD_TIMESTAMP));
                updates.add(new NodeUpdate(type, path, timestamp, broker));
            }
        }
        // The builder sets no ordering, so the list keeps the order in which the query returns its
        // rows.
        return updates;
    }

    @Override
    public void clearOldUpdates(long timestamp) {
        PublicAPI tools = PegaDaoUtils.getPublicAPI();
        try {
            INativeSQLBuilder builder = PegaDaoUtils.getNativeSQLBuilder();
            builder.deleteFromClass(CLASS).where(
                    NativeSQL.filter(FIELD_TIMESTAMP, FIELD_TIMESTAMP, OperatorType.LT,
                            String.valueOf(timestamp), true)).filterLogic(FIELD_TIMESTAMP);
            PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
        } catch (Exception e) {
            throw new DataAccessException("Unable to clear updates", e);
        }
    }

}
