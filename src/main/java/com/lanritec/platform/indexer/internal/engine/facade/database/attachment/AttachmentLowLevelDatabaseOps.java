/*
 * Runs the raw database queries behind attachment indexing. They find which instance keys have
 * attachment links, which attachments belong to one instance within a size limit, and the stored
 * content of one attachment. The first two build a class-based query, put the bound values on a
 * temporary clipboard page, run it through PRThreadFacade and remove that page in a finally block.
 * readAttachment instead uses a pooled connection with a ? parameter and returns the connection
 * when done. Instances come from the nested provider, which pairs the shared data provider with a
 * thread facade created when get is called.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.attachment;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentKeyByType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

public class AttachmentLowLevelDatabaseOps {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(AttachmentLowLevelDatabaseOps.class);

    /**
     * Resolves class definitions and physical table names, and hands out and takes back database
     * connections.
     */
    private final PRDataProviderForModules dataProvider;
    /**
     * Runs clipboard-based queries, creates pages, and reports class definitions and database
     * vendor info.
     */
    private final PRThreadFacade prThreadFacade;

    @VisibleForTesting
    AttachmentLowLevelDatabaseOps(final PRDataProviderForModules dataProvider, final PRThreadFacade prThreadFacade) {
        this.dataProvider = dataProvider;
        this.prThreadFacade = prThreadFacade;
    }

    /**
     * Returns the subset of keys that appear as pxLinkedRefFrom on Link-Attachment rows. A key
     * appears once per matching link row, so an instance with two attachments is listed twice.
     * Order follows the query result, not the input.
     */
    List<String> filterKeysWithAttachments(final List<String> keys) throws DatabaseException {
        // An empty list must short-circuit, because the query would otherwise contain "IN ()",
        // which is not valid SQL.
        if (keys.isEmpty()) {
            return ImmutableList.of();
        }
        // The placeholder count and the prepared values come from the same list, so the n-th
        // placeholder binds the n-th key.
        final String query = prepareQuery(keys.size());
        final ClipboardPage resultsPage = prepareResultPage(keys);
        try {
            prThreadFacade.executeQuery(query, resultsPage);
            return fetchResults(resultsPage);
        } finally {
            clearResultsPage(resultsPage);
        }
    }

    /**
     * Lists the links from instanceKey to Data-WorkAttach-File rows, together with the stored
     * stream length, and keeps those within the limit.
     */
    List<AttachmentKeyByType> getAttachments(final String instanceKey, int maximalSizeOfAttachmentInMB) throws DatabaseException {
        StringBuilder query = new StringBuilder();

        query.append("SELECT \"pc1\".pxLinkedRefTo AS \"pxLinkedRefTo\", \"pc1\".pxLinkedClassTo AS \"pxLinkedClassTo\", ");

        // The length function differs by database vendor. The vendor of the database holding
        // Link-Attachment picks DBMS_LOB.GETLENGTH, DATALENGTH or LENGTH.
        final String databaseName = prThreadFacade.getClassDefinition("Link-Attachment").getDatabase();

        if (prThreadFacade.getDBInfo(databaseName).isOracle())
            query.append("DBMS_LOB.GETLENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");
        else if (prThreadFacade.getDBInfo(databaseName).isMSSQL())
            query.append("DATALENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");
        else
            query.append("LENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");

        query.append(", \"pc1\".pxStorageType AS \"pxStorageType\" ");
        query.append("FROM {CLASS: ").append("Link-Attachment").append("} \"pc1\" ");

        String tableName = null;

        // The physical table name is preferred. If the lookup fails, the warning is logged and the
        // same {CLASS: ...} form used in the FROM clause is joined instead.
        try {
            final ClassDefinition workAttachClass = dataProvider.getClass("Data-WorkAttach-File");
            tableName = workAttachClass.getTable().getFullyQualifiedTableName();
        } catch (DatabaseException ex) {
            oLog.warn(ex);
            tableName = " {CLASS: Data-WorkAttach-File}";
        }

        query.append("INNER JOIN ").append(tableName).append(" \"pc2\" ");
        query.append("ON (\"pc1\".pxLinkedRefTo = \"pc2\".pzInsKey ");
        query.append(") ");
        // Bound to the single prepared value added below, so the key is never spliced into the SQL
        // text.
        query.append("WHERE \"pc1\".pxLinkedRefFrom = {queryPage.pyPreparedValues(1)} ");

        final ClipboardPage resultsPage = prThreadFacade.createPage("Code-Pega-List", "queryPage");
        final ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");
        resultsPage.putString("pyObjClass", "Link-Attachment");
        resultsPage.putString("pyMaxRecords", "0");
        preparedValues.add(instanceKey);

        final List<AttachmentKeyByType> attachments = new LinkedList<>();
        try {
            prThreadFacade.executeQuery(query.toString(), resultsPage);
            final Iterator<ClipboardProperty> it = resultsPage.getProperty(".pxResults").iterator();

            while (it.hasNext()) {
                ClipboardPage page = it.next().getPageValue();

                final String attachmentKey = page.getString("pxLinkedRefTo");
                final String attachmentType = page.getString("pxLinkedClassTo");
                final int attachmentSize = page.getInteger("pzAttachSize");
                final boolean isStorageTypeRepo = "Repository".equalsIgnoreCase(page.getString("pxStorageType"));

                // Repository-stored attachments skip the size check. Otherwise the limit is
                // converted to bytes: a limit of 5 gives 5 * 1,048,576 = 5,242,880, so a
                // 5,242,881-byte stream is skipped and logged.
                if (isStorageTypeRepo || attachmentSize <= (maximalSizeOfAttachmentInMB * (1024 * 1024))) {
                    attachments.add(new AttachmentKeyByType(attachmentKey, attachmentType));
                } else {
                    oLog.warn("Attachment [%s] for work object [%s] has been skipped as its size is greater than the configured threshold.", attachmentKey, instanceKey);
                }
            }
        } finally {
            clearResultsPage(resultsPage);
        }

        return attachments;
    }

    /**
     * Reads one attachment by its Data-WorkAttach-File key and rebuilds its clipboard page from
     * the stored stream, then adds the name, link key, memo, key and storage type. It returns null
     * when no row matches; if several rows match, each builds a new page and the last one is
     * returned. An SQLException is logged rather than thrown, and the result is whatever the rows
     * read before it produced.
     */
    ClipboardPage readAttachment(final String instanceKey) throws DatabaseException {
        ClipboardPage oneResult = null;
        String workAttachTable = "";
        String linkAttachTable = "";

        // If the lookup fails, the names keep their initial values and the error is only logged.
        try {
            workAttachTable = dataProvider.getClass("Data-WorkAttach-File").getTable().getFullyQualifiedTableName();
            linkAttachTable = dataProvider.getClass("Link-Attachment").getTable().getFullyQualifiedTableName();
        } catch (Exception e) {
            oLog.error("Error in fetching the table name ", e);
        }
        StringBuilder query = new StringBuilder();

        query.append("SELECT \"pc1\".pzPvStream AS \"pzPvStream\", \"pc1\".pxAttachName, \"pc2\".pzInsKey, \"pc2\".pyMemo AS \"pyMemo\", " +
                "\"pc1\".pzInsKey AS \"pzInsKey\", \"pc2\".pxStorageType AS \"pxStorageType\" ");
        query.append("FROM ").append(workAttachTable).append(" \"pc1\" ");
        query.append("INNER JOIN ").append(linkAttachTable).append(" \"pc2\" ");
        query.append("ON (\"pc2\".pxLinkedRefTo = \"pc1\".pzInsKey ");
        query.append(") ");
        // Uses a JDBC placeholder rather than a clipboard reference, because this statement goes
        // straight to the connection; it is bound by setString(1, ...).
        query.append("WHERE \"pc1\".pzInsKey = ? ");

        final DatabaseConnection conn = prThreadFacade.getDatabaseConnection(dataProvider);
        DatabasePreparedStatement ps = null;

        try {
            ps = conn.prepareStatement(query.toString(), null, null, null);
            ps.setString(1, instanceKey);

            final DatabaseResultSetAPI resultset = ps.executeQuery();
            while (resultset.next()) {
                final byte[] streamBytes;
                // Database type code 6 reads the column through the underlying result set's
                // getBytes. Every other type goes through a Blob, which is copied from position 1
                // for its full length and then freed.
                if (prThreadFacade.getDBInfo(prThreadFacade.getClassDefinition("Data-WorkAttach-File").getDatabase()).getDatabaseType() == 6) {
                    streamBytes = resultset.getResultSet().getBytes(1);
                } else {
                    Blob stream = resultset.getBlob(1);
                    streamBytes = stream.getBytes(1, (int) stream.length());
                    stream.free();
                }
                oneResult = prThreadFacade.createPage("Code-Pega-List", "queryPage");
                adoptFromStream(oneResult, streamBytes);
                // Column numbers 2 to 6 follow the SELECT order: attachment name, link key, memo,
                // instance key and storage type.
                oneResult.putString("pxAttachName", resultset.getString(2));
                oneResult.putString("pxAttachKey", resultset.getString(3));
                oneResult.putString("pyMemo", resultset.getString(4));
                oneResult.putString("pzInsKey", resultset.getString(5));
                oneResult.putString("pxStorageType", resultset.getString(6));

            }

        } catch (SQLException e) {
            oLog.error("Caught exception while fetching the attachment for work object " + instanceKey, e);
        } finally {
            // Closing the statement and returning the connection sit in finally, so the pooled
            // connection goes back even after a failure. A close error is only logged, so the
            // return still runs.
            try {
                if (null != ps) {
                    ps.close();
                }
            } catch (SQLException ex) {
                oLog.warn("Problem closing a statement after loading entries: " + ex.getMessage(), ex);
            }
            dataProvider.getConnectionManager().returnConnection(conn);
        }

        return oneResult;
    }

    /**
     * Builds the filter query; for two keys the clause is WHERE pxLinkedRefFrom IN
     * ({queryPage.pyPreparedValues(1)}, {queryPage.pyPreparedValues(2)}).
     */
    private String prepareQuery(int numberOfValues) {
        final StringBuilder query = new StringBuilder();
        query.append("SELECT pxLinkedRefFrom AS \"").append("pxLinkedRefFrom").append("\" ");
        query.append("FROM {CLASS: ").append("Link-Attachment").append("} ");
        query.append("WHERE pxLinkedRefFrom IN (").append(prepareListOfValues(numberOfValues)).append(") ");
        return query.toString();
    }

    /**
     * Indexes start at 1 and a separator goes only between entries, so size 1 yields a single
     * reference with no comma.
     */
    private StringBuilder prepareListOfValues(final int size) {
        final StringBuilder keysQuery = new StringBuilder();

        for (int i = 1; i <= size; ++i) {
            keysQuery.append("{queryPage.pyPreparedValues(").append(i).append(")}");
            if (i < size) {
                keysQuery.append(", ");
            }
        }
        return keysQuery;
    }

    /**
     * The page name queryPage must match the prefix used in the placeholders, and values are added
     * in list order.
     */
    private ClipboardPage prepareResultPage(final List<String> keys) {
        final ClipboardPage resultsPage = prThreadFacade.createPage("Code-Pega-List", "queryPage");

        final ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");
        resultsPage.putString("pyObjClass", "Link-Attachment");
        resultsPage.putString("pyMaxRecords", "0");
        keys.forEach(preparedValues::add);
        return resultsPage;
    }

    /**
     * Collects pxLinkedRefFrom from each row of .pxResults in result order; it must run before the
     * page is cleared.
     */
    private List<String> fetchResults(final ClipboardPage resultsPage) {
        List<String> existingKeys = new LinkedList<>();
        final Iterator<ClipboardProperty> it = resultsPage.getProperty(".pxResults").iterator();
        while (it.hasNext()) {
            ClipboardPage page = it.next().getPageValue();
            final String refFrom = page.getString("pxLinkedRefFrom");
            existingKeys.add(refFrom);
        }
        return existingKeys;
    }

    /**
     * An unreadable stream surfaces as the unchecked PRRuntimeException. That is not a
     * DatabaseException, so it passes the facade's catch blocks unchanged.
     */
    private void adoptFromStream(ClipboardPage oneResult, byte[] streamBytes) {
        try {
            ((ClipboardPageAPI) oneResult).adoptStreamForm(streamBytes);
        } catch (InvalidStreamError streamexception) {
            throw new PRRuntimeException("Error while creating ClipboardPage from Data-WorkAttach-File class blob.", streamexception);
        }
    }

    /**
     * Accepts null, so a finally block can call it whatever state the page is in.
     */
    private void clearResultsPage(final ClipboardPage resultsPage) {
        if(resultsPage != null) {
            resultsPage.removeFromClipboard();
        }
    }

    /**
     * Each get returns a new ops object. The default supplier wraps ThreadContainer.get() at that
     * moment, so the facade it holds belongs to whichever thread called get.
     */
    public static class AttachmentLowLevelDatabaseOpsProvider implements Provider<AttachmentLowLevelDatabaseOps> {

        private final PRDataProviderForModules dataProvider;
        private final Supplier<PRThreadFacade> threadSupplier;

        @Inject
        public AttachmentLowLevelDatabaseOpsProvider(final PRDataProviderForModules dataProvider) {
            this(dataProvider, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
        }

        /**
         * Takes the facade supplier directly, so callers can substitute it; a null for either
         * argument is rejected with a NullPointerException.
         */
        AttachmentLowLevelDatabaseOpsProvider(final PRDataProviderForModules dataProvider, final Supplier<PRThreadFacade> threadSupplier) {
            this.dataProvider = Objects.requireNonNull(dataProvider);
            this.threadSupplier = Objects.requireNonNull(threadSupplier);
        }

        @Override
        public AttachmentLowLevelDatabaseOps get() {
            return new AttachmentLowLevelDatabaseOps(dataProvider, threadSupplier.get());
        }
    }
}
