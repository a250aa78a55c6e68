package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

/**
 * Utility class to help with work object attachment indexing within the indexer infrastructure.
 */
public class AttachmentHandler {

    private static final String VERSION = ModuleVersion.register("$Id: AttachmentHandler.java 203850 2016-07-18 05:22:54Z jdoe $");
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AttachmentHandler");

    private static final String WORKATTACH_FILE = "Data-WorkAttach-File";

    private PRDataProviderForModules dataProvider;
    private final MissingAttachmentFileHandler missingAttachmentFileHandler;
    private FTSSettings ftssettings;

    private static final String STORAGETYPEVALUE = "Repository";

    public AttachmentHandler(PRDataProviderForModules dataProvider,
            MissingAttachmentFileHandler missingAttachmentFileHandler, FTSSettings ftssettings) {

        this.dataProvider = dataProvider;
        this.missingAttachmentFileHandler = missingAttachmentFileHandler;
        this.ftssettings = ftssettings;
    }

    public MissingAttachmentFileHandler getMissingAttachmentFileHandler() {
        return missingAttachmentFileHandler;
    }

    /**
     * Retrieves the attachments belonging to the work object indicated by <code>instanceKey</code>,
     * grouped by attachment class. Attachments larger than the configured threshold are skipped.
     */
    public Map<String, List<String>> getAttachments(String instanceKey, String tenantId, boolean isMT, PRThread thread)
            throws DatabaseException {

        StringBuilder query = new StringBuilder();

        // Select attachment key from "Link-Attachment" class and length of the corresponding "Data-WorkAttach-File"
        // instances pzPVStream blob. The corresponding length is used later to skip attachments
        // larger than the configured threshold
        query.append("SELECT \"pc1\".pxLinkedRefTo AS \"pxLinkedRefTo\", \"pc1\".pxLinkedClassTo AS \"pxLinkedClassTo\", ");
        // The size expression depends on the vendor of the database holding Link-Attachment:
        // Oracle uses DBMS_LOB.GETLENGTH, SQL Server uses DATALENGTH, and all others use LENGTH.
        // All three are aliased to pzAttachSize so the loop below reads one column name.
        String databaseName = thread.getDatabase().getClassDef("Link-Attachment").getDatabase();
        if (thread.getDatabase().getDBInfo(databaseName).isOracle()) {
            query.append("DBMS_LOB.GETLENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");
        } else if (thread.getDatabase().getDBInfo(databaseName).isMSSQL()) {
            query.append("DATALENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");
        } else {
            query.append("LENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");
        }
        query.append(", \"pc1\".pxStorageType AS \"pxStorageType\" ");
        query.append("FROM {CLASS: ").append("Link-Attachment").append("} \"pc1\" ");

        String tableName = null;
        try {
            ClassDefinition workAttachClass = dataProvider.getClass(WORKATTACH_FILE);
            tableName = workAttachClass.getTable().getFullyQualifiedTableName();
        } catch (DatabaseException ex) {
            oLog.warn(ex);
            // In case we cannot get the table name, we still allow the SQL query to be generated, but with a class reference instead
            tableName = " {CLASS: " + WORKATTACH_FILE + "}";
        }

        query.append("INNER JOIN ").append(tableName).append(" \"pc2\" ");

        query.append("ON (\"pc1\".pxLinkedRefTo = \"pc2\".pzInsKey ");
        // In multi-tenant mode the join also matches on tenant, so a link row never pairs with
        // another tenant's attachment that has the same key.
        if (isMT) {
            query.append("AND \"pc1\".pzTenantId = \"pc2\".pzTenantId ");
        }
        query.append(") ");
        query.append("WHERE " + "\"pc1\"." + "pxLinkedRefFrom" + " = {queryPage.pyPreparedValues(1)} ");
        if (isMT) {
            // SQL "= NULL" never matches, so a null tenant needs IS NULL. It also means prepared
            // value 2 is added only when a tenant is given.
            if (tenantId == null) {
                query.append("AND \"pc1\".pzTenantId IS NULL ");
            } else {
                query.append("AND \"pc1\".pzTenantId = {queryPage.pyPreparedValues(2)} ");
            }
        }

        ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "queryPage");
        ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");

        resultsPage.putString("pyObjClass", "Link-Attachment");
        // A limit of "0" is passed so all link rows for the work object are returned.
        resultsPage.putString("pyMaxRecords", "0");

        // Add parameters
        preparedValues.add(instanceKey);
        if (isMT && tenantId != null) {
            preparedValues.add(tenantId);
        }

        Map<String, List<String>> attachments = new HashMap<>();
        try {
            ((EngineDatabase) thread.getDatabase()).executeRDB(query.toString(), resultsPage, false, true);

            int attachmentThreshold = ftssettings.getAttachmentSizeThreshold();

            Iterator<ClipboardProperty> it = resultsPage.getProperty(".pxResults").iterator();
            while (it.hasNext()) {
                ClipboardPage page = it.next().getPageValue();
                String attachmentKey = page.getString("pxLinkedRefTo");
                String attachmentType = page.getString("pxLinkedClassTo");

                int attachmentSize = page.getInteger("pzAttachSize");
                boolean isStorageTypeRepo = STORAGETYPEVALUE.equalsIgnoreCase(page.getString("pxStorageType"));
                // If the storage type is of type Repository , the attachment will not be a binary blob so no need to fetch the stream.
                if (!isStorageTypeRepo && (attachmentSize > (attachmentThreshold * 1024 * 1024))) {
                    // skip over attachment larger than the configured threshold
                    oLog.warn(
                            "Attachment [%s] for work object [%s] has been skipped as its size is greater than the configured threshold.",
                            attachmentKey, instanceKey);
                    continue;
                }

                // Keys are grouped by linked class. The map is empty, never null, when nothing
                // matches or everything is skipped.
                if (!attachments.containsKey(attachmentType)) {
                    attachments.put(attachmentType, new ArrayList<String>());
                }
                attachments.get(attachmentType).add(attachmentKey);
            }
        } finally {
            // remove page from thread
            if (resultsPage != null) {
                resultsPage.removeFromClipboard();
            }
        }

        return attachments;
    }

    /**
     * Retrieves the {@link ClipboardPage} for the given attachment key from the "Data-WorkAttach-File" instance,
     * together with the attachment name, key and storage type from the "Link-Attachment" instance.
     *
     * @param instanceKey Blob Key for the individual attachment of a work object
     * @param className   Class Name of the Work Object
     * @param tenantId    The tenantId for which the attachment is retrieved (in the case of Multi-Tenancy)
     * @param thread      PRThread on which the attachment has to be retrieved
     * @param isMT        whether the query has to be restricted to the given tenant
     * @return ClipBoardPage for the given Attachment
     */
    public ClipboardPage readAttachment(String instanceKey, String className, String tenantId, PRThread thread,
            boolean isMT) throws DatabaseException {

        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        ClipboardPage oneResult = null;

        String workAttachTable = "";
        String linkAttachTable = "";

        // If a table name lookup fails, the error is only logged and the empty name remains, so
        // the query below is built with an empty FROM or JOIN target.
        try {

            workAttachTable = dataProvider.getClass(WORKATTACH_FILE).getTable().getFullyQualifiedTableName();

            linkAttachTable = dataProvider.getClass("Link-Attachment").getTable().getFullyQualifiedTableName();

        } catch (Exception e) {
            oLog.error("Error in fetching the table name ", e);
        }

        // Query to get the stream , attachment name and the storage type of the attachement

        StringBuilder query = new StringBuilder();
        query.append(
                "SELECT \"pc1\".pzPvStream AS \"pzPvStream\", \"pc2\".pyMemo AS \"pyMemo\", \"pc2\".pzInsKey AS \"pzInsKey\", \"pc2\".pxStorageType AS \"pxStorageType\" ");
        query.append("FROM ").append(workAttachTable).append(" \"pc1\" ");
        query.append("INNER JOIN ").append(linkAttachTable).append(" \"pc2\" ");
        query.append("ON (\"pc2\".pxLinkedRefTo = \"pc1\".pzInsKey ");
        if (isMT) {
            query.append("AND \"pc1\".pzTenantId = \"pc2\".pzTenantId ");
        }
        query.append(") ");
        // Unlike getAttachments, this query uses JDBC "?" placeholders, numbered by the order of
        // the setString calls below.
        query.append("WHERE " + "\"pc1\"" + "." + "pzInsKey" + " = ? ");
        if (isMT) {
            query.append(tenantId == null ? "AND \"pc1\".pzTenantId IS NULL " : "AND \"pc1\".pzTenantId = ? ");
        }
        DatabaseConnection conn = getDatabaseConnection(thread);
        DatabasePreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(query.toString(), null, null, null);
            ps.setString(1, instanceKey);
            if (isMT && tenantId != null) {
                ps.setString(2, tenantId);
            }
            DatabaseResultSetAPI resultset = ps.executeQuery();
            byte[] streamBytes;
            // The result is overwritten on each row, so only the last joined row is returned. The
            // result is null when no row matches or an SQLException is caught.
            while (resultset.next()) {
                // For database type 6 the bytes are read directly through the JDBC result set
                // rather than through a Blob.
                if (db.getDBInfo(((EngineClassDefinition.I) db.getClassDef(WORKATTACH_FILE)).getDatabase())
                        .getDatabaseType() == 6) {

                    streamBytes = resultset.getResultSet().getBytes(1);

                } else {

                    Blob stream = resultset.getBlob(1);
                    // Blob positions start at 1. The length is cast to int, so the whole blob must
                    // fit in one byte array.
                    streamBytes = stream.getBytes(1, (int) stream.length());
                    // The Blob's resources are released as soon as the bytes are copied.
                    stream.free();

                }

                oneResult = (thread.createPage("Code-Pega-List", "queryPage"));
                adoptFromStream(oneResult, streamBytes);

                oneResult.putString("pyMemo", resultset.getString(2));

                oneResult.putString("pxAttachKey", resultset.getString(3));
                oneResult.putString("pxStorageType", resultset.getString(4));

            }
        } catch (SQLException e) {
            oLog.error("Caught exception while fetching the attachment for work object " + instanceKey, e);
        } finally {
            // Statement close failures are only logged, so the connection is always returned to
            // the manager.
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
     * Reads the stream and adopts it to a clipboard page.
     *
     * @param oneResult   the clipboard page into which the stream is adopted
     * @param streamBytes the stream bytes from which the page is created
     */
    void adoptFromStream(ClipboardPage oneResult, byte[] streamBytes) {
        try {
            ((ClipboardPageAPI) oneResult).adoptStreamForm(streamBytes);
        } catch (InvalidStreamError streamexception) {
            // A corrupt stream is rethrown unchecked, so it is not caught by readAttachment's
            // SQLException handler.
            throw new PRRuntimeException(
                    "Error while creating ClipboardPage from Data-WorkAttach-File class blob.",
                    streamexception);
        }
    }

    /**
     * Uses Apache Tika library to parse the given attachment of the workId mentioned.
     * The metadata values and the extracted text are returned; the stream is always closed.
     * 
     * @param workId  instance key for the work object being parsed
     * @param attachmentName  Human readable attachment name with a supported format for parsing
     * @param inputStream     the parse stream   
     * @return String contained in the parsed attachment
     */
    public String parseAttachment(String workId, String attachmentName, InputStream inputStream) {

        Metadata metadata = new Metadata();

        // Limit the extracted text to the configured character limit
        WriteOutContentHandler handler = new WriteOutContentHandler(ftssettings.getAttachmentCharacterLimit());
        AutoDetectParser parser = new AutoDetectParser();

        StringBuilder sb = new StringBuilder();

        try {
            parseInputStream(workId, attachmentName, inputStream, metadata, handler, parser);

            // Metadata values come before the body text, separated by spaces.
            for (String name : metadata.names()) {
                sb.append(metadata.get(name)).append(" ");
            }

            sb.append(handler.toString());

        } catch (TikaException se) {
            String msg = String.format("Could not parse attachment [%s] for work object [%s]. Reason: [%s].", attachmentName, workId, getExceptionMessageChain(se));
            if (ftssettings.isDisplayParsingExceptions()) {
                oLog.warnForced(msg);
            }
            oLog.debug(msg, se);
        } catch (Exception e) {
            String msg = String.format("Could not parse attachment [%s] for work object [%s]. Reason: [%s].", attachmentName, workId, e.getMessage());
            oLog.warnForced(msg);
            oLog.debug(msg, e);
        } finally {
            // The caller's stream is closed here on every path, so callers must not reuse it.
            try {
                inputStream.close();
            } catch (Exception ie) {
                oLog.warn(ie);
            }
        }
        return sb.toString();
    }

    private void parseInputStream(String workId, String attachmentName, InputStream inputStream, Metadata metadata,
            WriteOutContentHandler handler, AutoDetectParser parser) throws IOException, TikaException {
        try {
            parser.parse(inputStream, new BodyContentHandler(handler), metadata, new ParseContext());
        } catch (SAXException e) {
            // Reaching the write limit is expected; anything else is a real failure
            if (!handler.isWriteLimitReached(e)) {
                throw new TikaException("Unexpected SAX processing failure", e);
            }

            if (oLog.isDebugEnabled()) {
                oLog.debug("[WorkId: %s] [Attachment: %s] : %s", workId, attachmentName, e.getMessage());
            }
        }
    }

    private List<String> getExceptionMessageChain(Throwable t) {
        List<String> messages = new ArrayList<>();
        // The chain runs from the outermost message to the root cause. Entries may be null.
        while (t != null) {
            messages.add(t.getMessage());
            t = t.getCause();
        }
        return messages;
    }

    private DatabaseConnection getDatabaseConnection(PRThread thread) throws DatabaseException {
        ConnectionManager connMgr = dataProvider.getConnectionManager();
        return getConnection(connMgr, thread);
    }

    DatabaseConnection getConnection(ConnectionManager connMgr, PRThread thread) throws DatabaseException {
        return connMgr.getConnection(connMgr.getBaseDBName(), (IPRThread) thread, false);
    }
}
