/*
 * Stores a tree of nodes as rows of one data class, implementing NodeDao with native SQL that is
 * built per call and run through PREngineProvider.getData() on the current thread. Each row is
 * keyed by the node's full path and holds its parent's path. Children are found by querying the
 * parent column, and create inserts a child only when its parent row exists. Versions, times and
 * session are stored as strings and parsed back on read. Ephemeral rows carry a session id, so
 * callers can list one session's nodes or the nodes whose session row is gone.
 */
package com.lanritec.dsm.kafka.impl.server.dao;

import com.google.common.base.Throwables;
import com.lanritec.charlatan.node.bean.CreateMode;
import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.node.bean.NodeState;
import com.lanritec.charlatan.node.dao.DataAccessException;
import com.lanritec.charlatan.node.dao.NodeDao;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public class PegaNodeDao implements NodeDao {

    public static final String CLASS = "Data-Decision-StreamService-Node";

    /**
     * getOrphanEphemeralPaths writes SN literally in its join condition, so renaming this alias
     * means changing that string too.
     */
    protected static final String TABLE_ALIAS = "SN";

    /**
     * Starting value of both version and child version; get parses these with Integer.parseInt, so
     * stored values must stay integer strings.
     */
    protected static final String DEFAULT_VERSION = "0";

    public static final String FIELD_NODE_ID = "pyNodeId";

    public static final String FIELD_PARENT_ID = "pyParentId";

    public static final String FIELD_DATA = "pyData";

    public static final String FIELD_VERSION = "pyVersion";

    public static final String FIELD_CHILD_VERSION = "pyChildVersion";

    public static final String FIELD_MODE = "pyMode";

    public static final String FIELD_SESSION = "pySession";

    public static final String FIELD_CREATE_DATE_TIME = "pyCreateDateTime";

    public static final String FIELD_UPDATE_DATE_TIME = "pyUpdateDateTime";

    public PegaNodeDao() {

    }

    @Override
    public boolean create(long session, Node node) throws RecordNotFoundException {
        PublicAPI tools = PegaDaoUtils.getPublicAPI();
        // Epoch milliseconds; the same value fills both create and update time, so a fresh node
        // reads back with ctime equal to mtime.
        String createTime = String.valueOf(System.currentTimeMillis());
        String parentPath = node.getParentPath();

        // For the root node, the parent would be null
        if (parentPath != null && !exists(tools, parentPath)) {
            throw new RecordNotFoundException("Parent node " + parentPath + " does not exist");
        }
        CreateMode mode = node.getMode();
        // A missing mode is stored as PERSISTENT, so every row written here holds a mode name that
        // CreateMode.valueOf in get can parse.
        if (mode == null) {
            mode = CreateMode.PERSISTENT;
        }
        // Capacity 9 covers the eight fixed columns plus the optional data column.
        List<InsertField> insertFields = new ArrayList<>(9);
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_NODE_ID, node.getPath()));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_PARENT_ID, node.getParentPath()));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_VERSION, DEFAULT_VERSION));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_CHILD_VERSION, DEFAULT_VERSION));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_MODE, mode.name()));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_SESSION, Long.toString(session)));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_CREATE_DATE_TIME, createTime));
        insertFields.add(NativeSQL.insertFieldWithValue(FIELD_UPDATE_DATE_TIME, createTime));
        // Null data leaves the data column out. The bytes become a String in the default charset,
        // and get turns them back with getBytes.
        if (node.getData() != null) {
            insertFields.add(NativeSQL.insertFieldWithValue(FIELD_DATA, new String(node.getData())));
        }
        InsertField[] fields = new InsertField[insertFields.size()];
        try {
            INativeSQLBuilder builder =
                    PegaDaoUtils.getNativeSQLBuilder().insertIntoClass(CLASS).insertForColumnsWithValues(insertFields.toArray(fields));
            PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
        } catch (Exception e) {
            // A duplicate key reports false. Any other failure is rethrown by
            // Throwables.propagate: unchecked exceptions as they are, checked ones wrapped in
            // RuntimeException.
            if (this.checkDuplicate(e)) {
                return false;
            }
            Throwables.propagate(e);
        }

        // The node was created.
        return true;
    }

    /*
     * Returns true if the exception was caused by a duplicate key. In that case the step status of the current
     * Pega thread is cleared as well, so the recorded error does not fail the step.
     */
    private boolean checkDuplicate(Exception e) {
        // indexOfType searches the whole cause chain, so a DuplicateKeyException wrapped at any
        // depth is found.
        if (ExceptionUtils.indexOfType(e, DuplicateKeyException.class) >= 0) {
            PRThread thread = ThreadContainer.get();
            if (thread != null) {
                // Clear the existing errors, else the thread will fail at the end of the step.
                thread.getStepStatus().clear();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Node node) {
        PublicAPI tools = PegaDaoUtils.getPublicAPI();

        // Check to make sure there isn't a version conflict. If version < 0, don't care
        boolean hasVersion = node.getState().getVersion() >= 0;
        try {
            INativeSQLBuilder builder = PegaDaoUtils.getNativeSQLBuilder().deleteFromClass(CLASS);

            builder =
                    builder.where(NativeSQL.filter(FIELD_NODE_ID, FIELD_NODE_ID, OperatorType.EQ, node.getPath(), true));
            if (hasVersion) {
                Filter filter = NativeSQL.filter(FIELD_VERSION, FIELD_VERSION, OperatorType.EQ, String.valueOf(node.getState().getVersion()), true);
                // filterLogic combines filters by name; here both the path filter and the version
                // filter must hold.
                builder = builder.where(filter).filterLogic(FIELD_NODE_ID + PegaDaoUtils.AND + FIELD_VERSION);
            } else {
                builder = builder.filterLogic(FIELD_NODE_ID);
            }

            List<StringMap> result = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
            if (result == null || result.isEmpty()) {
                return false;
            }
            StringMap map = result.get(0);
            // The first result row carries the affected-row count. A missing or non-numeric count
            // makes Integer.valueOf throw, and the catch below wraps that in DataAccessException.
            return (Integer.valueOf(map.getString("pxResultCount")) > 0);
        } catch (Exception e) {
            throw new DataAccessException(String.format("Unable to delete node %s", node.getPath()), e);
        }
    }

    @Override
    public Node get(String path) throws RecordNotFoundException {
        PublicAPI tools = PegaDaoUtils.getPublicAPI();
        Filter filter = NativeSQL.filter(FIELD_NODE_ID, FIELD_NODE_ID, OperatorType.EQ, path, true);
        String[] fields = {FIELD_DATA, FIELD_VERSION, FIELD_CHILD_VERSION, FIELD_MODE, FIELD_CREATE_DATE_TIME,
                FIELD_UPDATE_DATE_TIME, FIELD_SESSION};
        ProjectionField[] projectionFields = new ProjectionField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            projectionFields[i] = NativeSQL.field(TABLE_ALIAS, fields[i], fields[i]);
        }
        INativeSQLBuilder builder = PegaDaoUtils.getNativeSQLBuilder().select(projectionFields).where(filter).filterLogic(FIELD_NODE_ID).from(CLASS,
                TABLE_ALIAS);
        List<StringMap> result = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
        if (result == null || result.isEmpty()) {
            throw new RecordNotFoundException(path);
        }
        Node node = new Node(path);
        StringMap resultMap = result.get(0);
        String data = resultMap.getString(FIELD_DATA);
        // An empty stored string counts as no data, so a node saved with a zero-length array comes
        // back with null data and its data length is not set here.
        if (data != null && data.isEmpty()) {
            data = null;
        }
        NodeState stat = node.getState();
        stat.setVersion(Integer.parseInt(resultMap.getString(FIELD_VERSION)));
        stat.setCversion(Integer.parseInt(resultMap.getString(FIELD_CHILD_VERSION)));
        stat.setCtime(Long.parseLong(resultMap.getString(FIELD_CREATE_DATE_TIME)));
        stat.setMtime(Long.parseLong(resultMap.getString(FIELD_UPDATE_DATE_TIME)));
        if (data != null) {
            node.setData(data.getBytes());
            stat.setDataLength(node.getData().length);
        }
        node.setMode(CreateMode.valueOf(resultMap.getString(FIELD_MODE)));
        // Only ephemeral modes set the owner; for other modes the stored session is ignored.
        if (node.getMode().isEphemeral()) {
            stat.setEphemeralOwner(Long.parseLong(resultMap.getString(FIELD_SESSION)));
        }

        // Second query: each row whose parent column equals this path is a direct child.
        builder =
                PegaDaoUtils.getNativeSQLBuilder().select(NativeSQL.field(TABLE_ALIAS, FIELD_NODE_ID, FIELD_NODE_ID)).where(
                        NativeSQL.filter(FIELD_PARENT_ID, FIELD_PARENT_ID, OperatorType.EQ, path, true)).filterLogic(FIELD_PARENT_ID).from(CLASS,
                                TABLE_ALIAS);
        List<String> children = new ArrayList<>();
        result = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
        if (!(result == null || result.isEmpty())) {
            int startIndex;

            // Children are stored by full path; keep only the part after the parent path and separator.
            if (path.equals(("/")))
                startIndex = 1;
            else
                startIndex = node.getPath().length() + 1;

            // For path /brokers the offset is 9, so /brokers/ids becomes ids; for the root the
            // offset is 1, so /a becomes a.
            for (StringMap map : result) {
                String nodeName = map.getString(FIELD_NODE_ID).substring(startIndex);
                children.add(nodeName);
            }
        }
        // When there are no children an empty list is set, not null.
        node.setChildren(children);

        return node;
    }

    @Override
    public void update(String path, byte[] data, int newVersion, long modificationTime) {
        Filter filter = NativeSQL.filter(FIELD_NODE_ID, FIELD_NODE_ID, OperatorType.EQ, path, true);
        UpdateField[] updateFields = new UpdateField[3];
        updateFields[0] = NativeSQL.updateField(FIELD_DATA, new String(data));
        updateFields[1] = NativeSQL.updateField(FIELD_VERSION, String.valueOf(newVersion));
        updateFields[2] = NativeSQL.updateField(FIELD_UPDATE_DATE_TIME, String.valueOf(modificationTime));

        try {
            INativeSQLBuilder updateBuilder =
                    PegaDaoUtils.getNativeSQLBuilder().updateInClass(CLASS).updateForColumns(updateFields).where(filter).filterLogic(FIELD_NODE_ID);
            PREngineProvider.getData().executeNativeSQL(updateBuilder, PegaDaoUtils.getPublicAPI().getThread());
        } catch (Exception e) {
            throw new DataAccessException(String.format("Unable to update node %s", path), e);
        }
    }

    @Override
    public void updateCVersion(String path, int childVersion) {
        Filter filter = NativeSQL.filter(FIELD_NODE_ID, FIELD_NODE_ID, OperatorType.EQ, path, true);
        UpdateField updateField = NativeSQL.updateField(FIELD_CHILD_VERSION, String.valueOf(childVersion));

        try {
            INativeSQLBuilder builder = PegaDaoUtils.getNativeSQLBuilder();
            builder.updateInClass(CLASS).updateForColumns(updateField).where(filter).filterLogic(FIELD_NODE_ID);
            PREngineProvider.getData().executeNativeSQL(builder, PegaDaoUtils.getPublicAPI().getThread());
        } catch (Exception e) {
            throw new DataAccessException("Unable to update cversion", e);
        }
    }

    @Override
    public List<String> getEphemeralPaths(long session) {
        INativeSQLBuilder builder =
                PegaDaoUtils.getNativeSQLBuilder().select(NativeSQL.field(TABLE_ALIAS, FIELD_NODE_ID, FIELD_NODE_ID)).where(
                        NativeSQL.filter(FIELD_SESSION, FIELD_SESSION, OperatorType.EQ, String.valueOf(session), true),
                        NativeSQL.filter("EPH", FIELD_MODE, OperatorType.EQ, CreateMode.EPHEMERAL.name(), true),
                        NativeSQL.filter("EPH_SEQ", FIELD_MODE, OperatorType.EQ, CreateMode.EPHEMERAL_SEQUENTIAL.name(), true)).filterLogic(
                                FIELD_SESSION + " AND ( EPH OR EPH_SEQ )").from(CLASS, TABLE_ALIAS);

        List<String> ephemeralNodes = new ArrayList<>();
        List<StringMap> result = PREngineProvider.getData().executeNativeSQL(builder, PegaDaoUtils.getPublicAPI().getThread());
        if (!(result == null || result.isEmpty())) {
            for (StringMap map : result) {
                ephemeralNodes.add(map.getString(FIELD_NODE_ID));
            }
        }
        return ephemeralNodes;
    }

    @Override
    public List<String> getOrphanEphemeralPaths() {
        // The join compares SS.pyid with SN.pysession, the node's own session column, so the alias
        // SN must equal TABLE_ALIAS.
        INativeSQLBuilder builder =
                PegaDaoUtils.getNativeSQLBuilder().select(NativeSQL.field(TABLE_ALIAS, FIELD_NODE_ID, FIELD_NODE_ID)).from(CLASS, TABLE_ALIAS).join(
                        "SS", "Data-Decision-StreamService-Session", JoinType.LEFTOUTER, "SSPYID",
                        NativeSQL.filter("SSPYID", "SS.pyid", OperatorType.EQ, "SN.pysession", false)).where(
                                NativeSQL.filter("EPH", TABLE_ALIAS + "." + FIELD_MODE, OperatorType.EQ, CreateMode.EPHEMERAL.name(), true),
                                NativeSQL.filter("EPH_SEQ", TABLE_ALIAS + "." + FIELD_MODE, OperatorType.EQ, CreateMode.EPHEMERAL_SEQUENTIAL.name(),
                                        true),
                                NativeSQL.filter("SS_PYID", "SS.pyId", OperatorType.ISNULL, "", true)).filterLogic(
                                        "SS_PYID AND ( EPH OR EPH_SEQ )");

        List<String> ephemeralNodes = new ArrayList<>();
        List<StringMap> result = PREngineProvider.getData().executeNativeSQL(builder, PegaDaoUtils.getPublicAPI().getThread());
        if (!(result == null || result.isEmpty())) {
            for (StringMap map : result) {
                ephemeralNodes.add(map.getString(FIELD_NODE_ID));
            }
        }
        return ephemeralNodes;
    }

    /**
     * True when at least one row has the path; create uses it to check the parent before
     * inserting.
     */
    protected boolean exists(PublicAPI tools, String path) throws RecordNotFoundException {
        Filter filter = NativeSQL.filter(FIELD_NODE_ID, FIELD_NODE_ID, OperatorType.EQ, path, true);
        INativeSQLBuilder builder =
                PegaDaoUtils.getNativeSQLBuilder().select(NativeSQL.field(TABLE_ALIAS, FIELD_NODE_ID, FIELD_NODE_ID)).where(filter).filterLogic(
                        FIELD_NODE_ID).from(CLASS, TABLE_ALIAS);
        List<StringMap> result = PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
        return (result != null && !result.isEmpty());
    }

}
